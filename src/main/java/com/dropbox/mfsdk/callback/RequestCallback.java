package com.dropbox.mfsdk.callback;

/**
 * Answer of a typed account server call, delivered on the main thread.
 */
public abstract class RequestCallback<T> {

    public abstract void onSuccess(T response);

    public abstract void onFaild(int code, String message);
}
