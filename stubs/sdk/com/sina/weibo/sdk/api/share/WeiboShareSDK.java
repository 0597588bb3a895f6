// Stand-in for Weibo's Android SDK (the served one lacks these classes): the older share API: sendRequest starts
// Weibo (action "com.sina.weibo.action.SHARE", extras appKey, transaction and the message's parts).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

import com.sina.weibo.sdk.WbSdk;

public final class WeiboShareSDK {
    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                activity.startActivity(WbSdk.intent("com.sina.weibo.action.SHARE", appKey, request.multiMessage)
                        .putExtra("transaction", request.transaction));
                return true;
            }
        };
    }
}
