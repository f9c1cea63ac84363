package com.dropbox.mfsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.dropbox.mfsdk.model.InitConfig;

/**
 * The SDK's own shared preferences (token, init config, device id)
 */
public class PreferenceUtils {

    private static final String NAME = "mfsdk";

    private final SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceUtils getInstance(Context context) {
        return new PreferenceUtils(context);
    }

    /**
     * @return the value, or null when absent
     */
    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * @return the InitConfig stored as JSON under key, or null when absent
     */
    public InitConfig getConfig(String key) {
        String json = get(key);
        return json == null ? null : JSON.parseObject(json, InitConfig.class);
    }
}
