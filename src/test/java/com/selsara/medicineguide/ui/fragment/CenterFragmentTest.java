/*
 * Walks the centre tab of MainActivity signed out and then signed in, against the fake server.
 * Signed out, the name shows the sign-in prompt, a protected entry only toasts and starts nothing,
 * and the user row opens LoginActivity. Signed in, the name and portrait load, each entry opens
 * its screen, Settings receives the user as JSON and returning from it reloads the user, and
 * sharing the app through QQ ends in a SHARE_APP_SUCCESS broadcast.
 */
package com.selsara.medicineguide.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.ui.*;
import com.selsara.medicineguide.utils.JsonUtils;
import com.selsara.medicineguide.vo.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class CenterFragmentTest extends AppTest {
    @Test
    public void centre() {
        // Set before MainActivity starts, so the user loaded after signIn already has the portrait
        // the test later finds as content description "img1.png" with a bitmap drawn.
        server.content().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("portrait", "img1.png");
        MainActivity main = start(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.tab_container).isShown());
        main.findViewById(R.id.center).performClick();
        View v = main.getSupportFragmentManager().findFragmentByTag("center-fragment").getView();
        waitFor(v::isShown);
        assertEquals("注册 / 登录", text(v, R.id.user_name));
        click(v.findViewById(R.id.collect));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));
        click(v.findViewById(R.id.user));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        signIn();
        ImageView portrait = v.findViewById(R.id.user_portrait);
        waitFor(() -> "张三".equals(text(v, R.id.user_name)) && "img1.png".equals(portrait.getContentDescription())
                && portrait.getDrawable() instanceof BitmapDrawable);
        // Parallel arrays: clicking ids[i] must start screens[i], e.g. R.id.comment starts
        // CommentActivity.
        int[] ids = {R.id.point, R.id.comment, R.id.collect, R.id.purchase};
        Class<?>[] screens = {PointActivity.class, CommentActivity.class, CollectActivity.class, PurchaseActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(v.findViewById(ids[i]));
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }
        click(v.findViewById(R.id.setting));
        // Settings is started for a result; its "user" extra carries the user as JSON, parsed back
        // to check the mobile number and the single open auth entry.
        IntentForResult setting = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), setting.intent.getComponent().getClassName());
        User user = JsonUtils.fromJson(setting.intent.getStringExtra("user"), User.class);
        assertEquals("13800138000", user.getMobile());
        assertEquals(1, user.getOpenAuthList().size());
        // returning from the settings reloads the user
        server.call("POST", "/user/updateNickname", TOKEN, "{\"nickname\":\"李四\"}");
        // Even a cancelled result must reload, shown by the name changed on the server turning
        // into 李四.
        shadowOf(main).receiveResult(setting.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> "李四".equals(text(v, R.id.user_name)));

        click(v.findViewById(R.id.share));
        click(dialog().findViewById(R.id.share_qq));
        Intent qq = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq.action.SHARE", qq.getAction());
        assertEquals("http://app.medguide.example/page/download", qq.getStringExtra("targetUrl"));
        shadowOf(main).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("response", "{\"ret\":0}"));
        // Success shows only as a broadcast, so every intent the application has broadcast is
        // searched until one has this action.
        waitFor(() -> shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.selsara.medicineguide.android.action.SHARE_APP_SUCCESS".equals(i.getAction())));
    }
}
