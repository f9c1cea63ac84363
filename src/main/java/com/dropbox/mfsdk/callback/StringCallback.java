package com.dropbox.mfsdk.callback;

/**
 * Answer of an account server call as the raw response body, delivered on the main thread.
 */
public abstract class StringCallback {

    public abstract void onSuccess(String response);

    public void onFaild(int code, String message) {
    }
}
