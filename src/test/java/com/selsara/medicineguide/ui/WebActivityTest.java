/*
 * Calls each method of the JavaScript bridge that WebActivity registers on its WebView as "client"
 * and checks what follows: the page URL built from the path extra, the access token, the toolbar
 * title, a toast, the progress dialog, and the login, share and web screens started. Changing the
 * stored token should reload the page once, onUnAuthorized should clear the token and start a
 * screen whose cancelled result finishes the activity, and close finishes it too.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WebActivityTest extends AppTest {
    /**
     * Takes the first public method with this name, whatever its parameter types, and invokes it;
     * idling the main looper afterwards runs whatever the bridge posted to the UI thread before
     * the caller asserts.
     */
    static Object js(Object client, String name, Object... args) throws Exception {
        for (Method m : client.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Lets the call go through even when the bridge's class itself is not public.
                m.setAccessible(true);
                Object result = m.invoke(client, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    static WebActivity open(String path) {
        return start(WebActivity.class, new Intent(context(), WebActivity.class).putExtra("path", path));
    }

    @Test
    public void web() throws Exception {
        signIn();
        WebActivity a = open("/articles/12");
        WebView web = a.findViewById(R.id.web_view);
        assertEquals("https://app.placeholder.example/articles/12", shadowOf(web).getLastLoadedUrl());
        Object client = shadowOf(web).getJavascriptInterface("client");
        assertEquals(TOKEN, js(client, "getAccessToken"));
        js(client, "updateTitle", "用药指南");
        assertEquals("用药指南", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        js(client, "toast", "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        js(client, "lock");
        assertTrue(dialog().isShowing());
        js(client, "unlock");
        assertFalse(dialog().isShowing());
        js(client, "login");
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        js(client, "share", "标题", "摘要", "https://app.placeholder.example/articles/12");
        Intent share = nextStarted(a);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://app.placeholder.example/articles/12", share.getStringExtra("url"));
        js(client, "open", "/faq");
        assertEquals("/faq", nextStarted(a).getStringExtra("path"));

        context().getSharedPreferences("config", 0).edit().putString("token", "token-other").commit();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        js(client, "onUnAuthorized");
        assertNull(token());
        shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());

        WebActivity b = open("/faq");
        js(shadowOf((WebView) b.findViewById(R.id.web_view)).getJavascriptInterface("client"), "close");
        assertTrue(b.isFinishing());
    }
}
