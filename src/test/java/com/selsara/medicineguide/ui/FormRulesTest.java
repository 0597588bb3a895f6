/*
 * Runs each account screen through rows of inputs, each row ending in one expected validation or
 * server toast, and checks the send-code countdown on all four screens. row starts a fresh screen
 * per case, with an optional mobile extra. It resolves each step's view name to an id by
 * reflection on R.id, so a misspelt name fails with NoSuchFieldException. Within a row the step
 * order matters: the expected toast comes from the last click, and only once every earlier check
 * has passed.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The checks' toasts of the account screens, and the 30-second code countdowns. */
public class FormRulesTest extends AppTest {
    /** Starts the screen, then per step types "field=text" or clicks "view"; the last click must toast. */
    private void row(Class<? extends Activity> c, String mobile, String toast, String... steps) throws Exception {
        // Reset before starting, so a toast from an earlier row cannot satisfy this row's wait.
        ShadowToast.reset();
        Activity a = start(c, new Intent(context(), c).putExtra("mobile", mobile));
        for (String s : steps) {
            // A limit of 2 keeps any further = inside the typed text. A step with no = is treated
            // as a click.
            String[] kv = s.split("=", 2);
            // getInt(null) reads the static id field, because R.id fields are static.
            int id = R.id.class.getField(kv[0]).getInt(null);
            if (kv.length > 1) {
                type(a, id, kv[1]);
            } else {
                a.findViewById(id).performClick();
            }
        }
        waitForToast(toast);
    }

    @Test
    public void login() throws Exception {
        Class<LoginActivity> c = LoginActivity.class;
        // 12800138000 has 11 digits and is still refused, so the check looks beyond the length.
        row(c, null, "请输入有效的手机号码", "mobile=12800138000", "password=123456", "login");
        // The padded mobile passes, so it is trimmed before checking, and the missing password is
        // what toasts.
        row(c, null, "请输入密码", "mobile= 13800138000 ", "login");
        // type_nickname switches login to nickname mode, where a blank nickname is refused.
        row(c, null, "请输入昵称", "type_nickname", "nickname= ", "password=123456", "login");
        row(c, null, "请输入密码", "type_nickname", "nickname=张三", "login");
        row(c, null, "账号或密码错误", "mobile=13800138000", "password=654321", "login");
        row(c, null, "请安装微信客户端", "wechat");
    }

    @Test
    public void register() throws Exception {
        Class<RegisterActivity> c = RegisterActivity.class;
        row(c, null, "请输入有效的手机号码", "mobile=1380013800", "send_verification_code");
        // A blank nickname with no mobile gives the either-or toast, so register accepts either
        // one.
        row(c, null, "请输入手机号码或者昵称", "nickname= ", "password=123456", "register");
        row(c, null, "请输入有效的手机号码", "mobile=1380013800", "register");
        // " a " trims to one character, below the two-character minimum.
        row(c, null, "昵称至少需要2个字符", "nickname= a ", "password=123456", "register");
        row(c, null, "请输入验证码", "mobile=13900139000", "password=123456", "register");
        // With a nickname instead of a mobile, no code is asked for, so the five-character
        // password is what toasts.
        row(c, null, "密码长度不能少于6位", "nickname=李四", "password=12345", "register");
        row(c, null, "请阅读并同意免责声明", "nickname=李四", "password=123456", "register");
        // Every local check passes, so the request reaches the server, which refuses the nickname
        // 张三 as taken.
        row(c, null, "该昵称已被使用", "nickname=张三", "password=123456", "agreement_checkbox", "register");
    }

