/*
 * Drives registration, both password-reset screens and mobile binding end to end against the mock
 * server held by AppTest. Each flow runs through code: it types a mobile, taps the send button,
 * waits for the sent toast and then types the code the server issued for that mobile. Each outcome
 * is checked twice. On screen the test looks at toasts, finishing state and result intents. On the
 * server it reads /users/self, or logs in with the new password.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 (register), 12 (password reset, both screens) and 16 (mobile binding). */
public class AccountTest extends AppTest {
    private void code(Activity a, int send, int code, String mobile, String toast) {
        type(a, R.id.mobile, mobile);
        // Clearing toasts before the click means waitForToast cannot be satisfied by a toast left
        // over from an earlier step. The code is read from the server only after the sent toast
        // has appeared.
        ShadowToast.reset();
        click(a, send);
        waitForToast(toast);
        type(a, code, server.verificationCode(mobile));
    }

    /**
     * Returns the raw JSON of the user for the token, so callers can match exact substrings such
     * as the nickname and mobile pair.
     */
    private String self(String token) {
        return server.call("GET", "/users/self", token, null);
    }

    @Test
    public void register() {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.register);
        // The register screen is started from the intent that login fired, so its result can later
        // be handed back through that same intent.
        Intent started = nextStarted(a);
        RegisterActivity r = start(RegisterActivity.class, started);
        code(r, R.id.send_verification_code, R.id.verification_code, "13900139000", "验证码发送成功");
        TextView send = r.findViewById(R.id.send_verification_code);
        assertFalse(send.isEnabled());
        // Right after sending, the button is disabled and shows the countdown's starting value,
        // 30.
        assertEquals("30", send.getText().toString());
        type(r, R.id.nickname, "李四");
        type(r, R.id.password, "abcdef");
        r.findViewById(R.id.agreement_checkbox).performClick();
        click(r, R.id.register);
        waitForToast("注册成功");
        assertTrue(r.isFinishing());
        // Robolectric does not deliver activity results by itself, so the register screen's result
        // intent is passed to login by hand. Login then finishes, and the stored token belongs to
        // the new account.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(r).getResultIntent());
        waitFor(a::isFinishing);
        assertTrue(self(token()).contains("\"nickname\":\"李四\",\"mobile\":\"13900139000\""));
    }

    /**
     * Shared by both reset screens, which differ only in view ids and toast texts. Success means
     * the screen finished and the server now accepts 654321 for 13800138000.
     */
    private void reset(Activity a, int send, int code, int submit, String sent, String done) {
        code(a, send, code, "13800138000", sent);
        type(a, R.id.password, "654321");
        click(a, submit);
        waitForToast(done);
        assertTrue(a.isFinishing());
        assertTrue(server.call("POST", "/login", null,
                "{\"type\":\"MOBILE\",\"account\":\"13800138000\",\"password\":\"654321\"}").contains("accessToken"));
    }

    @Test
    public void resetPassword() {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.find_password);
        // This reset screen is reached through login's find-password button, while findPassword
        // starts its screen directly.
        reset(start(ResetPasswordActivity.class, nextStarted(a)), R.id.send_verification_code,
                R.id.verification_code, R.id.reset_password, "验证码发送成功", "重置成功，请用新密码登录");
    }

    @Test
    public void findPassword() {
        reset(start(FindPasswordActivity.class), R.id.send_code, R.id.code, R.id.find_password, "验证码已发送成功", "密码重置成功");
    }

    private void bind(SetMobileActivity s, String token) {
        assertFalse(s.findViewById(R.id.tip).isShown());
        assertEquals("提交绑定", text(s.getWindow().getDecorView(), R.id.submit));
        code(s, R.id.send_code, R.id.code, "13900139000", "验证码已发送成功");
        click(s, R.id.submit);
        waitForToast("绑定成功");
        assertEquals("13900139000", shadowOf(s).getResultIntent().getStringExtra("mobile"));
        assertTrue(self(token).contains("\"mobile\":\"13900139000\""));
    }

    @Test
    public void addMobile() {
        // An OAUTH login yields a token for an account with no mobile. The regex keeps only the
        // quoted value that begins with token-.
        String t = server.call("POST", "/login", null, "{\"type\":\"OAUTH\",\"platform\":\"QQ\",\"account\":\"new\",\"password\":\"x\"}")
                .replaceAll(".*\"(token-[^\"]+)\".*", "$1");
        // commit writes synchronously, so the token is in the config preferences before the screen
        // starts.
        context().getSharedPreferences("config", 0).edit().putString("token", t).commit();
        bind(start(SetMobileActivity.class), t);
    }

    @Test
    public void changeMobile() {
        signIn();
        // Passing the current mobile starts the change flow: the field is locked to that number
        // and the tip is shown.
        SetMobileActivity s = start(SetMobileActivity.class,
                new Intent(context(), SetMobileActivity.class).putExtra("mobile", "13800138000"));
        View mobile = s.findViewById(R.id.mobile);
        assertFalse(mobile.isEnabled());
        assertTrue(s.findViewById(R.id.tip).isShown());
        code(s, R.id.send_code, R.id.code, "13800138000", "验证码已发送成功");
        // Submitting the old number's code unlocks and clears the field, so the rest runs as a
        // fresh binding through bind.
        click(s, R.id.submit);
        assertTrue(mobile.isEnabled());
        assertEquals("", text(mobile, R.id.mobile));
        bind(s, TOKEN);
    }
}
