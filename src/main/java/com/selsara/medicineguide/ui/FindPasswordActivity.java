/*
 * Resets a forgotten password in two steps: the phone number is checked and sent to
 * "/assistant/sendIdentifyingCode", then the number, the received code and a new password go to
 * "/user/resetPassword", and the screen closes on success. A 30-second resend lock is kept in the
 * static lastSendTime, which is set only when a send succeeds. run() reposts itself every second
 * to show the remaining seconds on the send button. Because the timestamp is static, reopening the
 * screen in the same process resumes the lock. The three social buttons instead end the screen
 * with RESULT_OK and the clicked view id.
 */
package com.selsara.medicineguide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.FindPasswordReq;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.utils.StringUtils;

import java.util.regex.Pattern;

public class FindPasswordActivity extends AppCompatActivity implements View.OnClickListener, Runnable {

    /**
     * Milliseconds of the last successful code send. It starts at 0, so the elapsed time is huge
     * and a fresh process never opens in the locked state.
     */
    private static long lastSendTime;

    private EditText mobileView;
    private EditText codeView;
    private EditText passwordView;
    private TextView sendCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mobileView = findViewById(R.id.mobile);
        codeView = findViewById(R.id.code);
        passwordView = findViewById(R.id.password);

        sendCodeView = findViewById(R.id.send_code);
        sendCodeView.setOnClickListener(this);

        findViewById(R.id.find_password).setOnClickListener(this);
        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.sina).setOnClickListener(this);

        // Resume the countdown if a code was sent less than 30 seconds ago
        if ((System.currentTimeMillis() - lastSendTime) / 1000 < 30) {
            sendCodeView.setEnabled(false);
            sendCodeView.post(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.send_code) {
            sendCode();
        } else if (view.getId() == R.id.find_password) {
            findPassword();
        } else if (view.getId() == R.id.wechat || view.getId() == R.id.qq || view.getId() == R.id.sina) {
            // The extra "id" carries the clicked button's view id back to the activity that
            // started this one for a result.
            Intent intent = new Intent();
            intent.putExtra("id", view.getId());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown stops with the screen; a new one resumes it from the send time.
        sendCodeView.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void run() {
        // Integer division floors the elapsed seconds: a code sent 12.9 s ago gives 12, so the
        // button shows 18. At 30 s or more the value is 0 or negative, and the button is restored.
        long second = 30 - (System.currentTimeMillis() - lastSendTime) / 1000;
        if (second > 0) {
            sendCodeView.setText(String.valueOf(second));
            // Reposting on the button's queue keeps the countdown on the UI thread, and onDestroy
            // can remove it by this same Runnable.
            sendCodeView.postDelayed(this, 1000);
        } else {
            sendCodeView.setText("发送验证码");
            sendCodeView.setEnabled(true);
        }
    }

    private void sendCode() {
        String mobile = mobileView.getText().toString();

        // Accepts exactly 11 digits that start with 1, followed by 3 to 9.
        if (!Pattern.compile("^1[3-9][0-9]{9}$").matcher(mobile).matches()) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        new HttpRequestTask<Object>(this) {
            @Override
            protected void onSuccess(Object info) {
                Toast.makeText(getApplicationContext(), "验证码已发送成功", Toast.LENGTH_LONG).show();

                // Set only on success, so a failed request leaves the button usable at once.
                lastSendTime = System.currentTimeMillis();
                sendCodeView.setEnabled(false);
                // post runs run() right away, showing 30 before the first one-second tick.
                sendCodeView.post(FindPasswordActivity.this);
            }
        }.execute("/assistant/sendIdentifyingCode", mobile);
    }

    private void findPassword() {
        FindPasswordReq req = new FindPasswordReq();

        req.setMobile(mobileView.getText().toString());
        // Same pattern as in sendCode, so a number accepted for sending is also accepted here.
        if (!Pattern.compile("^1[3-9][0-9]{9}$").matcher(req.getMobile()).matches()) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        req.setIdentifyingCode(codeView.getText().toString());
        if (!StringUtils.isValid(req.getIdentifyingCode())) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        req.setPassword(passwordView.getText().toString());
        // Only length is checked: "12345" is rejected, and any six characters pass.
        if (req.getPassword().length() < 6) {
            Toast.makeText(this, "密码长度至少需要6位", Toast.LENGTH_SHORT).show();
            return;
        }

        new HttpRequestTask<Object>(this) {
            @Override
            protected void onSuccess(Object info) {
                Toast.makeText(getApplicationContext(), "密码重置成功", Toast.LENGTH_SHORT).show();
                // Finishes without setting a result, unlike the social buttons.
                finish();
            }
        }.execute("/user/resetPassword", req);
    }

}
