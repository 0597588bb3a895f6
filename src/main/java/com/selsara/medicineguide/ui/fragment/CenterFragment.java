/*
 * Personal center screen: shows the current user's portrait and name, routes taps on its entries
 * to other activities, and shares the app through WeChat, QQ and Weibo. Login state comes from a
 * "token" key in the "config" preferences. setUserInfo loads the user from the server into the
 * user field, and it runs again after the settings screen returns and whenever the fragment is
 * unhidden. onClick reads that field, so entries other than user, notice, about and share open
 * only while a user is loaded. onViewCreated creates the three share clients, and the buttons of
 * the dialog built by share use them; QQ reports back through this fragment's IUiListener methods.
 */
package com.selsara.medicineguide.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.selsara.medicineguide.Config;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.ui.AboutActivity;
import com.selsara.medicineguide.ui.CollectActivity;
import com.selsara.medicineguide.ui.CommentActivity;
import com.selsara.medicineguide.ui.LoginActivity;
import com.selsara.medicineguide.ui.NoticeActivity;
import com.selsara.medicineguide.ui.PointActivity;
import com.selsara.medicineguide.ui.PurchaseActivity;
import com.selsara.medicineguide.ui.SettingActivity;
import com.selsara.medicineguide.utils.JsonUtils;
import com.selsara.medicineguide.utils.WxUtils;
import com.selsara.medicineguide.vo.User;
import com.selsara.medicineguide.widget.ImageView;
import com.selsara.medicineguide.widget.UserPortraitInflater;

import java.util.UUID;

/**
 * 个人中心
 */
public class CenterFragment extends Fragment implements View.OnClickListener, IUiListener {
    /**
     * Null while no user is loaded, which includes while a request is pending and after one fails;
     * onClick treats null as logged out.
     */
    private User user;

    private ImageView portraitView;
    private TextView usernameView;

