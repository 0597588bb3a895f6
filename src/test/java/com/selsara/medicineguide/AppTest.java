/*
 * Each test gets a MockServer that is started and set as proxy before it and stopped after it,
 * with Picasso's provider registered. Helpers write or read the saved token in the "config"
 * preferences, start activities, click views and collect visible texts. waitFor alternates idling
 * the main looper with short sleeps until a condition holds, and fails the test after ten seconds.
 */
package com.selsara.medicineguide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mockserver.MockServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Base of the screen tests: a fresh server replacement on the proxy setting, and helpers to drive the UI. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The value signIn writes under the "token" key.
     */
    protected static final String TOKEN = "token-zhangsan";
    protected MockServer server;

    @Before
    public void startServer() throws Exception {
        server = MockServer.start(null);
        server.useAsProxy();
        // The system creates the manifest's providers on a phone; Picasso.get() needs its provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        // Runs after every test, so the next test starts with a new server.
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void signIn() {
        // commit() writes synchronously, so the token is stored before the next step reads it.
        context().getSharedPreferences("config", 0).edit().putString("token", TOKEN).commit();
    }

    protected static String token() {
        // Returns null when no token is stored.
        return context().getSharedPreferences("config", 0).getString("token", null);
    }

    /** Runs the main looper until the condition holds: requests answer on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds in nanoseconds; nanoTime is monotonic, so clock changes do not move the
        // deadline.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Idling first lets posted callbacks run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met at the last moment
            // still passes.
            assertTrue("timed out", System.nanoTime() < end);
            try {
                // A short sleep gives request threads time to progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        // Calling equals on the expected text also works when no toast has been shown yet.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start and resume so that it is visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void click(View view) {
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(view.performClick());
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the shown TextViews under view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Empty and hidden TextViews are skipped; isShown also checks the visibility of each
        // ancestor.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first, so a parent's text comes before its children's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
