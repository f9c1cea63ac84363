/*
 * Fields fastjson fills by name from the init answer's data.
 */
package com.dropbox.mfsdk.model;

public class InitConfig {
    public String login_portal;
    public int facebook_auth;
    public int google_auth;
    public String verify_mode;
    public String verify_version;
    public String min_level;
}