    /**
     * The share clients are created in onViewCreated, and the handlers built in share use them
     * without null checks.
     */
    private IWXAPI iwxapi;
    private Tencent tencent;
    private IWeiboShareAPI weibo;

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_center, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Toolbar设置
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
        // 设置菜单
        portraitView = (ImageView) view.findViewById(R.id.user_portrait);
        usernameView = (TextView) view.findViewById(R.id.user_name);
        // All nine entries share this fragment's onClick, which tells them apart by view id.
        view.findViewById(R.id.user).setOnClickListener(this);
        view.findViewById(R.id.setting).setOnClickListener(this);
        view.findViewById(R.id.point).setOnClickListener(this);
        view.findViewById(R.id.comment).setOnClickListener(this);
        view.findViewById(R.id.collect).setOnClickListener(this);
        view.findViewById(R.id.purchase).setOnClickListener(this);
        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.notice).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        // 设置用户信息
        setUserInfo();

        // 微信分享配置
        iwxapi = WXAPIFactory.createWXAPI(getContext(), Config.WECHAT_APP_ID, true);
        // The app is registered with the WeChat client under the same id used to create the API
        // object, before any share request can be sent.
        iwxapi.registerApp(Config.WECHAT_APP_ID);

        // QQ分享配置
        tencent = Tencent.createInstance(Config.QQ_APP_ID, getActivity().getApplicationContext());

        // 新浪微博分享
        weibo = WeiboShareSDK.createWeiboAPI(getContext(), "YOUR_WEIBO_APP_KEY");
        weibo.registerApp();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user:
                // Tapping the user header opens login only while no user is loaded; when a user is
                // loaded, it does nothing.
                if (user == null) startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.notice:
                startActivity(new Intent(getActivity(), NoticeActivity.class));
                break;
            case R.id.about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.share:
                share();
                break;
            default:
                // Every id not matched above needs a loaded user. Without one, only a toast is
                // shown, whichever entry was tapped.
                if (user == null) {
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                } else switch (view.getId()) {
                    case R.id.setting:
                        Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
                        settingIntent.putExtra("user", JsonUtils.toJson(user));
                        // The user is passed as JSON, and the screen starts with request code 1 so
                        // onActivityResult reloads the user when it returns, whatever its result
                        // code.
                        startActivityForResult(settingIntent, 1);
                        break;
                    case R.id.point:
                        Intent pointIntent = new Intent(getActivity(), PointActivity.class);
                        // The points screen gets the same JSON copy but is not started for a
                        // result, so nothing reloads after it.
                        pointIntent.putExtra("user", JsonUtils.toJson(user));
                        startActivity(pointIntent);
                        break;
                    case R.id.comment:
                        startActivity(new Intent(getActivity(), CommentActivity.class));
                        break;
                    case R.id.collect:
                        startActivity(new Intent(getActivity(), CollectActivity.class));
                        break;
                    case R.id.purchase:
                        startActivity(new Intent(getActivity(), PurchaseActivity.class));
                        break;
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) setUserInfo();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is unhidden the user is fetched again, so a login or logout done
        // elsewhere shows up.
        if (!hidden) setUserInfo();
    }

    public void setUserInfo() {
        // The field is cleared first so that, until the request answers, taps on login-only
        // entries see no user.
        user = null;
        SharedPreferences preferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        if (preferences.contains("token")) {
            new HttpRequestTask<User>(getActivity()) {
                @Override
                protected void onSuccess(User data) {
                    user = data;
                    // The nickname is shown when present; a user without one is shown by mobile
                    // number.
                    if (user.getNickname() != null) usernameView.setText(user.getNickname());
                    else usernameView.setText(user.getMobile());
                    // Without a portrait value, the portrait view keeps whatever image it already
                    // has.
                    if (user.getPortrait() != null) {
                        new UserPortraitInflater(getActivity()).inflate(portraitView, user.getPortrait());
                    }
                }
                @Override
                protected void onError(com.selsara.medicineguide.vo.Error error) {
                    // On failure the field stays null, and the header falls back to the default
                    // portrait and a blank name after the base class's own error handling.
                    super.onError(error);
                    portraitView.setImageResource(R.drawable.img_portrait);
                    usernameView.setText(" ");
                }
            }.execute("/user/getInfo", new TypeToken<User>(){});
        } else {
            // Without a token no request is made, and the header shows the default portrait and
            // the register/login prompt.
            portraitView.setImageResource(R.drawable.img_portrait);
            usernameView.setText("注册 / 登录");
        }
    }

    private void share() {
        // 构建分享弹窗
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(R.layout.view_share).create();
        // show comes before the window changes and view lookups because the layout given by
        // resource id is inflated when the dialog is shown, so the share buttons can only be found
        // afterwards.
        dialog.show(); // 显示弹窗
        // 设置弹窗样式
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Full screen width, content height and bottom gravity together make the dialog sit as a
        // strip along the bottom edge.
        lp.width = getResources().getDisplayMetrics().widthPixels;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(lp);
        // 分享朋友圈
        dialog.getWindow().getDecorView().findViewById(R.id.share_wechat_circle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each share handler dismisses the dialog first and then sends its request.
                dialog.dismiss();
                String url = String.format("%s/page/download", "http://app.medguide.example");
                WXWebpageObject webpageObject = new WXWebpageObject(url);
                WXMediaMessage msg = new WXMediaMessage(webpageObject);
                msg.title = "下载中医药导报APP，看不完的精彩资讯！";
                // The launcher icon is decoded on every tap and passed through WxUtils to become
                // the message thumbnail.
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                msg.thumbData = WxUtils.bmpToByteArray(thumb, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "share app";
                req.message = msg;
                // The timeline scene posts to the user's WeChat timeline. The friend handler below
                // differs only in using the session scene, which sends to a chat.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                iwxapi.sendReq(req);
            }
        });
        // 分享好友
        dialog.getWindow().getDecorView().findViewById(R.id.share_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String url = String.format("%s/page/download", "http://app.medguide.example");
                WXWebpageObject webpageObject = new WXWebpageObject(url);
                WXMediaMessage msg = new WXMediaMessage(webpageObject);
                msg.title = "下载中医药导报APP，看不完的精彩资讯！";
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                msg.thumbData = WxUtils.bmpToByteArray(thumb, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "share app";
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                iwxapi.sendReq(req);
            }
        });
        // 分享QQ
        dialog.getWindow().getDecorView().findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Bundle params = new Bundle();
                params.putString(QQShare.SHARE_TO_QQ_TITLE, "下载中医药导报APP，看不完的精彩资讯！");
                params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, String.format("%s/page/download", "http://app.medguide.example")); // 目标Url
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, String.format("%s/image/ic_logo.png", "http://app.medguide.example")); // 图片链接
                // This fragment is the listener, so QQ's result arrives at onComplete, onError or
                // onCancel below.
                tencent.shareToQQ(getActivity(), params, CenterFragment.this);
            }
        });
        // 分享新浪微博
        dialog.getWindow().getDecorView().findViewById(R.id.share_sina).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                WebpageObject webpageObject = new WebpageObject();
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                webpageObject.setThumbImage(thumb);
                webpageObject.title = "中医药导报客户端下载";
                webpageObject.actionUrl = String.format("%s/page/download", "http://app.medguide.example");
                webpageObject.description = "";
                // identify gets a fresh random UUID on every share.
                webpageObject.identify = UUID.randomUUID().toString();
                webpageObject.defaultText = "";
                TextObject textObject = new TextObject();
                textObject.text = "下载中医药导报APP，看不完的精彩资讯！";
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                weiboMessage.mediaObject = webpageObject;
                // The Weibo message pairs the page link object with a separate text object that
                // carries the same slogan as the other targets.
                weiboMessage.textObject = textObject;
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                request.transaction = "share app";
                request.multiMessage = weiboMessage;
                weibo.sendRequest(getActivity(), request);
            }
        });
    }

    // QQ分享回调
    @Override
    public void onComplete(Object o) {
        // A completed QQ share broadcasts ACTION_SHARE_APP_SUCCESS. The WeChat and Weibo handlers
        // here send no such broadcast, and QQ errors and cancellations are ignored.
        getActivity().sendBroadcast(new Intent(Config.ACTION_SHARE_APP_SUCCESS)); // 广播分享成功
    }
    @Override
    public void onError(UiError uiError) {}
    @Override
    public void onCancel() {}
}
