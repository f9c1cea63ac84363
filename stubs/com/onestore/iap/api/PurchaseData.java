// Stand-in for a ONE store purchase: the purchase JSON the store made, its signature and its fields.
package com.onestore.iap.api;

import org.json.JSONObject;

public class PurchaseData {
    final String productType;
    private final String purchaseData;
    private final String signature;
    private final JSONObject json;

    PurchaseData(String productType, JSONObject json, String signature) {
        this.productType = productType;
        this.json = json;
        this.purchaseData = json.toString();
        this.signature = signature;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseData{" + purchaseData + "}";
    }
}
