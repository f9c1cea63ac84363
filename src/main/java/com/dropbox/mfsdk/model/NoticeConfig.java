/*
 * Static strings that start as ""; AccountApi.init overwrites all of them except analyticsKey,
 * possibly with null.
 */
package com.dropbox.mfsdk.model;

/**
 * Notice settings from the init answer.
 */
public class NoticeConfig {
    public static String analyticsKey = "";
    public static String updateNotice = "";
    public static String message = "";
    public static String url = "";
    public static String state = "";
    public static String gameHubSwitch = "";
    public static String evaluationSwitch = "";
}
