/*
 * Carries the access token returned by a login, through a getter only.
 */
package com.selsara.medicineguide.vo;

/**
 * 登录结果
 */
public class LoginRsp {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
