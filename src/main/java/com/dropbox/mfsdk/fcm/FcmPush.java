/*
 * Caches one string resource in a static field; OAUTH_ID stays null until init is called.
 */
package com.dropbox.mfsdk.fcm;

import android.content.Context;

import com.dropbox.mfsdk.utils.StringResUtil;

public class FcmPush {

    /** The Google sign-in client id */
    public static String OAUTH_ID;

    public static void init(Context context) {
        OAUTH_ID = StringResUtil.getString(context, "default_web_client_id");
    }
}