    @Test
    public void resetPassword() throws Exception {
        Class<ResetPasswordActivity> c = ResetPasswordActivity.class;
        row(c, null, "请输入有效的手机号码", "mobile=1380013800", "send_verification_code");
        row(c, null, "请输入有效的手机号码", "mobile=1380013800", "reset_password");
        row(c, null, "请输入验证码", "mobile=13800138000", "password=123456", "reset_password");
        // Code 1 passes the local check, so the short password toasts here. With six characters,
        // the next row gets past it, and code 1 is refused as wrong.
        row(c, null, "密码长度不能少于6位", "mobile=13800138000", "verification_code=1", "password=12345", "reset_password");
        row(c, null, "验证码错误", "mobile=13800138000", "verification_code=1", "password=123456", "reset_password");
    }

    @Test
    public void findPassword() throws Exception {
        Class<FindPasswordActivity> c = FindPasswordActivity.class;
        // This screen words the mobile error differently from the reset screen.
        row(c, null, "请输入正确的手机号码", "mobile=12800138000", "send_code");
        row(c, null, "请输入正确的手机号码", "mobile=12800138000", "find_password");
        row(c, null, "请输入验证码", "mobile=13800138000", "code= ", "password=123456", "find_password");
        row(c, null, "密码长度至少需要6位", "mobile=13800138000", "code=1", "password=12345", "find_password");
        row(c, null, "验证码错误", "mobile=13800138000", "code=1", "password=123456", "find_password");
    }

    @Test
    public void setMobile() throws Exception {
        signIn();
        Class<SetMobileActivity> c = SetMobileActivity.class;
        String old = "13800138000";
        row(c, null, "请输入正确的手机号码", "mobile=12800138000", "send_code");
        row(c, null, "请输入正确的手机号码", "mobile=12800138000", "submit");
        row(c, null, "请输入验证码", "mobile=13900139000", "code= ", "submit");
        // With the old mobile passed in, the field is locked, so only the code is missing.
        row(c, old, "请输入验证码", "submit");
        // The first submit with code 1 only unlocks the field. Typing the old number again is then
        // refused as already bound.
        row(c, old, "您已绑定此手机号码", "code=1", "submit", "mobile=" + old, "submit");
        // Code 1 for the old number is refused only on the final submit, which also carries the
        // new number's code.
        row(c, old, "原手机号码验证码错误", "code=1", "submit", "mobile=13900139000", "code=1", "submit");
    }

    /** Robolectric fakes System.currentTimeMillis only in instrumented classes. */
    @Test
    @Config(instrumentedPackages = "com.selsara.medicineguide.ui")
    public void countdowns() {
        idle(31000); // the fake clock starts near 0, as if a code had been sent then
        for (Class<? extends Activity> c : java.util.List.of(RegisterActivity.class, ResetPasswordActivity.class,
                FindPasswordActivity.class, SetMobileActivity.class)) {
            // Two screens call the send button send_verification_code and the other two call it
            // send_code.
            int id = c == RegisterActivity.class || c == ResetPasswordActivity.class
                    ? R.id.send_verification_code : R.id.send_code;
            Activity a = start(c);
            TextView send = a.findViewById(id);
            assertTrue(send.isEnabled());
            type(a, R.id.mobile, "16600139000"); // 1 and 3 to 9 lead, as at registration
            click(send);
            waitFor(() -> !send.isEnabled());
            assertEquals("30", send.getText().toString());
            idle(10500);
            // Ten one-second ticks fit into 10.5 s, taking the label from 30 down to 20.
            assertEquals("20", send.getText().toString());
            // A second instance started mid-countdown shows the same 20, so the remaining time is
            // not held by the first screen instance.
            TextView again = start(c).findViewById(id);
            idle(0);
            assertFalse(again.isEnabled());
            assertEquals("20", again.getText().toString());
            // At 29.5 s after sending, the button is still counting down.
            idle(19000);
            assertFalse(again.isEnabled());
            idle(2500); // ticks run ~15 ms late each under Robolectric
            assertTrue(again.isEnabled());
            assertEquals("发送验证码", again.getText().toString());
        }
    }

    /**
     * Advances the main looper's fake clock by ms, running the tasks that fall due. idle(0) runs
     * only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
