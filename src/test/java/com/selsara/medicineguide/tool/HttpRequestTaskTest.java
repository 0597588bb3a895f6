package com.selsara.medicineguide.tool;

import static org.junit.Assert.*;

import android.app.Activity;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.util.HttpClientTest;
import com.selsara.medicineguide.vo.Error;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HttpRequestTaskTest extends AppTest {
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
        context().getSharedPreferences("config", 0).edit().putString("token", "token-gone").commit();
        Error e = fail("/user/getInfo");
        assertEquals(1001, e.getCode());
        assertEquals("登录已失效，请重新登录", e.getMessage());
    }

    @Test
    public void connectionFailure() throws Exception {
        HttpClientTest.deadProxy();
        Error e = fail("/user/getInfo");
        assertEquals(-1, e.getCode());
        assertEquals("连接失败，请检查网络", e.getMessage());
    }
}
