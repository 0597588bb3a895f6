/*
 * Shows the signed-in user passed in as JSON in the "user" extra on a settings screen. From there
 * the user can change portrait, nickname and mobile number, bind or unbind WeChat, QQ and Weibo
 * sign-ins, open feedback and log out. onCreate fills the views, starts fetching a Qiniu upload
 * token, sets up the three SDKs and registers the WeChat login receiver, which onDestroy
 * unregisters. A portrait change runs through requestSelectFile, selectFileFromSystem,
 * onActivityResult, uploadPortrait and setPortrait, and depends on the token field already filled
 * by getToken. Binding state lives only in the selected flag of the three account views: onClick
 * reads it to choose bind or unbind, and server callbacks set or clear it.
 */
package com.selsara.medicineguide.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.selsara.medicineguide.Config;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.OpenAuthLoginReq;
import com.selsara.medicineguide.req.SetNicknameReq;
import com.selsara.medicineguide.rsp.GetQiniuTokenRsp;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.util.AndroidUtil;
import com.selsara.medicineguide.util.Wechat;
import com.selsara.medicineguide.utils.JsonUtils;
import com.selsara.medicineguide.utils.StringUtils;
import com.selsara.medicineguide.vo.Error;
import com.selsara.medicineguide.vo.OpenAuth;
import com.selsara.medicineguide.vo.User;
import com.selsara.medicineguide.widget.ImageView;
import com.selsara.medicineguide.widget.UserPortraitInflater;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Serves as the click listener for every settings row, and as the progress dialog's cancel
 * listener so a cancelled dialog can stop a running upload through isCancelled.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * These two codes let onActivityResult tell its own results apart; results with any other code
     * are passed on to the Weibo or QQ SDK.
     */
    private static final int REQUEST_SELECT_FILE = 1;
    private static final int REQUEST_SET_MOBILE = 2;
    private ImageView portraitView;
    private TextView nicknameView;
    private TextView mobileView;
    private TextView wechatView;
    private TextView qqView;
    private TextView sinaView;
    private ProgressDialog progressDialog;
    /**
     * Set to true by onCancel when the progress dialog is cancelled, reset to false at the start
     * of each upload, and polled by the upload's cancellation signal.
     */
    private boolean isCancelled;
    /**
     * Qiniu upload token; it stays null until the request made by getToken succeeds, and
     * uploadPortrait passes it to the upload.
     */
    private String token;
    /**
     * Output file for a camera capture; selectFileFromSystem replaces it with a new timestamped
     * file each time the chooser opens.
     */
    private File captureFile;
    /**
     * Non-null only while a Weibo authorization is pending; onActivityResult forwards the next
     * unmatched result to it and then clears it.
     */
    private SsoHandler ssoHandler;
    private WechatLoginReceiver wechatLoginReceiver;
    private IWXAPI iwxapi;
    private Tencent tencent;
    private AuthInfo authInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回
                finish();
            }
        });

        portraitView = (ImageView) findViewById(R.id.portrait_target);
        nicknameView = (TextView) findViewById(R.id.nickname_target);
        mobileView = (TextView) findViewById(R.id.mobile_target);
        wechatView = (TextView) findViewById(R.id.wechat);
        qqView = (TextView) findViewById(R.id.qq);
        sinaView = (TextView) findViewById(R.id.sina);

        // 获取传过来的用户信息
        User user = JsonUtils.fromJson(getIntent().getStringExtra("user"), User.class);
        if (user.getPortrait() != null) {
            new UserPortraitInflater(this).inflate(portraitView, user.getPortrait());
        }
        nicknameView.setText(user.getNickname());
        if (user.getMobile() != null) {
            mobileView.setText(user.getMobile());
        }
        // Types 1, 2 and 3 mark WeChat, QQ and Weibo as bound by selecting the matching view; any
        // other type is ignored. The same codes are used by cancelBindOpenAuth and the bind
        // requests.
        for (OpenAuth openAuth : user.getOpenAuthList()) {
            if (openAuth.getType() == 1) {
                wechatView.setSelected(true);
            } else if (openAuth.getType() == 2) {
                qqView.setSelected(true);
            } else if (openAuth.getType() == 3) {
                sinaView.setSelected(true);
            }
        }

        findViewById(R.id.portrait).setOnClickListener(this);
        findViewById(R.id.nickname).setOnClickListener(this);
        findViewById(R.id.mobile).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        wechatView.setOnClickListener(this);
        qqView.setOnClickListener(this);
        sinaView.setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);

        // One dialog is reused for every upload. It does not cancel on outside touches, but a
        // cancel by other means, such as the back key, reaches onCancel.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(this);

        // 异步请求获取七牛Token
        getToken();

        // 初始化微信sdk
        iwxapi = WXAPIFactory.createWXAPI(this, Config.WECHAT_APP_ID, true);
        iwxapi.registerApp(Config.WECHAT_APP_ID);

        // 初始化腾讯QQsdk
        tencent = Tencent.createInstance(Config.QQ_APP_ID, getApplicationContext());

        // 初始化新浪微博sdk
        authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", Config.SINA_CALLBACK_URL, "");

        // 初始化微信登录回调广播接收器
        wechatLoginReceiver = new WechatLoginReceiver();
        // 注册广播
        registerReceiver(wechatLoginReceiver, new IntentFilter(Wechat.ACTION_LOGIN_SUCCESS));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nickname:
                // 点击昵称，弹出修改昵称对话框
                setNickName();
                break;
            case R.id.portrait:
                requestSelectFile();
                break;
            case R.id.mobile:
                Intent intent = new Intent(this, SetMobileActivity.class);
                // Only a displayed value of exactly 11 characters is passed as the current number;
                // any other text, including an empty view, is left out.
                if (mobileView.getText().toString().length() == 11) {
                    intent.putExtra("mobile", mobileView.getText().toString());
                }
                startActivityForResult(intent, REQUEST_SET_MOBILE);
                break;
            case R.id.wechat:
                // A selected view means the account is bound, so a tap unbinds it. Otherwise
                // authorization starts, and for WeChat the result arrives as a broadcast to
                // WechatLoginReceiver rather than through onActivityResult.
                if (wechatView.isSelected()) {
                    // 解绑微信
                    cancelBindOpenAuth(1);
                } else if (iwxapi.isWXAppInstalled()) {
                    // 跳转微信授权
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.transaction = Wechat.TRANSACTION_LOGIN;
                    iwxapi.sendReq(req);
                } else {
                    Toast.makeText(this, "请安装微信客户端", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.qq:
                if (qqView.isSelected()) {
                    // 解绑QQ
                    cancelBindOpenAuth(2);
                } else {
                    // 跳转QQ授权
                    tencent.login(this, "all", new QQLoginListener());
                }
                break;
            case R.id.sina:
                if (sinaView.isSelected()) {
                    // 解绑新浪微博
                    cancelBindOpenAuth(3);
                } else {
                    // 跳转新浪微博登录
                    ssoHandler = new SsoHandler(this, authInfo);
                    ssoHandler.authorize(new SinaLoginListener());
                }
                break;
            case R.id.feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.logout:
                logout();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branch order matters: own request codes first, then a pending Weibo SSO, and everything
        // else goes to the QQ SDK.
        if (requestCode == REQUEST_SELECT_FILE && resultCode == Activity.RESULT_OK) {
            // A camera capture writes into captureFile, so a length above zero means the camera
            // was used. Otherwise the picked Uri is resolved to a file path, and a null Uri or
            // path uploads nothing, silently.
            if (captureFile != null && captureFile.length() > 0) {
                uploadPortrait(captureFile);
            } else if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    String path = AndroidUtil.getPath(this, uri);
                    if (path != null) {
                        uploadPortrait(new File(path));
                    }
                }
            }
        } else if (requestCode == REQUEST_SET_MOBILE && resultCode == Activity.RESULT_OK && data != null) {
            mobileView.setText(data.getStringExtra("mobile"));
        } else if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            ssoHandler = null;
        } else {
            Tencent.onActivityResultData(requestCode, resultCode, data, new QQLoginListener());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only flags the cancel; the running upload notices it the next time it polls its
        // cancellation signal.
        isCancelled = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 11 matches the request made in requestSelectFile. Only the first result, for
        // WRITE_EXTERNAL_STORAGE, decides whether the chooser opens.
        if (requestCode == 11) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectFileFromSystem();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Fetches the upload token asynchronously. On each error it calls itself again, so requests
     * repeat until one succeeds.
     */
    private void getToken() {
        new HttpRequestTask<GetQiniuTokenRsp>(SettingActivity.this) {
            @Override
            protected void onSuccess(GetQiniuTokenRsp data) {
                token = data.getUptoken();
            }

            @Override
            protected void onError(Error error) {
                // 获取七牛Token失败，重新获取
                getToken();
            }
        }.execute("/assistant/getQiniuToken", new TypeToken<GetQiniuTokenRsp>() {
        });
    }

    private void uploadPortrait(File file) {
        // Takes the text after the last dot, lowercased: "/x/IMG.JPG" gives "jpg". With no dot,
        // lastIndexOf gives -1, so the whole path is used and then fails the check below.
        String fileSuffix = file.getPath().substring(file.getPath().lastIndexOf(".") + 1).toLowerCase();
        if (!Arrays.asList("jpg", "jpeg", "png").contains(fileSuffix)) {
            Toast.makeText(this, "请选择jpg或png类型的图片", Toast.LENGTH_LONG).show();
            return;
        }
        // 4 * 1024 * 1024 = 4194304 bytes; a file of exactly that size is still accepted.
        if (file.length() > 4 * 1024 * 1024) {
            Toast.makeText(this, "图片大小不能大于4MB", Toast.LENGTH_LONG).show();
            return;
        }
        // The flag is reset before the dialog shows, so a cancel from an earlier upload does not
        // abort this one.
        isCancelled = false;
        progressDialog.setMessage("准备上传中…");
        progressDialog.show();
        UploadManager uploadManager = new UploadManager();
        // The key argument is null, and the key to store comes from the "key" field of the
        // response on success.
        uploadManager.put(file, null, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                // The dialog is dismissed whatever the outcome, and only a successful upload goes
                // on to setPortrait.
                progressDialog.dismiss();
                if (info.isOK()) {
                    setPortrait(res.optString("key"));
                } else if (info.isCancelled()) {
                    Toast.makeText(SettingActivity.this, "上传已取消", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingActivity.this, "上传失败 " + info.error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                // percent is a fraction; for example 0.437 × 100 = 43.7 is cast to 43 and shown as
                // "43%".
                progressDialog.setMessage("正在上传中 " + ((int) (100 * percent)) + "%，请稍候…");
            }
        }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // Returns true once the dialog was cancelled; the upload then completes with
                // info.isCancelled(), which shows the cancelled toast.
                return SettingActivity.this.isCancelled;
            }
        }));
    }

    /**
     * Sends the uploaded key to the server. The portrait view is redrawn with that key only after
     * the server accepts it.
     */
    private void setPortrait(final String portrait) {
        new HttpRequestTask<Object>(SettingActivity.this) {
            @Override
            protected void onSuccess(Object data) {
                Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
                new UserPortraitInflater(SettingActivity.this).inflate(portraitView, portrait);
            }
        }.execute("/user/updatePortrait", portrait);
    }

    private void requestSelectFile() {
        // Only the storage permission is checked. If it is missing, a rationale dialog may come
        // first, and then storage and camera are requested together.
        if (ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(SettingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(SettingActivity.this).setTitle("温馨提示").setMessage("修改头像需要授予应用选取文件的权限").setCancelable(false).setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The result comes back to onRequestPermissionsResult under code 11.
                        ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 11);
                    }
                }).show();
            } else {
                ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 11);
            }
        } else {
            // Permission already granted, so the chooser opens right away.
            selectFileFromSystem();
        }
    }

    private void selectFileFromSystem() {
        try {
            // Builds a chooser whose main entry is a gallery pick of openable images, with a
            // camera capture offered as an extra initial choice.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // The timestamped name gives each capture a new file, and the field is set before
            // launch so onActivityResult can check whether the camera wrote to it.
            captureFile = new File(dir, System.currentTimeMillis() + ".jpg");
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
            Intent chooseIntent = new Intent(Intent.ACTION_CHOOSER);
            chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
            chooseIntent.putExtra(Intent.EXTRA_INTENT, intent);
            chooseIntent.putExtra(Intent.EXTRA_TITLE, "选择图片文件");
            startActivityForResult(chooseIntent, REQUEST_SELECT_FILE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "未找到可提供图片的应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void setNickName() {
        View view = getLayoutInflater().inflate(R.layout.view_set_nickname, null);
        final EditText inputView = (EditText) view.findViewById(R.id.nickname);
        new AlertDialog.Builder(this).setTitle("修改昵称").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After removeBlanks, a result under 2 characters is rejected with a toast; the
                // dialog still closes and no request is sent.
                final String nickname = StringUtils.removeBlanks(inputView.getText().toString());
                if (nickname.length() < 2) {
                    Toast.makeText(getApplicationContext(), "昵称至少需要2个字符", Toast.LENGTH_SHORT).show();
                    return;
                }
                new HttpRequestTask<Object>(SettingActivity.this) {
                    @Override
                    protected void onSuccess(Object data) {
                        Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
                        // The label changes only after the server confirms the new nickname.
                        nicknameView.setText(nickname);
                    }
                }.execute("/user/updateNickname", new SetNicknameReq(nickname));
            }
        }).setNegativeButton("取消", null).create().show();
    }

    /**
     * 退出登录
     */
    private void logout() {
        new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("确定要退出登录吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The logout request is not awaited. The local token is removed, the user-change
                // broadcast is sent and the screen closes whatever the server answers.
                new HttpRequestTask<Void>(SettingActivity.this) {
                }.execute("/user/logout");
                getSharedPreferences("config", MODE_PRIVATE).edit().remove("token").commit();
                // Sent so that other receivers of ACTION_USER_CHANGE can react to the removed
                // token.
                sendBroadcast(new Intent(Config.ACTION_USER_CHANGE));
                finish();
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * 解绑授权
     *
     * @param type 类型(1, 微信；2, QQ；3, 新浪)
     */
    private void cancelBindOpenAuth(final int type) {
        // On success only the view for the given type is deselected; an unknown type shows the
        // toast but changes no view.
        new HttpRequestTask<Object>(SettingActivity.this) {
            @Override
            protected void onSuccess(Object data) {
                Toast.makeText(getApplicationContext(), "解绑成功", Toast.LENGTH_SHORT).show();
                if (type == 1) {
                    wechatView.setSelected(false);
                } else if (type == 2) {
                    qqView.setSelected(false);
                } else if (type == 3) {
                    sinaView.setSelected(false);
                }
            }

            @Override
            protected void onError(Error error) {
                // Error code 1002 shows the server's message in a dialog; other errors get
                // HttpRequestTask's default handling.
                if (error.getCode() == 1002) {
                    new AlertDialog.Builder(SettingActivity.this).setTitle("温馨提示").setMessage(error.getMessage()).setPositiveButton("确定", null).show();
                } else {
                    super.onError(error);
                }
            }
        }.execute("/user/unbindOpenAuth/" + type);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Balances the registerReceiver in onCreate.
        unregisterReceiver(wechatLoginReceiver);
    }

    /**
     * 微信登录回调广播接收器
     */
    private class WechatLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's "code" extra is sent in the openId field with an empty access token,
            // under type 1.
            OpenAuthLoginReq req = new OpenAuthLoginReq();
            req.setType(1);
            req.setOpenId(intent.getStringExtra("code"));
            req.setAccessToken("");
            new HttpRequestTask<Object>(SettingActivity.this) {
                @Override
                protected void onSuccess(Object data) {
                    Toast.makeText(getApplicationContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                    wechatView.setSelected(true);
                }
            }.execute("/user/bindOpenAuth", req);
        }
    }

    private class QQLoginListener implements IUiListener {
        @Override
        public void onComplete(Object object) {
            try {
                JSONObject jsonObject = (JSONObject) object;
                // A non-zero ret shows the "msg" text, or a default, followed by the code: ret 5
                // shows "msg[5]". No bind request is sent in that case.
                int ret = jsonObject.getInt("ret");
                if (ret != 0) {
                    String errorMsg = jsonObject.optString("msg", "绑定异常，错误码");
                    Toast.makeText(SettingActivity.this, errorMsg + "[" + ret + "]", Toast.LENGTH_LONG).show();
                    return;
                }
                OpenAuthLoginReq req = new OpenAuthLoginReq();
                req.setType(2);
                // openid and access_token fall back to empty strings if absent, because optString
                // is used.
                req.setOpenId(jsonObject.optString("openid"));
                req.setAccessToken(jsonObject.optString("access_token"));
                new HttpRequestTask<Object>(SettingActivity.this) {
                    @Override
                    protected void onSuccess(Object data) {
                        Toast.makeText(getApplicationContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                        qqView.setSelected(true);
                    }
                }.execute("/user/bindOpenAuth", req);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(SettingActivity.this, "读取授权信息失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(SettingActivity.this, uiError.errorMessage + "[" + uiError.errorCode + "]", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {

        }
    }

    private class SinaLoginListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle bundle) {
            // The token parsed from the bundle is checked first. An invalid session shows the
            // bundle's "code" value, or an empty string, instead of binding.
            Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
            if (token.isSessionValid()) {
                OpenAuthLoginReq req = new OpenAuthLoginReq();
                req.setType(3);
                // The Weibo uid goes in the openId field and the token string in the access token
                // field, under type 3.
                req.setOpenId(token.getUid());
                req.setAccessToken(token.getToken());
                new HttpRequestTask<Object>(SettingActivity.this) {
                    @Override
                    protected void onSuccess(Object data) {
                        Toast.makeText(getApplicationContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                        sinaView.setSelected(true);
                    }
                }.execute("/user/bindOpenAuth", req);
            } else {
                Toast.makeText(SettingActivity.this, "绑定异常，错误码[" + bundle.getString("code", "") + "]", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onWeiboException(WeiboException e) {
            // Every SDK exception gets the same generic toast; its details are not shown.
            Toast.makeText(SettingActivity.this, "绑定异常", Toast.LENGTH_SHORT).show();
        }
    }
}
