/*
 * Drives ShareActivity against the fake server: opened with url, title and summary extras, its QQ
 * and Weibo buttons start outside share screens whose answers are fed back with receiveResult.
 * Both a cancelled and a successful QQ share finish the activity, yet only the success should
 * count on the article; a successful Weibo share of the download link should raise the first
 * user's points to 25 without touching that count.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;

import org.junit.Test;

public class ShareActivityTest extends AppTest {
    static ShareActivity open(String url) {
        return start(ShareActivity.class, new Intent(context(), ShareActivity.class)
                .putExtra("url", url).putExtra("title", "标题").putExtra("summary", "摘要"));
    }

    /**
     * A negative index reads users[0] (Math.max turns -1 into 0), any other index reads
     * articles[index]; a missing field gives 0, so number(11, "shareNumber") reads 0 until the
     * first share is counted.
     */
    int number(int index, String field) {
        com.google.gson.JsonElement e = server.content().getAsJsonArray(index < 0 ? "users" : "articles").get(Math.max(index, 0)).getAsJsonObject().get(field);
        return e == null ? 0 : e.getAsInt();
    }

    @Test
    public void share() {
        signIn();
        String url = "https://app.placeholder.example/articles/12";
        ShareActivity a = open(url);
        click(a, R.id.share_qq);
        Intent qq = nextStarted(a);
        assertEquals(url, qq.getStringExtra("targetUrl"));
        assertEquals("标题", qq.getStringExtra("title"));
        shadowOf(a).receiveResult(qq, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        a = open(url);
        click(a, R.id.share_qq);
        shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK, new Intent().putExtra("response", "{\"ret\":0}"));
        assertTrue(a.isFinishing());
        waitFor(() -> number(11, "shareNumber") == 1);

        a = open("https://app.example/download");
        click(a, R.id.share_weibo);
        Intent weibo = nextStarted(a);
        assertEquals("https://app.example/download", weibo.getStringExtra("actionUrl"));
        shadowOf(a).receiveResult(weibo, Activity.RESULT_OK, new Intent().putExtra("share_result", 0));
        waitFor(() -> number(-1, "point") == 25);
        assertEquals(1, number(11, "shareNumber"));
    }
}
