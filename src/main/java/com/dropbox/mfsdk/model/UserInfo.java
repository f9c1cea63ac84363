/*
 * Uuid, username and signature strings returned by token login.
 */
package com.dropbox.mfsdk.model;

public class UserInfo {
    public String uuid;
    public String username;
    public String signature;
}
