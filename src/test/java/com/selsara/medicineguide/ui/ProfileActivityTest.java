/*
 * Walks the current profile screen through one signed-in session. It edits the nickname and mobile
 * through dialogs, uploads a portrait, rebinds QQ and binds WeChat and Weibo, then opens feedback
 * and logs out. Each step checks the screen, the toast and the mock server's user record, using
 * helpers shared from ProfileRulesTest. Logout comes last because it clears the token that every
 * earlier server call relies on.
 */
package com.selsara.medicineguide.ui;

import static com.selsara.medicineguide.ui.ProfileRulesTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTest {
    @Test
    public void profile() throws Exception {
        signIn();
        ProfileActivity a = start(ProfileActivity.class);
        View v = a.getWindow().getDecorView();
        // A selected QQ button shows that the profile, including its bindings, has finished
        // loading.
        waitFor(() -> a.findViewById(R.id.qq).isSelected());
        assertEquals("张三", text(v, R.id.nickname));
        assertEquals("13800138000", text(v, R.id.mobile));

        click(a, R.id.nickname_line);
        TextView nickname = dialog().findViewById(R.id.nickname);
        assertEquals("张三", nickname.getText().toString());
        // The trailing space is expected to be trimmed before the server stores the name.
        nickname.setText("李四 ");
        positive();
        waitForToast("修改成功");
        assertFalse(dialog().isShowing());
        assertEquals("李四", text(v, R.id.nickname));
        assertEquals("李四", me(server).get("nickname").getAsString());

        click(a, R.id.mobile_line);
        TextView send = dialog().findViewById(R.id.send_verification_code);
        ((TextView) dialog().findViewById(R.id.mobile)).setText("13900139000");
        click(send);
        waitForToast("验证码发送成功");
        assertFalse(send.isEnabled());
        // After sending, the button shows the 30-second countdown and stays disabled.
        assertEquals("30", send.getText().toString());
        ((TextView) dialog().findViewById(R.id.verification_code)).setText(server.verificationCode("13900139000"));
        positive();
        waitForToast("绑定成功");
        assertEquals("13900139000", text(v, R.id.mobile));
        assertEquals("13900139000", me(server).get("mobile").getAsString());

        // Clearing toasts keeps the upload's success toast from being confused with the nickname's
        // identical one.
        ShadowToast.reset();
        ImageView portrait = a.findViewById(R.id.portrait);
        Object before = portrait.getDrawable();
        File png = image("p.png", 0);
        pick(a, R.id.portrait_line, png);
        waitForToast("修改成功");
        assertArrayEquals(Files.readAllBytes(png.toPath()), portrait(server));
        // The drawable object changes once the new portrait is set on the view.
        waitFor(() -> portrait.getDrawable() != before);

        rebindQq(server, a);
        click(a, R.id.wechat);
        // With no WeChat package installed, the tap only shows a toast, so WeChat's answer is then
        // delivered directly.
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
        wechatAnswers("c2");
        bound(server, a, R.id.wechat, "WECHAT", "c2");
        click(a, R.id.weibo);
        answer(a, nextStarted(a), new Intent().putExtra("uid", "u1").putExtra("access_token", "t3").putExtra("expires_in", "3600"));
        bound(server, a, R.id.weibo, "WEIBO", "u1");

        click(a, R.id.feedback_line);
        Intent web = nextStarted(a);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("/center/feedback", web.getStringExtra("path"));
        click(a, R.id.logout);
        assertNull(token());
        assertTrue(a.isFinishing());
    }
}
