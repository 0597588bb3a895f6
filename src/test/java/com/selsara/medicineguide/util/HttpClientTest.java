/*
 * Checks three ways a request can fail: a token the server rejects is cleared and LoginActivity
 * opens, an error message from the server is toasted as is, and a refused connection gives a fixed
 * network toast.
 */
package com.selsara.medicineguide.util;

import static org.junit.Assert.*;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.ui.LoginActivity;
import com.selsara.medicineguide.ui.ProfileActivity;

import java.net.ServerSocket;

import org.junit.Test;

public class HttpClientTest extends AppTest {
    /**
     * Binds a free port and closes it on leaving the try, so the HTTPS proxy port then points
     * where nothing listens; the system property stays set for the rest of the JVM.
     */
    public static void deadProxy() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(s.getLocalPort()));
        }
    }

    static void login(String password) {
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.mobile, "13800138000");
        type(a, R.id.password, password);
        click(a, R.id.login);
    }

    @Test
    public void unauthorizedOpensLogin() {
        context().getSharedPreferences("config", 0).edit().putString("token", "token-gone").commit();
        ProfileActivity a = start(ProfileActivity.class);
        waitFor(() -> token() == null);
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals(0, server.clearTokens());
    }

    @Test
    public void serverMessageToasted() {
        login("654321");
        waitForToast("账号或密码错误");
    }

    @Test
    public void connectionFailure() throws Exception {
        deadProxy();
        login("123456");
        waitForToast("连接失败，请检查网络");
    }
}
