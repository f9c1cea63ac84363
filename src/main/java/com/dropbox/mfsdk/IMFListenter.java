package com.dropbox.mfsdk;

/**
 * Results of the SDK actions (1 init, 2 login, 3 payment, 4 logout)
 */
public interface IMFListenter {

    void onSuccess(int code, String msg);

    void onFaild(int code, int errorCode, String msg);
}
