/*
 * Drives the sign-in screen through each way in against the mock server that AppTest supplies:
 * nickname and password, QQ, Weibo, WeChat, and the platform chosen on the register screen. Each
 * test starts a LoginActivity, feeds it the typed input or the platform's result Intent, and then
 * calls signedIn. That helper waits for the screen to finish, then reads the user and its bindings
 * with whatever token was stored. The last test keeps a MainActivity alive to check that the name
 * it shows changes once the token is saved.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 10: sign-in by password, QQ, WeChat, Weibo; the token where older screens read it. */
public class LoginTest extends AppTest {
    /**
     * Joins the user record and its open authorizations into one string, so a single contains
     * check can match either a nickname or a platform binding; both calls use whatever token()
     * holds at the moment.
     */
    private String self() {
        return server.call("GET", "/users/self", token(), null) + server.call("GET", "/open-authorizations", token(), null);
    }

    /**
     * The assertion message is a fresh self() call, so a failure prints what the server returned.
     */
    private void signedIn(Activity a, String who) {
        waitFor(a::isFinishing);
        assertTrue(self(), self().contains(who));
    }

    @Test
    public void nickname() {
        LoginActivity a = start(LoginActivity.class);
        a.findViewById(R.id.type_nickname).performClick();
        // The spaces around the name are expected to be trimmed, since the match below looks for
        // the bare two characters.
        type(a, R.id.nickname, " 张三 ");
        type(a, R.id.password, "123456");
        click(a, R.id.login);
        signedIn(a, "\"nickname\":\"张三\"");
    }

    @Test
    public void qq() {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.qq);
        Intent qq = nextStarted(a);
        // QQ's answer comes back as a JSON string in the response extra, with ret 0 and an openid
        // that the server maps to the first user.
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        shadowOf(a).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("response",
                "{\"ret\":0,\"openid\":\"qq-openid-zhangsan\",\"access_token\":\"t1\"}"));
        signedIn(a, "\"nickname\":\"张三\"");
    }

    @Test
    public void weibo() {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.weibo);
        shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK,
                new Intent().putExtra("uid", "wb1").putExtra("access_token", "t1").putExtra("expires_in", "3600"));
        signedIn(a, "\"platform\":\"WEIBO\",\"openId\":\"wb1\"");
    }

    @Test
    public void wechat() {
        LoginActivity a = start(LoginActivity.class);
        // Builds WeChat's auth response as the opensdk packs it: the SendAuth.Resp fields go into
        // a Bundle, and transaction LOGIN marks it as a sign-in answer.
        Bundle b = new Bundle();
        SendAuth.Resp r = new SendAuth.Resp();
        r.code = "c1";
        r.transaction = "LOGIN";
        r.toBundle(b);
        WXEntryActivity e = Robolectric.buildActivity(WXEntryActivity.class, new Intent(context(), WXEntryActivity.class)
                .putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", "x").putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("x", 1, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", 1)).setup().get();
        // WXEntryActivity closes once it has passed the code on; the login screen still open
        // underneath then finishes, and the code c1 becomes the WECHAT openId.
        assertTrue(e.isFinishing());
        signedIn(a, "\"platform\":\"WECHAT\",\"openId\":\"c1\"");
    }

    @Test
    public void registerAnswersWithAPlatform() {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.register);
        // The platform chosen on the register screen reaches the login screen only as a result
        // Intent, delivered here by hand; the login screen must then start Weibo's authorize
        // action itself.
        RegisterActivity r = start(RegisterActivity.class, nextStarted(a));
        click(r, R.id.weibo);
        shadowOf(a).receiveResult(new Intent(a, RegisterActivity.class), Activity.RESULT_OK, shadowOf(r).getResultIntent());
        assertEquals("com.sina.weibo.action.AUTHORIZE", nextStarted(a).getAction());
    }

    @Test
    public void tokenReachesOlderScreens() {
        MainActivity m = start(MainActivity.class);
        // A one-element array lets the lambda store the view it finds; the wait passes only once
        // the layout exists and shows the signed-out label.
        TextView[] name = new TextView[1];
        waitFor(() -> (name[0] = m.findViewById(R.id.user_name)) != null && "注册 / 登录".equals(name[0].getText().toString()));
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.mobile, "13800138000");
        type(a, R.id.password, "123456");
        click(a, R.id.login);
        waitFor(() -> "张三".equals(name[0].getText().toString()));
    }
}
