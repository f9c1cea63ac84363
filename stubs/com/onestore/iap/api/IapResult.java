// Stand-in for the ONE store IAP result codes.
package com.onestore.iap.api;

/**
 * Only four result codes are here, whereas the ONE store enum has more, such as RESULT_OK.
 */
public enum IapResult {
    RESULT_USER_CANCELED(1, "Payment was canceled by the user"),
    RESULT_ITEM_ALREADY_OWNED(7, "Item is already owned"),
    RESULT_ITEM_NOT_OWNED(8, "Item is not owned"),
    RESULT_NEED_LOGIN(10, "Login is required");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean equalCode(int code) {
        return this.code == code;
    }

    @Override
    public String toString() {
        return name() + "(" + code + "): " + description;
    }
}
