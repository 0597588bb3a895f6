/*
 * Resets a password from a mobile number, a verification code and a new password, sent with a PUT
 * to /users/self/password; on success a toast is shown and the screen closes. Requesting a code
 * and the 30-second countdown work as in registration: post the number to /verifications, record
 * the send time on success, and tick once a second by posting this activity on the button. The
 * send time is a static field of this class, so reopening this screen resumes its own cooldown.
 */
package com.selsara.medicineguide.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.util.HttpClient;
import com.selsara.medicineguide.vo.User;

import java.util.regex.Pattern;

public class ResetPasswordActivity extends ToolbarActivity implements View.OnClickListener, Runnable {

    /**
     * Static, so it survives the activity being recreated. Zero until the first successful send,
     * which leaves the button enabled on first open.
     */
    private static long lastVerificationCodeSendTime;

    private EditText mobileView;
    private EditText verificationCodeView;
    private EditText passwordView;
    private TextView sendVerificationCodeView;

    private Pattern mobileNumberPattern;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initToolbar();

        mobileView = (EditText) findViewById(R.id.mobile);
        verificationCodeView = (EditText) findViewById(R.id.verification_code);
        passwordView = (EditText) findViewById(R.id.password);
        sendVerificationCodeView = (TextView) findViewById(R.id.send_verification_code);

        findViewById(R.id.reset_password).setOnClickListener(this);
        sendVerificationCodeView.setOnClickListener(this);

        mobileNumberPattern = Pattern.compile("1[3-9][0-9]{9}");

        // Truncating division: a send 29.5 s ago gives 29, so the button is disabled and the
        // countdown restarts.
        if ((System.currentTimeMillis()-lastVerificationCodeSendTime)/1000 < 30) {
            sendVerificationCodeView.setEnabled(false);
            sendVerificationCodeView.post(this);
        }
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.send_verification_code) {
            sendVerificationCode();
        } else if (v.getId() == R.id.reset_password) {
            resetPassword();
        }
    }

    @Override protected void onDestroy() {
        // The countdown stops with the screen; a new one resumes it from the send time.
        sendVerificationCodeView.removeCallbacks(this);
        super.onDestroy();
    }

    @Override public void run() {
        // For example, sent 29.5 s ago gives 30 - 29 = 1. The next tick, about 30.5 s after the
        // send, gives 0 and re-enables the button.
        long remain = 30-(System.currentTimeMillis()-lastVerificationCodeSendTime)/1000;
        if (remain > 0) {
            sendVerificationCodeView.setText(String.valueOf(remain));
            sendVerificationCodeView.postDelayed(this, 1000);
        } else {
            sendVerificationCodeView.setText("发送验证码");
            sendVerificationCodeView.setEnabled(true);
        }
    }

    /**
     * Only a mobile number matching the pattern is sent. The cooldown starts only after the server
     * reports success.
     */
    private void sendVerificationCode() {
        String mobile = mobileView.getText().toString();
        if (!mobileNumberPattern.matcher(mobile).matches()) {
            toast("请输入有效的手机号码");
            return;
        }

        User user = new User();
        user.setMobile(mobile);

        HttpClient.post("/verifications", user, new HttpClient.Callback<Void>(this) {
            @Override public void onSuccess() {
                lastVerificationCodeSendTime = System.currentTimeMillis();
                sendVerificationCodeView.setEnabled(false);
                sendVerificationCodeView.post(ResetPasswordActivity.this);
                toast("验证码发送成功");
            }
        });
    }

    /**
     * Here the mobile number is mandatory and always validated. Checks run in the order mobile,
     * code, password and stop at the first failure, so the request is built only from fully
     * checked input.
     */
    private void resetPassword() {
        String mobile = mobileView.getText().toString();
        if (!mobileNumberPattern.matcher(mobile).matches()) {
            toast("请输入有效的手机号码");
            return;
        }

        String verificationCode = verificationCodeView.getText().toString();
        if (verificationCode.isEmpty()) {
            toast("请输入验证码");
            return;
        }

        String password = passwordView.getText().toString();
        // Same six-character minimum as registration; the password is not trimmed.
        if (password.length() < 6) {
            toast("密码长度不能少于6位");
            return;
        }

        User user = new User();
        user.setMobile(mobile);
        user.setVerificationCode(verificationCode);
        user.setPassword(password);

        HttpClient.put("/users/self/password", user, new HttpClient.Callback<Void>(this) {
            @Override public void onSuccess() {
                toast("重置成功，请用新密码登录");
                // The screen closes only on success, so after a failure the user stays with the
                // fields still filled in.
                finish();
            }
        });
    }
}
