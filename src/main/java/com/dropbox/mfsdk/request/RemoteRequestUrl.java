/*
 * Static setters change shared settings that host() reads on every call, so each URL reflects the
 * settings at the moment it is built. Endpoints go under api/ and pages under web/.
 */
package com.dropbox.mfsdk.request;

import com.dropbox.mfsdk.enums.MFHostType;

/**
 * Addresses of the account server: base URL + prefix (test/, debug/, tw/, ko/ when set) + path.
 */
public class RemoteRequestUrl {

    public static boolean IsChessClass;

    /**
     * The prefixes are appended directly after the base, so the base needs a trailing "/".
     */
    private static String baseUrl = "";
    private static MFHostType hostType = MFHostType.RELEASE;
    private static boolean debug;
    private static boolean twCheck;
    private static boolean koLocal;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static void setHostType(MFHostType type) {
        hostType = type;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setTwCheck(boolean check) {
        twCheck = check;
    }

    public static void setKoLocal(boolean local) {
        koLocal = local;
    }

    public static void setChessClass(boolean isChess) {
        IsChessClass = isChess;
    }

    /**
     * Prefixes are added in a fixed order, e.g. TEST with twCheck gives base + "test/tw/".
     */
    private static String host() {
        String url = baseUrl;
        if (hostType == MFHostType.TEST) url += "test/";
        if (debug) url += "debug/";
        if (twCheck) url += "tw/";
        if (koLocal) url += "ko/";
        return url;
    }

    public static String api(String name) {
        return host() + "api/" + name;
    }

    private static String web(String page) {
        return host() + "web/" + page;
    }

    public static String PayCenter() {
        return web("pay_center");
    }

    public static String Mol() {
        return web("mol");
    }

    public static String JSFB() {
        return web("facebook_login");
    }

    public static String JSGG() {
        return web("google_login");
    }

    public static String gameHub() {
        return web("game_hub");
    }

    /** type: usercenter, feedback or fs */
    public static String floatPage(String type) {
        // e.g. floatPage("fs") gives host() + "web/float/fs".
        return web("float/" + type);
    }
}
