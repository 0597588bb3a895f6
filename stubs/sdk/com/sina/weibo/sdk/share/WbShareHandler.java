// Stand-in for Weibo's Android SDK (the served one lacks these classes): the newer share API: shareMessage starts
// Weibo (action "com.sina.weibo.action.SHARE", extras appKey and the message's parts) for request code 32974;
// doResultIntent reads the answer's int extra "share_result": 0 success, 1 cancel, other failure.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private static final int REQUEST_CODE = 32974;

    private final Activity activity;
    private String appKey;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    /** Takes the app key that WbSdk.install was given. */
    public boolean registerApp() {
        appKey = WbSdk.getAuthInfo().appKey;
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        activity.startActivityForResult(WbSdk.intent("com.sina.weibo.action.SHARE", appKey, message), REQUEST_CODE);
    }

    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (data == null || !data.hasExtra("share_result")) {
            return;
        }
        int result = data.getIntExtra("share_result", -1);
        if (result == 0) {
            callback.onWbShareSuccess();
        } else if (result == 1) {
            callback.onWbShareCancel();
        } else {
            callback.onWbShareFail();
        }
    }
}
