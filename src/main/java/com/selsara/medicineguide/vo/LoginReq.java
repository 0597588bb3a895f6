/*
 * Login request that can only be written: setters fill the login type, the open-authorization
 * platform, the account and the password, and there are no getters.
 */
package com.selsara.medicineguide.vo;

/**
 * 登录请求。开放授权登录时 account 为 openId，password 为 accessToken
 */
public class LoginReq {
    private Type type;
    /**
     * Uses the Platform enum of OpenAuthorization, so both classes share the same three platform
     * values.
     */
    private OpenAuthorization.Platform platform;
    private String account;
    private String password;

    public void setType(Type type) {
        this.type = type;
    }

    public void setPlatform(OpenAuthorization.Platform platform) {
        this.platform = platform;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public enum Type {
        MOBILE, NICKNAME, OAUTH
    }
}
