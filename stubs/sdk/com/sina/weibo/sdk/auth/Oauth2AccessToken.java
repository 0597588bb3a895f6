// Stand-in for Weibo's Android SDK (the served one lacks these classes): a token read from Weibo's answer.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String uid;
    private String token;
    private long expiresTime;

    /** Reads uid, access_token and expires_in (seconds; without it the token does not expire). */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.uid = bundle.getString("uid");
        accessToken.token = bundle.getString("access_token");
        Object expiresIn = bundle.get("expires_in");
        if (expiresIn != null) {
            accessToken.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn.toString()) * 1000;
        }
        return accessToken;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && (expiresTime == 0 || expiresTime > System.currentTimeMillis());
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
