package com.selsara.medicineguide.ui;

import static com.selsara.medicineguide.ui.MyListsTest.end;
import static com.selsara.medicineguide.ui.MyListsTest.list;
import static com.selsara.medicineguide.ui.MyListsTest.more;
import static com.selsara.medicineguide.ui.MyListsTest.open;
import static com.selsara.medicineguide.ui.MyListsTest.row;
import static com.selsara.medicineguide.ui.MyListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonArray;
import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.widget.ListView;

import java.time.Duration;

import mockserver.MockServer;

import org.junit.Test;

/** widget.HolderListAdapter's binding and clicks as the screens use them, and a failed load-more. */
public class ListRulesTest extends AppTest {
    /** @Clickable media opens its article, header and footer clicks open nothing, a recycled row deletes its own item. */
    @Test
    public void clicks() {
        signIn();
        JsonArray ids = new JsonArray();
        for (int id : new int[] {16, 11, 3, 1, 2, 4, 5, 6, 7, 8, 9, 10}) {
            ids.add(id);
        }
        server.content().getAsJsonArray("users").get(0).getAsJsonObject().add("collections", ids);
        CollectActivity a = start(CollectActivity.class);
        ListView l = list(a);
        rows(l, 10);
        click(row(l, 0).findViewById(R.id.media));
        assertEquals(16, nextStarted(a).getLongExtra("articleId", 0));
        assertNull(open(a, l, 0));
        Intent i = open(a, l, l.getHeaderViewsCount() + 1);
        assertEquals(ArticleActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(11, i.getLongExtra("articleId", 0));
        click(a, R.id.edit);
        assertEquals("感冒药不宜同时服用多种", text(more(l, 12), R.id.title));
        assertNull(open(a, l, l.getCount() - 1));
        click(end(l).findViewById(R.id.delete));
        assertNull(nextStarted(a));
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForToast("取消收藏成功");
        assertEquals("[16,11,3,1,2,4,5,6,7,8,9]", ids.toString());
        rows(l, 11); // reloaded from the first page, then the second as the list still shows its end
    }

    /** The server is down for a load-more: scrolling back to the end later loads the missed page. */
    @Test
    public void failedLoadMore() throws Exception {
        ListView l = list(start(NoticeActivity.class));
        rows(l, 10);
        server.stop();
        end(l);
        waitForToast("连接失败，请检查网络");
        server = MockServer.start(null);
        server.useAsProxy();
        l.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("系统通知 1", text(more(l, 12), R.id.title));
    }
}
