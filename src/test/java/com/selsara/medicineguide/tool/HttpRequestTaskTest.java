/*
 * Tests HttpRequestTask against the mock server. An error response reaches onError as an Error
 * object, onSuccess receives a List<Column> typed by the subclass's generic argument, and a
 * connection that cannot be made gives code -1 with a connection-failure message.
 */
package com.selsara.medicineguide.tool;

import static org.junit.Assert.*;

import android.app.Activity;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.util.HttpClientTest;
import com.selsara.medicineguide.vo.Column;
import com.selsara.medicineguide.vo.Error;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HttpRequestTaskTest extends AppTest {
    /**
     * Runs a request from a new activity and waits until onError stores the Error; the one-element
     * array lets the anonymous class write a result that the lambda reads.
     */
    static Error fail(String path) {
        Error[] error = new Error[1];
        new HttpRequestTask<Object>(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            protected void onError(Error e) {
                error[0] = e;
            }
        }.execute(path);
        waitFor(() -> error[0] != null);
        return error[0];
    }

    @Test
    public void errorBodyReachesOnError() {
        // Stores a token that the test expects the server to reject with code 1001.
        context().getSharedPreferences("config", 0).edit().putString("token", "token-gone").commit();
        Error e = fail("/user/getInfo");
        assertEquals(1001, e.getCode());
        assertEquals("登录已失效，请重新登录", e.getMessage());
        assertEquals(0, server.clearTokens());
    }

    @Test
    public void typeFromSubclassWithoutToken() {
        String[] name = new String[1];
        new HttpRequestTask<List<Column>>(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            protected void onSuccess(List<Column> columns) {
                name[0] = columns.get(0).getName();
            }
        }.execute("/column/list/category/1");
        waitFor(() -> name[0] != null);
        assertEquals("要闻", name[0]);
    }

    @Test
    public void connectionFailure() throws Exception {
        // Sends requests through a proxy the test expects to be unreachable.
        HttpClientTest.deadProxy();
        Error e = fail("/user/getInfo");
        assertEquals(-1, e.getCode());
        assertEquals("连接失败，请检查网络", e.getMessage());
    }
}
