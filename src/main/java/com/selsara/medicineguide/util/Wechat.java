/*
 * Wraps the WeChat OpenSDK for login and webpage sharing, and also acts as a broadcast receiver
 * that turns result broadcasts into listener calls. The base constructor creates and registers the
 * IWXAPI, and the other two constructors each add one kind of listener. login and share only send
 * requests through the API, so their outcomes arrive later as broadcasts whose actions
 * getIntentFilter lists. This receiver must be registered with that filter before login or share
 * is called, or onReceive never reaches the listener.
 */
package com.selsara.medicineguide.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.selsara.medicineguide.vo.OpenAuthorization;

import java.io.ByteArrayOutputStream;

public class Wechat extends BroadcastReceiver {
    /**
     * Pass one of these as the scene argument of share: SCENE_SESSION targets a chat and
     * SCENE_TIMELINE targets the moments feed.
     */
    public static final int SCENE_SESSION = SendMessageToWX.Req.WXSceneSession;
    public static final int SCENE_TIMELINE = SendMessageToWX.Req.WXSceneTimeline;

    public static final String ACTION_LOGIN_SUCCESS = "com.selsara.medicineguide.action.LOGIN_SUCCESS";
    public static final String ACTION_LOGIN_FAILURE = "com.selsara.medicineguide.action.LOGIN_FAILURE";
    public static final String TRANSACTION_LOGIN = "LOGIN";

    public static final String ACTION_SHARE_SUCCESS = "com.selsara.medicineguide.action.SHARE_SUCCESS";
    public static final String ACTION_SHARE_FAILURE = "com.selsara.medicineguide.action.SHARE_FAILURE";
    public static final String TRANSACTION_SHARE = "SHARE";

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    private OpenAuthorizationListener authorizationListener;
    private ShareListener shareListener;

    public Wechat(Context context) {
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
    }

    public Wechat(Context context, OpenAuthorizationListener authorizationListener) {
        this(context);
        this.authorizationListener = authorizationListener;
    }

    public Wechat(Context context, ShareListener shareListener) {
        this(context);
        this.shareListener = shareListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch also needs its listener to be non-null. An instance built for login
        // therefore ignores share broadcasts, and the reverse, and any other action does nothing.
        // On login success only the "code" extra is passed, with null as the third argument,
        // whereas Weibo passes a uid and a token there.
        if (ACTION_LOGIN_SUCCESS.equals(intent.getAction()) && authorizationListener != null) {
            authorizationListener.onAuthorizationSuccess(OpenAuthorization.Platform.WECHAT, intent.getStringExtra("code"), null);
        } else if (ACTION_LOGIN_FAILURE.equals(intent.getAction()) && authorizationListener != null) {
            authorizationListener.onAuthorizationFailure(OpenAuthorization.Platform.WECHAT, intent.getStringExtra("message"));
        } else if (ACTION_SHARE_SUCCESS.equals(intent.getAction()) && shareListener != null) {
            shareListener.onShareSuccess();
        } else if (ACTION_SHARE_FAILURE.equals(intent.getAction()) && shareListener != null) {
            shareListener.onShareFailure();
        }
    }

    /**
     * Covers exactly the four actions that onReceive handles, so a receiver registered with it
     * gets no other broadcasts.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOGIN_SUCCESS);
        filter.addAction(ACTION_LOGIN_FAILURE);
        filter.addAction(ACTION_SHARE_SUCCESS);
        filter.addAction(ACTION_SHARE_FAILURE);
        return filter;
    }

    public boolean isAppInstalled() {
        return api.isWXAppInstalled();
    }

    /**
     * Requests user-info scope. The call returns at once and the result comes back only as a
     * LOGIN_SUCCESS or LOGIN_FAILURE broadcast.
     */
    public void login() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.transaction = TRANSACTION_LOGIN;
        req.state = "com.selsara.medicineguide";
        api.sendReq(req);
    }

    public void share(String actionUrl, String title, String description, Bitmap thumb, int scene) {
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(actionUrl));
        message.title = title;
        message.description = description;
        // bitmapToByteArray recycles thumb, so the caller must not draw or reuse that bitmap after
        // share. A null thumb fails at compress.
        message.thumbData = bitmapToByteArray(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = TRANSACTION_SHARE;
        req.message = message;
        req.scene = scene;
        // As with login, the share result is not returned here and arrives only as a SHARE_SUCCESS
        // or SHARE_FAILURE broadcast.
        api.sendReq(req);
    }

    // Encodes the bitmap as PNG and recycles it afterwards
    private static byte[] bitmapToByteArray(Bitmap image) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100.
        image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        // Recycling is safe at this point because compress has already written every byte to the
        // stream.
        image.recycle();
        byte[] bytes = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

}
