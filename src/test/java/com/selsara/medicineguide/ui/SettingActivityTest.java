/*
 * Walks the older settings screen through one signed-in session, started with the user JSON the
 * personal centre passes. It covers the nickname, a portrait upload and a mobile change through
 * SetMobileActivity. It then rebinds QQ, binds WeChat and Weibo, opens feedback and logs out,
 * checking both the screen and the mock server along the way. Its helpers come from
 * ProfileRulesTest.
 */
package com.selsara.medicineguide.ui;

import static com.selsara.medicineguide.ui.ProfileRulesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTest {
    @Test
    public void settings() throws Exception {
        signIn();
        SettingActivity a = start(SettingActivity.class, setting(server, TOKEN));
        View v = a.getWindow().getDecorView();
        assertEquals("13800138000", text(v, R.id.mobile_target));
        assertTrue(a.findViewById(R.id.qq).isSelected());
        // nickname first: the older API's requests run in turn, so the Qiniu token is there after it
        click(a, R.id.nickname);
        ((TextView) dialog().findViewById(R.id.nickname)).setText(" 李四 ");
        positive();
        waitForToast("修改成功");
        assertEquals("李四", text(v, R.id.nickname_target));
        assertEquals("李四", me(server).get("nickname").getAsString());

        ShadowToast.reset();
        File png = image("p.png", 0);
        pick(a, R.id.portrait, png);
        waitForToast("修改成功");
        assertArrayEquals(Files.readAllBytes(png.toPath()), portrait(server));
        String key = me(server).get("portrait").getAsString();
        // The screen sets the portrait's key as the view's content description once the new image
        // has been applied.
        waitFor(() -> key.equals(a.findViewById(R.id.portrait_target).getContentDescription()));

        click(a, R.id.mobile);
        Intent mobile = nextStarted(a);
        assertEquals(SetMobileActivity.class.getName(), mobile.getComponent().getClassName());
        assertEquals("13800138000", mobile.getStringExtra("mobile"));
        // The new number arrives only as SetMobileActivity's result extra, and the screen shows it
        // from there.
        answer(a, mobile, new Intent().putExtra("mobile", "13900139000"));
        assertEquals("13900139000", text(v, R.id.mobile_target));

        rebindQq(server, a);

        // Installing a package with WeChat's name makes the tap start WeChat's auth request
        // instead of showing the install toast.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(context().getPackageManager()).installPackage(wx);
        click(a, R.id.wechat);
        assertEquals("LOGIN", nextStarted(a).getStringExtra("transaction"));
        wechatAnswers("c1");
        bound(server, a, R.id.wechat, "WECHAT", "c1");

        click(a, R.id.sina);
        answer(a, nextStarted(a), new Intent().putExtra("uid", "u1").putExtra("access_token", "t3").putExtra("expires_in", "3600"));
        bound(server, a, R.id.sina, "WEIBO", "u1");

        click(a, R.id.feedback);
        assertEquals(FeedbackActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        click(a, R.id.logout);
        positive();
        assertNull(token());
        assertTrue(a.isFinishing());
        // After logout, the old token must stop working; the wait ends once a request made with it
        // gets a reply containing 1001.
        waitFor(() -> server.call("GET", "/user/getInfo", TOKEN, null).contains("1001"));
    }
}
