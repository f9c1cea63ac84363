package com.dropbox.mfsdk.utils;

import android.content.Context;

import com.dropbox.mfsdk.request.RemoteRequestUrl;

public class SdkHelper {

    /**
     * Points the requests at the server named by the manifest meta-data com.dropbox.mfsdk.BASE_URL
     */
    public static void init(Context context) {
        RemoteRequestUrl.setBaseUrl(MetaDataUtil.getMetaData(context, "com.dropbox.mfsdk.BASE_URL"));
    }
}
