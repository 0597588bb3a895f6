/*
 * Registers a user from a mobile number and/or nickname, plus a verification code, a password and
 * agreement consent. Each field is checked locally before a POST to /users; on success the values
 * sent go back to the caller as the activity result and the screen closes. The send-code button
 * posts the mobile number to /verifications, then disables itself and counts down 30 seconds: this
 * activity is posted as a Runnable on the button, and run() reschedules itself each second. The
 * send time is static, so a reopened screen resumes the countdown. The three third-party buttons
 * return the tapped view's id instead of registering.
 */
package com.selsara.medicineguide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.util.HttpClient;
import com.selsara.medicineguide.vo.User;

import java.util.regex.Pattern;

public class RegisterActivity extends ToolbarActivity implements View.OnClickListener, Runnable {

    private EditText mobileView;
    private EditText verificationCodeView;
    private EditText nicknameView;
    private EditText passwordView;
    private TextView sendVerificationCodeView;
    private CheckBox agreementCheckbox;

    /**
     * Static, so it outlives the activity and is shared by every instance. It stays zero until the
     * first successful send, so the elapsed-time check fails at once and the button starts
     * enabled.
     */
    private static long lastVerificationCodeSendTime;
    /**
     * A 1, then a digit from 3 to 9, then nine more digits: eleven digits in all. matches() needs
     * the whole string, so surrounding spaces or a prefix fail.
     */
    private Pattern mobileNumberPattern;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initToolbar();

        mobileView = (EditText) findViewById(R.id.mobile);
        verificationCodeView = (EditText) findViewById(R.id.verification_code);
        nicknameView = (EditText) findViewById(R.id.nickname);
        passwordView = (EditText) findViewById(R.id.password);
        sendVerificationCodeView = (TextView) findViewById(R.id.send_verification_code);
        agreementCheckbox = (CheckBox) findViewById(R.id.agreement_checkbox);

        sendVerificationCodeView.setOnClickListener(this);
        findViewById(R.id.agreement).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.weibo).setOnClickListener(this);

        // Integer division truncates. A send 29.9 s ago gives 29, so the countdown resumes; one
        // 30.0 s ago gives 30, so the button stays enabled.
        if ((System.currentTimeMillis()-lastVerificationCodeSendTime)/1000 < 30) {
            sendVerificationCodeView.setEnabled(false);
            // post() runs run() on the UI thread soon after, so the remaining seconds show without
            // waiting a full second.
            sendVerificationCodeView.post(this);
        }

        mobileNumberPattern = Pattern.compile("1[3-9][0-9]{9}");
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.send_verification_code) {
            sendVerificationCode();
        } else if (v.getId() == R.id.register) {
            register();
        } else if (v.getId() == R.id.agreement) {
            WebActivity.open(this, "/agreement");
        } else if (v.getId() == R.id.qq || v.getId() == R.id.wechat || v.getId() == R.id.weibo) {
            // The caller receives the id of the tapped view under "open-auth-login-id" and must
            // tell the three buttons apart itself.
            Intent data = new Intent();
            data.putExtra("open-auth-login-id", v.getId());
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override protected void onDestroy() {
        // The countdown stops with the screen; a new one resumes it from the send time.
        sendVerificationCodeView.removeCallbacks(this);
        super.onDestroy();
    }

    @Override public void run() {
        // Whole seconds left. For example, sent 12.4 s ago gives 30 - 12 = 18.
        long remain = 30-(System.currentTimeMillis()-lastVerificationCodeSendTime)/1000;
        if (remain > 0) {
            sendVerificationCodeView.setText(String.valueOf(remain));
            // Reschedules itself until remain reaches zero, then restores the label and re-enables
            // the button.
            sendVerificationCodeView.postDelayed(this, 1000);
        } else {
            sendVerificationCodeView.setText("发送验证码");
            sendVerificationCodeView.setEnabled(true);
        }
    }

    private void sendVerificationCode() {
        String mobile = mobileView.getText().toString();
        if (!mobileNumberPattern.matcher(mobile).matches()) {
            toast("请输入有效的手机号码");
            return;
        }

        User user = new User();
        user.setMobile(mobile);

        // The timestamp and countdown are set only in onSuccess. Since the button is not disabled
        // before the request, a failed send leaves it usable for a retry.
        HttpClient.post("/verifications", user, new HttpClient.Callback<Void>(this) {
            @Override public void onSuccess() {
                lastVerificationCodeSendTime = System.currentTimeMillis();
                sendVerificationCodeView.setEnabled(false);
                sendVerificationCodeView.post(RegisterActivity.this);
                toast("验证码发送成功");
            }
        });
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and returns, so only one
     * message appears per tap. Either a mobile number or a nickname is enough.
     */
    private void register() {
        final User user = new User();

        // The mobile number is not trimmed, unlike the nickname, so stray spaces make it fail the
        // pattern.
        String mobile = mobileView.getText().toString();
        String nickname = nicknameView.getText().toString().trim();
        if (mobile.isEmpty() && nickname.isEmpty()) {
            toast("请输入手机号码或者昵称");
            return;
        }
        if (!mobile.isEmpty()) {
            if (!mobileNumberPattern.matcher(mobile).matches()) {
                toast("请输入有效的手机号码");
                return;
            }
            user.setMobile(mobile);
        }
        if (!nickname.isEmpty()) {
            // The length is counted after trimming, so " a " fails as a single character.
            if (nickname.length() < 2) {
                toast("昵称至少需要2个字符");
                return;
            }
            user.setNickname(nickname);
        }

        String verificationCode = verificationCodeView.getText().toString();
        // A code is required only when a mobile number is given; a nickname-only registration
        // sends an empty code.
        if (!mobile.isEmpty() && verificationCode.isEmpty()) {
            toast("请输入验证码");
            return;
        }
        user.setVerificationCode(verificationCode);

        String password = passwordView.getText().toString();
        // The password is not trimmed, so spaces count toward the six characters.
        if (password.length() < 6) {
            toast("密码长度不能少于6位");
            return;
        }
        user.setPassword(password);

        if (!agreementCheckbox.isChecked()) {
            toast("请阅读并同意免责声明");
            return;
        }

        // user is final so the callback can read it. The result extras carry exactly the mobile,
        // nickname and password that were sent.
        HttpClient.post("/users", user, new HttpClient.Callback<Void>(this) {
            @Override public void onSuccess() {
                toast("注册成功");
                Intent data = new Intent();
                data.putExtra("mobile", user.getMobile());
                data.putExtra("nickname", user.getNickname());
                data.putExtra("password", user.getPassword());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
