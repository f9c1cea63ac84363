package com.dropbox.mfsdk.model;

import com.alibaba.fastjson.annotation.JSONField;

public class LoginResponse {
    public String token;
    /** 1 when the account was just made */
    @JSONField(name = "new")
    public int new_;
}
