/*
 * Checks the rules shared by the older settings screen and the current profile screen, driving
 * both with the same inputs: portrait type and size limits, refusing to unbind the only sign-in,
 * nickname and mobile checks, and the verification-code countdown. Its static helpers are reused
 * by the two job tests. image writes a real PNG of a chosen size, and pick grants permissions,
 * fakes the media store and answers the chooser. answer delivers a result and idles the main
 * looper, and bound waits for a binding to show both on screen and in the server.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import mockserver.MockServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The rules under the settings (older API) and profile (current API) screens; helpers for their job tests. */
public class ProfileRulesTest extends AppTest {
    /**
     * 4 * MiB is the largest portrait size accepted, in bytes.
     */
    static final int MiB = 1024 * 1024;

    @Test
    public void uploadTakesOnlyJpgOrPngUpTo4MB() throws Exception {
        signIn();
        ProfileActivity p = start(ProfileActivity.class);
        click(p, R.id.portrait_line); // the permission request is interrupted: no results
        // Empty arrays count as not granted, so the screen answers with the camera permission
        // toast.
        p.onRequestPermissionsResult(shadowOf(p).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("请开启相机访问权限", ShadowToast.getTextOfLatestToast());
        SettingActivity s = start(SettingActivity.class, setting(server, TOKEN));
        // The file is a real PNG, so it is the .gif name that gets it refused.
        pick(s, R.id.portrait, image("a.gif", 0));
        assertEquals("请选择jpg或png类型的图片", ShadowToast.getTextOfLatestToast());
        // One byte over 4 MiB is refused; the settings and profile screens word the size message
        // differently.
        pick(s, R.id.portrait, image("b.png", 4 * MiB + 1));
        assertEquals("图片大小不能大于4MB", ShadowToast.getTextOfLatestToast());
        pick(p, R.id.portrait_line, image("a.gif", 0));
        assertEquals("请选择jpg或png类型的图片", ShadowToast.getTextOfLatestToast());
        pick(p, R.id.portrait_line, image("b.png", 4 * MiB + 1));
        assertEquals("图片大小不能超过4MB", ShadowToast.getTextOfLatestToast());
        // No refused pick reached the server; String.valueOf gives "null" both for a missing field
        // and for JSON null.
        assertEquals("null", String.valueOf(me(server).get("portrait")));
        // Exactly 4 MiB passes, and the upper-case JPG extension is accepted.
        pick(p, R.id.portrait_line, image("c.JPG", 4 * MiB));
        waitForToast("修改成功");
        assertEquals(4 * MiB, portrait(server).length);
    }

    @Test
    public void lastSignInIsNotUnbound() {
        // Signs in directly with the server as a new QQ account, whose only sign-in is that
        // binding, then stores its token where the app reads it.
        String t = JsonParser.parseString(server.call("POST", "/login", null,
                "{\"type\":\"OAUTH\",\"platform\":\"QQ\",\"account\":\"new\",\"password\":\"x\"}")).getAsJsonObject().get("accessToken").getAsString();
        context().getSharedPreferences("config", 0).edit().putString("token", t).commit();
        String refusal = "这是您唯一的登录方式，请先设置手机号码和密码再解绑";
        SettingActivity s = start(SettingActivity.class, setting(server, t));
        click(s, R.id.qq);
        // The settings screen shows the refusal in a dialog and the profile screen as a toast;
        // both leave QQ selected.
        waitFor(() -> dialog() != null && refusal.equals(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
        assertTrue(s.findViewById(R.id.qq).isSelected());
        ProfileActivity p = start(ProfileActivity.class);
        waitFor(() -> p.findViewById(R.id.qq).isSelected());
        click(p, R.id.qq);
        waitForToast(refusal);
        assertTrue(p.findViewById(R.id.qq).isSelected());
        assertTrue(server.call("GET", "/open-authorizations", t, null).contains("\"openId\":\"new\""));
    }

    @Test
    public void nicknameAndMobileChecks() {
        signIn();
        SettingActivity s = start(SettingActivity.class, setting(server, TOKEN));
        click(s, R.id.nickname);
        ((TextView) dialog().findViewById(R.id.nickname)).setText(" 李 ");
        positive();
        assertEquals("昵称至少需要2个字符", ShadowToast.getTextOfLatestToast());
        ProfileActivity p = start(ProfileActivity.class);
        waitFor(() -> "张三".equals(text(p.getWindow().getDecorView(), R.id.nickname)));
        click(p, R.id.nickname_line);
        ((TextView) dialog().findViewById(R.id.nickname)).setText(" 李 ");
        positive();
        assertEquals("昵称至少需要2个字符", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after a refused value so it can be corrected.
        assertTrue(dialog().isShowing());
        assertEquals("张三", me(server).get("nickname").getAsString());

        dialog().dismiss();
        click(p, R.id.mobile_line);
        TextView mobile = dialog().findViewById(R.id.mobile), code = dialog().findViewById(R.id.verification_code);
        // Each case gives a mobile number, a code and the expected toast: an invalid number, a
        // missing code and a wrong code.
        String[][] cases = {{"12912345678", "1", "请输入有效的手机号码"}, {"13912345678", "", "请输入验证码"},
                {"13912345678", "000000", "验证码错误"}};
        for (String[] c : cases) {
            mobile.setText(c[0]);
            code.setText(c[1]);
            positive();
            waitForToast(c[2]);
            // Reset between cases so each wait sees only its own toast.
            ShadowToast.reset();
        }
        assertTrue(dialog().isShowing());
        assertEquals("13800138000", text(p.getWindow().getDecorView(), R.id.mobile));
        assertEquals("13800138000", me(server).get("mobile").getAsString());
    }

    @Test
    @Config(instrumentedPackages = "com.selsara.medicineguide.ui") // so its clock is the fake one
    public void profileCodeCountdown() {
        signIn();
        ProfileActivity p = start(ProfileActivity.class);
        click(p, R.id.mobile_line);
        TextView send = dialog().findViewById(R.id.send_verification_code);
        ((TextView) dialog().findViewById(R.id.mobile)).setText("13900139000");
        click(send);
        waitForToast("验证码发送成功");
        // 10.5 seconds into the 30-second countdown, the button reads 20.
        idle(10_500);
        assertEquals("20", send.getText().toString());
        assertFalse(send.isEnabled());
        dialog().dismiss();
        click(p, R.id.mobile_line);
        TextView again = dialog().findViewById(R.id.send_verification_code);
        // Reopening the dialog must continue the running countdown rather than restart it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20", again.getText().toString());
        assertFalse(again.isEnabled());
        idle(21_000); // the frames' time makes each tick come a little late
        assertEquals("发送验证码", again.getText().toString());
        assertTrue(again.isEnabled());
    }

    static void idle(long millis) {
        // Runs the main-looper tasks that fall due within that span of the fake clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The bytes the server holds as user 1's portrait. */
    static byte[] portrait(MockServer server) {
        // The user's portrait field is a key into the server's images object, whose value is the
        // Base64 of the uploaded bytes.
        return Base64.getDecoder().decode(server.content().getAsJsonObject("images").get(me(server).get("portrait").getAsString()).getAsString());
    }

    static JsonObject me(MockServer server) {
        return server.content().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /** Starts the settings as the personal centre does: the signed-in user as JSON. */
    static Intent setting(MockServer server, String token) {
        // The extra is the raw getInfo reply for the given token.
        return new Intent(context(), SettingActivity.class).putExtra("user", server.call("GET", "/user/getInfo", token, null));
    }

    static void positive() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handler, and any toast it shows, finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG in the app's files dir, padded to size bytes when size > 0. */
    static File image(String name, long size) throws Exception {
        File file = new File(context().getFilesDir(), name);
        // Writes an 8 by 8 black PNG; setLength then grows the file past the image data to reach
        // the size asked for, while a size below the PNG's own length would cut the file short.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        if (size > 0) {
            try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                f.setLength(size);
            }
        }
        return file;
    }

    /** Taps the portrait row with the permissions granted and picks file in the chooser. */
    static void pick(Activity a, int row, File file) {
        // the phone's media store: the chooser's start turns the camera's file Uri into a content Uri through it
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            // Only call gives an answer: the content Uri under EXTRA_STREAM; the other members are
            // the minimum a provider must have.
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle b = new Bundle();
                b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
                return b;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // With both permissions granted, the tap goes straight to the chooser instead of a
        // permission request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(a, row);
        // The chooser is started for a result; the picked file comes back as the result's data
        // Uri.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        answer(a, chooser, new Intent().setData(Uri.fromFile(file)));
    }

    static void answer(Activity a, Intent request, Intent result) {
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
        // Idling lets the result's handling on the main looper finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WeChat's answer to a sign-in, as the opensdk hands it to WXEntryActivity. */
    static void wechatAnswers(String code) {
        Bundle b = new Bundle();
        SendAuth.Resp r = new SendAuth.Resp();
        r.code = code;
        r.transaction = "LOGIN";
        r.toBundle(b);
        // The extras around the Bundle form the message envelope the opensdk expects from the
        // WeChat app.
        start(WXEntryActivity.class, new Intent(context(), WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", "x")
                .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("x", 1, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", 1));
    }

    /** Waits until the platform's button shows it bound, then checks the toast and the server's binding. */
    /** Unbinds the user's QQ, then binds it again through QQ's answer. */
    static void rebindQq(MockServer server, Activity a) {
        // The seeded user has QQ bound, so the first tap unbinds it and leaves the server with no
        // open authorizations.
        click(a, R.id.qq);
        waitForToast("解绑成功");
        assertFalse(a.findViewById(R.id.qq).isSelected());
        assertEquals(0, me(server).getAsJsonArray("openAuths").size());
        click(a, R.id.qq);
        // The second tap starts QQ's request, which is answered with openid o1.
        answer(a, nextStarted(a), new Intent().putExtra("response", "{\"ret\":0,\"openid\":\"o1\",\"access_token\":\"t1\"}"));
        bound(server, a, R.id.qq, "QQ", "o1");
    }

    static void bound(MockServer server, Activity a, int id, String platform, String openId) {
        // A selected button is the on-screen sign of a binding; the toast is read only after it
        // shows.
        waitFor(() -> a.findViewById(id).isSelected());
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(me(server).getAsJsonArray("openAuths").toString()
                .contains("\"platform\":\"" + platform + "\",\"openId\":\"" + openId + "\""));
    }
}
