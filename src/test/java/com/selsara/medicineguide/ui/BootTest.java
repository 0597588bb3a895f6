/*
 * Checks the launch screens: boot image download, dropping a revoked token, version comparison,
 * the update prompt and retry after a network error. entersMain is the shared ending: nothing
 * starts at first, then after two seconds of main-looper time MainActivity starts and the launch
 * screen finishes. button reads a button from the dialog currently showing, which must be an
 * AlertDialog.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.util.AndroidUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

public class BootTest extends AppTest {

    static void entersMain(Activity a) {
        // Nothing may start before the delay has run, so a launch that skips the wait fails here.
        assertNull(nextStarted(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // idleFor advances the clock, but the start is still polled, since it can lag behind the
        // looper time.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    static Button button(int which) {
        return ((AlertDialog) dialog()).getButton(which);
    }

    @Test
    public void boot() {
        BootActivity boot = start(BootActivity.class);
        File image = new File(context().getFilesDir(), "boot.png");
        waitFor(image::exists);
        // The stored preference names the file that was downloaded into the files directory.
        assertEquals("boot.png", context().getSharedPreferences("config", 0).getString("boot-image", null));
        entersMain(boot);
    }

    @Test
    public void launcherDropsRevokedToken() {
        // The mock server is expected to refuse this token. After launch, the stored token must be
        // gone.
        context().getSharedPreferences("config", 0).edit().putString("token", "token-revoked").commit();
        entersMain(start(LauncherActivity.class));
        assertNull(token());
    }

    @Test
    public void compareVersions() {
        assertEquals(4, AndroidUtil.compareVersions("2.0.1.1", "2.0.1"));
        assertEquals(0, AndroidUtil.compareVersions("2.0", "2.0.0"));
        assertEquals(-3, AndroidUtil.compareVersions("2.0.1", "2.0.2"));
    }

    @Test
    public void updateDialog() {
        String key = "android-app-latest-version";
        // With 2.1.0 the negative button reads 取消 and finishes boot. With 2.0.2 it reads 稍后 and
        // boot goes on to main.
        server.content().getAsJsonObject("configurations").addProperty(key, "2.1.0");
        BootActivity boot = start(BootActivity.class);
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("发现新版本 V2.1.0"));
        assertEquals("取消", button(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(button(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(boot.isFinishing());
        server.content().getAsJsonObject("configurations").addProperty(key, "2.0.2");
        boot = start(BootActivity.class);
        waitFor(() -> dialog().isShowing());
        assertEquals("稍后", button(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(button(DialogInterface.BUTTON_NEGATIVE));
        entersMain(boot);
    }

    @Test
    public void retryAfterError() {
        // Pointing the HTTPS proxy at port 1 makes requests fail, which brings up the error
        // dialog. useAsProxy sends requests to the mock server again before the positive button
        // retries.
        System.setProperty("https.proxyPort", "1");
        BootActivity boot = start(BootActivity.class);
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("连接失败，请检查网络"));
        server.useAsProxy();
        click(button(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> new File(context().getFilesDir(), "boot.png").exists());
        entersMain(boot);
    }
}
