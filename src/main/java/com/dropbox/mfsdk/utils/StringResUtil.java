package com.dropbox.mfsdk.utils;

import android.content.Context;

public class StringResUtil {

    /**
     * @return the string resource with this name
     */
    public static String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
