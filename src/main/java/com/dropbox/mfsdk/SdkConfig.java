package com.dropbox.mfsdk;

import com.dropbox.mfsdk.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings and session state of the SDK
 */
public class SdkConfig {

    public IMFListenter listener;
    public String appId, appKey, appVersion;

    public static boolean statisticsEnabled = false;
    public static String facebookAppId;
    public static String sdkVersion = "1.0.0";

    public static boolean loggedIn;
    public static String username, uuid;
    public static PreferenceUtils preferences;

    /** The pay channel sent as device_type, read from the asset payway.txt */
    public static String payway;
    public static boolean singleActivity;
    public static String serverName = "", role = "";
    public static boolean hideNavEnabled;
    public static String productName;
    public static boolean isNeedHideFloatButton;
    public static int logoResId;
    public static boolean forceUpdate;
    public static boolean noticeOn = true;

    /** Price of the current order as a decimal string, e.g. "0.99"; "0" while this run made no order */
    public static String price = "0";

    /** cache.get("init") is the InitConfig */
    public static final Map<String, Object> cache = new HashMap<>();
}
