// Stand-in for Weibo's Android SDK (the served one lacks these classes): authorize starts Weibo (action
// "com.sina.weibo.action.AUTHORIZE", extras appKey, redirectUrl, scope) for request code 32973; its answer:
// RESULT_OK with extras uid, access_token, expires_in succeeds, RESULT_OK with extra "error" fails, else cancel.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    private static final int REQUEST_CODE = 32973;

    private final Activity activity;
    private final AuthInfo authInfo;
    private Object listener;

    public SsoHandler(Activity activity) {
        this(activity, WbSdk.getAuthInfo());
    }

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WbAuthListener listener) {
        start(listener);
    }

    public void authorize(WeiboAuthListener listener) {
        start(listener);
    }

    /**
     * Always starts the Weibo app, whereas the Weibo SDK's authorize falls back to a web sign-in
     * page when the Weibo app is not installed.
     */
    private void start(Object listener) {
        this.listener = listener;
        Intent intent = WbSdk.intent("com.sina.weibo.action.AUTHORIZE", authInfo.appKey, null)
                .putExtra("redirectUrl", authInfo.redirectUrl).putExtra("scope", authInfo.scope);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        boolean ok = resultCode == Activity.RESULT_OK && data != null;
        String error = ok ? data.getStringExtra("error") : null;
        Bundle values = ok && data.getExtras() != null ? data.getExtras() : new Bundle();
        if (listener instanceof WeiboAuthListener) {
            WeiboAuthListener authListener = (WeiboAuthListener) listener;
            if (!ok) {
                authListener.onCancel();
            } else if (error != null) {
                authListener.onWeiboException(new WeiboException(error));
            } else {
                authListener.onComplete(values);
            }
        } else {
            WbAuthListener authListener = (WbAuthListener) listener;
            Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
            if (!ok) {
                authListener.cancel();
            } else if (error == null && token.isSessionValid()) {
                authListener.onSuccess(token);
            } else {
                authListener.onFailure(new WbConnectErrorMessage(error != null ? error : "授权信息无效"));
            }
        }
    }
}
