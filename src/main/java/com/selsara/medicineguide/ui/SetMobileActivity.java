/*
 * Binds a phone number to the account, or replaces the bound one, with each step verified by an
 * SMS code. In change mode the first submit stores the code sent to the old number, clears the
 * fields and switches to add mode. The second submit posts the new number and both codes together.
 * A static last-send time drives a 30-second resend countdown through run(), posted on the send
 * view, so the cooldown survives leaving and reopening the screen.
 */
package com.selsara.medicineguide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.SetMobileReq;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 添加/修改手机号 设置界面 <br>
 */
public class SetMobileActivity extends AppCompatActivity implements View.OnClickListener, Runnable {
    private EditText mobileView;
    private EditText codeView;
    private TextView sendCodeView;
    private Button submitButton;

    private SetMobileReq setMobileReq;
    private String mobile;
    /**
     * Static, so every instance of this screen shares one cooldown; while it is 0 the computed
     * delta is huge and the countdown counts as expired.
     */
    private static long lastSendTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_mobile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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

        mobileView = (EditText) findViewById(R.id.mobile);
        codeView = (EditText) findViewById(R.id.code);
        sendCodeView = (TextView) findViewById(R.id.send_code);
        sendCodeView.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        //避免来回切换activity时重新获取验证码
        long delta = System.currentTimeMillis() - lastSendTime;
        // Example: a code sent 12 s ago gives 12 < 30, so the send view stays disabled and run()
        // shows 18 straight away.
        if (delta / 1000 < 30) {
            sendCodeView.setEnabled(false);
            sendCodeView.post(this);
        }

        setMobileReq = new SetMobileReq();
        mobile = getIntent().getStringExtra("mobile");
        // Hiding the tip makes onClick route submit straight to submit(), because the tip's
        // visibility is the only mode flag.
        if (mobile == null) {//为null，该界面用于添加手机号码
            submitButton.setText("提交绑定");
            findViewById(R.id.tip).setVisibility(View.GONE);
        } else {//非null,该界面用于修改手机号码
            mobileView.setText(mobile);
            mobileView.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_code) {
            sendCode();
        } else if (v.getId() == R.id.submit) {
            // The tip is visible only in change mode before the old number's code has been
            // accepted.
            if (findViewById(R.id.tip).isShown()) {//修改手机号
                if (!StringUtils.isValid(codeView.getText().toString())) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The code is kept on the request and sent along with the new number in submit().
                setMobileReq.setOriginalMobileIdentifyingCode(codeView.getText().toString());
                mobileView.setEnabled(true);
                mobileView.requestFocus();
                mobileView.setText(null);
                codeView.setText(null);
                submitButton.setText("提交绑定");
                // Resetting the send time lets the new number get a code at once; the pending
                // countdown tick then finds the time expired and re-enables the send view.
                lastSendTime = 0;
                findViewById(R.id.tip).setVisibility(View.GONE);
            } else {//添加新号码
                submit();
            }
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
        long delta = System.currentTimeMillis() - lastSendTime;
        // Integer division truncates, so 4500 ms elapsed gives 30 - 4 = 26.
        long seconds = 30 - delta / 1000;
        if (seconds > 0) {
            sendCodeView.setText(String.valueOf(seconds));
            // The runnable reposts itself each second until the cooldown ends; onDestroy removes
            // the pending post.
            sendCodeView.postDelayed(this, 1000);
        } else {
            sendCodeView.setText("发送验证码");
            sendCodeView.setEnabled(true);
        }
    }

    private void sendCode() {
        String inputMobile = mobileView.getText().toString();
        // Exactly 11 digits: 1, then 3 to 9, then nine digits.
        Pattern pattern = Pattern.compile("^1[3-9][0-9]{9}$");
        Matcher matcher = pattern.matcher(inputMobile);
        if (!matcher.matches()) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        new HttpRequestTask<Object>(this) {
            @Override
            protected void onSuccess(Object result) {
                Toast.makeText(getApplicationContext(), "验证码已发送成功", Toast.LENGTH_LONG).show();
                // The cooldown starts only after the server confirms the send, so a failed request
                // leaves the button usable.
                lastSendTime = System.currentTimeMillis();
                sendCodeView.setEnabled(false);
                sendCodeView.post(SetMobileActivity.this);
            }
        }.execute("/assistant/sendIdentifyingCode", inputMobile);
    }

    private void submit() {
        setMobileReq.setMobile(mobileView.getText().toString());

        Pattern pattern = Pattern.compile("^1[3-9][0-9]{9}$");
        Matcher matcher = pattern.matcher(setMobileReq.getMobile());
        if (!matcher.matches()) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        // In change mode mobile holds the current number, so re-entering it is rejected before any
        // request is made.
        if (mobile != null && mobile.equals(setMobileReq.getMobile())) {
            Toast.makeText(this, "您已绑定此手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        setMobileReq.setIdentifyingCode(codeView.getText().toString());
        if (!StringUtils.isValid(setMobileReq.getIdentifyingCode())) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        new HttpRequestTask<Object>(this) {
            @Override
            protected void onSuccess(Object result) {
                Toast.makeText(getApplicationContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                Intent transferIntent = new Intent();
                // The caller receives the new number under the same "mobile" key this screen reads
                // on start.
                transferIntent.putExtra("mobile", setMobileReq.getMobile());
                setResult(RESULT_OK, transferIntent);
                finish();
            }
        }.execute("/user/updateMobile", setMobileReq);
    }
}
