/*
 * Wraps the Weibo SDK for SSO login and webpage sharing, and is itself the SDK callback for both.
 * Every constructor installs the SDK with the app key and redirect URL. The login constructor adds
 * an SsoHandler, and the share constructor adds a registered WbShareHandler, so each instance
 * holds only one of the two handlers. The owning Activity must forward its onActivityResult here,
 * and the SDK then calls back into the methods below, which pass the results on to the listener.
 */
package com.selsara.medicineguide.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.selsara.medicineguide.vo.OpenAuthorization;

public class Weibo implements WbAuthListener, WbShareCallback {
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    private SsoHandler ssoHandler;
    private WbShareHandler shareHandler;

    private OpenAuthorizationListener authorizationListener;
    private ShareListener shareListener;

    public Weibo(Context context) {
        WbSdk.install(context, new AuthInfo(context, APP_KEY, REDIRECT_URL, ""));
    }

    public Weibo(Activity activity, OpenAuthorizationListener authorizationListener) {
        this(activity);
        this.authorizationListener = authorizationListener;
        this.ssoHandler = new SsoHandler(activity);
    }

    public Weibo(Activity activity, ShareListener shareListener) {
        this(activity);
        this.shareListener = shareListener;
        this.shareHandler = new WbShareHandler(activity);
        this.shareHandler.registerApp();
    }

    public void login() {
        // ssoHandler is set only by the login constructor.
        ssoHandler.authorize(this);
    }

    public void share(String actionUrl, String title, String description, Bitmap thumb) {
        WeiboMultiMessage message = new WeiboMultiMessage();

        WebpageObject object = new WebpageObject();
        object.actionUrl = actionUrl;
        object.title = title;
        object.description = description;
        // Unlike the Wechat path, the thumb is not recycled here.
        object.setThumbImage(thumb);

        message.mediaObject = object;
        shareHandler.shareMessage(message, false);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The null checks let one forwarding method serve either kind of instance, since only one
        // handler is ever set.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (shareHandler != null) {
            shareHandler.doResultIntent(data, this);
        }
    }

    @Override
    public void onSuccess(Oauth2AccessToken token) {
        // Passes the uid and access token, where Wechat passes an authorization code and null.
        authorizationListener.onAuthorizationSuccess(OpenAuthorization.Platform.WEIBO, token.getUid(), token.getToken());
    }

    @Override
    public void cancel() {
        // A user cancel is reported as a failure with a fixed message.
        authorizationListener.onAuthorizationFailure(OpenAuthorization.Platform.WEIBO, "操作已取消");
    }

    @Override
    public void onFailure(WbConnectErrorMessage message) {
        authorizationListener.onAuthorizationFailure(OpenAuthorization.Platform.WEIBO, message.getErrorMessage());
    }

    @Override
    public void onWbShareSuccess() {
        shareListener.onShareSuccess();
    }

    @Override
    public void onWbShareCancel() {
        // Cancel and failure both map to onShareFailure, so the listener cannot tell them apart.
        shareListener.onShareFailure();
    }

    @Override
    public void onWbShareFail() {
        shareListener.onShareFailure();
    }
}
