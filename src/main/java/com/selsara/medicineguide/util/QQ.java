/*
 * Wraps a Tencent instance for QQ login and sharing, and serves as the IUiListener for both. The
 * constructor chosen decides the mode. With an authorization listener, completion, error and
 * cancel are reported as authorization results; otherwise they go to the share listener. One
 * instance therefore serves either login or sharing.
 */
package com.selsara.medicineguide.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.selsara.medicineguide.vo.OpenAuthorization;

import org.json.JSONObject;

/**
 * QQ login and share. The hosting activity hands QQ's result to Tencent.onActivityResultData with
 * this instance as the listener, which turns it into calls on the listener given here.
 */
public class QQ implements IUiListener {
    private static final String APP_ID = "YOUR_QQ_APP_ID";

    private Tencent tencent;

    private OpenAuthorizationListener authorizationListener;
    private ShareListener shareListener;

    /**
     * Builds the Tencent instance used by login and share; the other constructors call this one
     * first.
     */
    public QQ(Context context) {
        tencent = Tencent.createInstance(APP_ID, context);
    }

    public QQ(Context context, OpenAuthorizationListener authorizationListener) {
        this(context);
        this.authorizationListener = authorizationListener;
    }

    public QQ(Context context, ShareListener shareListener) {
        this(context);
        this.shareListener = shareListener;
    }

    public void login(Activity activity) {
        // Requests the "all" scope, and the outcome returns through this object's IUiListener
        // methods.
        tencent.login(activity, "all", this);
    }

    public void share(Activity activity, String url, String title, String summary, String imageUrl) {
        // The fields use QQShare's keys, and the image is passed by URL rather than as bitmap
        // data.
        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
        tencent.shareToQQ(activity, params, this);
    }

    @Override
    public void onComplete(Object response) {
        // Whether authorizationListener is set, not the kind of response, picks the branch.
        if (authorizationListener != null) {
            // optString returns an empty string for a missing key, so a partial response still
            // reports success with empty values.
            JSONObject json = (JSONObject) response;
            authorizationListener.onAuthorizationSuccess(OpenAuthorization.Platform.QQ,
                    json.optString("openid"), json.optString("access_token"));
        } else {
            shareListener.onShareSuccess();
        }
    }

    @Override
    public void onError(UiError error) {
        if (authorizationListener != null) {
            // Passes the SDK's error text through as the failure message.
            authorizationListener.onAuthorizationFailure(OpenAuthorization.Platform.QQ, error.errorMessage);
        } else {
            shareListener.onShareFailure();
        }
    }

    @Override
    public void onCancel() {
        if (authorizationListener != null) {
            // Cancelling counts as a failure in both modes; a share receives no further detail.
            authorizationListener.onAuthorizationFailure(OpenAuthorization.Platform.QQ, "操作已取消");
        } else {
            shareListener.onShareFailure();
        }
    }
}
