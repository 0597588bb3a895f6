/*
 * Login screen offering account login by mobile number or nickname with a password, and
 * third-party login through the QQ, Wechat and Weibo helpers. Every path ends in login, which
 * posts a LoginReq and on success stores the returned token through setAccessToken and closes the
 * screen; the stored token then notifies registered screens. The third-party helpers report back
 * through onAuthorizationSuccess and onAuthorizationFailure, and their activity results are routed
 * in onActivityResult. Registration runs as a child screen whose result can log in directly.
 */
package com.selsara.medicineguide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.tencent.tauth.Tencent;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.util.HttpClient;
import com.selsara.medicineguide.util.OpenAuthorizationListener;
import com.selsara.medicineguide.util.QQ;
import com.selsara.medicineguide.util.Wechat;
import com.selsara.medicineguide.util.Weibo;
import com.selsara.medicineguide.vo.LoginReq;
import com.selsara.medicineguide.vo.LoginRsp;
import com.selsara.medicineguide.vo.OpenAuthorization;

import java.util.regex.Pattern;

public class LoginActivity extends ToolbarActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, OpenAuthorizationListener {

    /**
     * Request code for the registration screen; only its OK results carrying data trigger a direct
     * login.
     */
    private static final int REQUEST_REGISTER = 1;

    private RadioGroup loginTypeGroup;
    private EditText mobileView;
    private EditText nicknameView;
    private EditText passwordView;

    /**
     * Compiled once in onCreate; matches() tests the whole string, so it accepts exactly 11 digits
     * starting with 1 and a second digit from 3 to 9, rejecting a second digit of 2 or a 12-digit
     * number.
     */
    private Pattern mobileNumberPattern;

    private QQ qq;
    private Wechat wechat;
    private Weibo weibo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initToolbar();

        loginTypeGroup = findViewById(R.id.type);
        mobileView = findViewById(R.id.mobile);
        nicknameView = findViewById(R.id.nickname);
        passwordView = findViewById(R.id.password);

        loginTypeGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.find_password).setOnClickListener(this);

        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.weibo).setOnClickListener(this);

        mobileNumberPattern = Pattern.compile("1[3-9][0-9]{9}");

        qq = new QQ(getApplicationContext(), this);

        wechat = new Wechat(this, this);
        // The Wechat helper is also a receiver, registered here and unregistered in onDestroy; the
        // two calls must stay paired, since unregistering a receiver that was never registered
        // throws.
        registerReceiver(wechat, wechat.getIntentFilter());

        weibo = new Weibo(this, this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Only the field for the chosen account type is shown and focused; the password field is
        // shared by both types.
        if (checkedId == R.id.type_mobile) {
            nicknameView.setVisibility(View.GONE);
            mobileView.setVisibility(View.VISIBLE);
            mobileView.requestFocus();
        } else {
            mobileView.setVisibility(View.GONE);
            nicknameView.setVisibility(View.VISIBLE);
            nicknameView.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_password:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;

            case R.id.login:
                internalLogin();
                break;

            case R.id.qq:
                qq.login(this);
                break;

            case R.id.register:
                // Started for a result so a successful registration can log in directly without
                // retyping, see onActivityResult.
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
                break;

            case R.id.wechat:
                // Wechat login needs its client app; without it only a message is shown.
                if (wechat.isAppInstalled()) {
                    wechat.login();
                } else {
                    toast("请安装微信客户端");
                }
                break;

            case R.id.weibo:
                weibo.login();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data != null) {
            // 注册页面返回后，根据返回 Intent 中携带的信息直接登录
            int openAuthLoginId = data.getIntExtra("open-auth-login-id", 0);
            // A positive id names one of the third-party buttons; calling onClick with that view
            // repeats the same login as tapping it.
            if (openAuthLoginId > 0) {
                // 返回了开放授权登录按钮的 id，重新触发该方式的登录
                onClick(findViewById(openAuthLoginId));
            } else {
                // 根据注册时使用的账号类型（手机号码或昵称）和密码执行登录操作
                String mobile = data.getStringExtra("mobile");
                String nickname = data.getStringExtra("nickname");
                String password = data.getStringExtra("password");
                // Mobile wins when both extras are present; with neither, nothing happens and the
                // screen stays open.
                if (mobile != null) {
                    login(LoginReq.Type.MOBILE, null, mobile, password);
                } else if (nickname != null) {
                    login(LoginReq.Type.NICKNAME, null, nickname, password);
                }
            }
        } else if (requestCode == 11101) {
            // QQ 登录的请求码
            Tencent.onActivityResultData(requestCode, resultCode, data, qq);
        } else {
            // Every other result, including registration results that are not OK or carry no data,
            // is handed to the Weibo helper.
            weibo.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wechat);
    }

    @Override
    public void onAuthorizationSuccess(final OpenAuthorization.Platform platform, final String openId, final String accessToken) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so these
        // callbacks work from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 用开放授权平台返回的 openId 和 accessToken 调用登录接口
                login(LoginReq.Type.OAUTH, platform, openId, accessToken);
            }
        });
    }

    @Override
    public void onAuthorizationFailure(OpenAuthorization.Platform platform, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 显示授权失败信息
                LoginActivity.this.toast(error);
            }
        });
    }

    /**
     * 使用手机号码或昵称和密码登录
     */
    private void internalLogin() {
        // Validation stops at the first problem and shows one toast; the account is trimmed but
        // the password is sent exactly as typed.
        if (loginTypeGroup.getCheckedRadioButtonId() == R.id.type_mobile) {
            String mobile = mobileView.getText().toString().trim();
            String password = passwordView.getText().toString();
            if (!mobileNumberPattern.matcher(mobile).matches()) {
                toast("请输入有效的手机号码");
            } else if (password.isEmpty()) {
                toast("请输入密码");
            } else {
                // 调用登录接口，传入参数：登录账号类型（手机号码），登录账号和密码
                login(LoginReq.Type.MOBILE, null, mobile, password);
            }
        } else {
            String nickname = nicknameView.getText().toString().trim();
            String password = passwordView.getText().toString();
            if (nickname.isEmpty()) {
                toast("请输入昵称");
            } else if (password.isEmpty()) {
                toast("请输入密码");
            } else {
                // 调用登录接口，传入参数：登录账号类型（昵称），登录账号和密码
                login(LoginReq.Type.NICKNAME, null, nickname, password);
            }
        }
    }

    /**
     * 与应用登录相关（第一方、开放授权平台）
     */
    private void login(final LoginReq.Type type, final OpenAuthorization.Platform platform,
                       final String account, final String password) {
        // For third-party logins account carries the platform's openId and password its access
        // token; platform is null for account logins.
        LoginReq req = new LoginReq();
        req.setType(type);
        req.setPlatform(platform);
        req.setAccount(account);
        req.setPassword(password);

        // 调用 HttpClient 类的 post 方法提交登录信息
        HttpClient.post("/login", req, new HttpClient.Callback<LoginRsp>(this) {
            @Override
            public void onSuccess(LoginRsp loginRsp) {
                // 登录成功，保存 access-token
                setAccessToken(loginRsp.getAccessToken());
                // The token is already in memory, so a screen that opened this one through
                // onUnAuthorized finds it in onActivityResult and skips onCancelLogin; no result
                // code is set.
                finish();
            }
        });
    }
}
