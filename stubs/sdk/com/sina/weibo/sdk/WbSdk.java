// Stand-in for Weibo's Android SDK (the served one lacks these classes): keeps the installed AuthInfo and builds the
// Intents that start the Weibo app ("com.sina.weibo") with extras appKey and a message's parts.
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;

public final class WbSdk {
    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    public static AuthInfo getAuthInfo() {
        return authInfo;
    }

    public static Intent intent(String action, String appKey, WeiboMultiMessage message) {
        Intent intent = new Intent(action).setPackage("com.sina.weibo").putExtra("appKey", appKey);
        if (message != null && message.textObject != null) {
            intent.putExtra("text", message.textObject.text);
        }
        if (message != null && message.mediaObject != null) {
            intent.putExtra("actionUrl", message.mediaObject.actionUrl).putExtra("title", message.mediaObject.title)
                    .putExtra("description", message.mediaObject.description)
                    .putExtra("identify", message.mediaObject.identify)
                    .putExtra("defaultText", message.mediaObject.defaultText)
                    .putExtra("thumb", message.mediaObject.thumbImage);
        }
        return intent;
    }
}
