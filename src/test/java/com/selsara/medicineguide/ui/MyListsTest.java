/*
 * Checks the personal centre's paged lists against the mock server's content, which each test
 * seeds before starting its screen: feedback with its FAQ tab, points, comments, collections,
 * purchases and notices, plus the about page. The static helpers work on the app's own ListView.
 * rows counts data rows without headers and footers, and end scrolls to the last row so the list
 * asks for its next page. more scrolls, waits for an expected total and returns the new last row.
 * The first page holds ten rows, so a list of 12 or 13 takes a second load.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.utils.JsonUtils;
import com.selsara.medicineguide.vo.User;
import com.selsara.medicineguide.widget.ListView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17-23: the personal centre's lists, the notices and the about page. */
public class MyListsTest extends AppTest {
    static ListView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    static int rows(ListView l) {
        // Header and footer views count as adapter items, so they are subtracted; before any
        // adapter is set the count is simply zero.
        return l.getAdapter() == null ? 0 : l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    static void rows(ListView l, int n) {
        // Blocks until exactly n data rows are present; n is a running total, not the size of one
        // page.
        waitFor(() -> rows(l) == n);
    }

    static View row(ListView l, int i) {
        // getChildAt indexes only visible children, counted from the first visible position with
        // headers included. With one header and position 5 first on screen, data row 5 is position
        // 6, which is child 5 + 1 - 5 = 1. A row that is off screen gives null.
        return l.getChildAt(i + l.getHeaderViewsCount() - l.getFirstVisiblePosition());
    }

    /** Scrolls to the last row (which loads more while pages remain) and returns that row. */
    static View end(ListView l) {
        // For example, 10 data rows with one header and one footer give a count of 12, so the last
        // data row is at position 12 - 1 - 1 = 10.
        l.setSelection(l.getCount() - l.getFooterViewsCount() - 1);
        // A short idle lets the scroll settle and the children be laid out before row() reads
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return row(l, rows(l) - 1);
    }

    static void top(ListView l) {
        l.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static View more(ListView l, int n) {
        // The first end starts the next page load; once the total reaches n, a second end scrolls
        // again so the newly added last row is laid out and returned.
        end(l);
        rows(l, n);
        return end(l);
    }

    static Intent open(Activity a, ListView l, int position) {
        // position includes headers; the list's click handler is expected to start exactly one
        // activity, which nextStarted returns.
        l.performItemClick(l.getChildAt(position - l.getFirstVisiblePosition()), position, position);
        return nextStarted(a);
    }

    JsonObject me() {
        // The tests treat the first user in the mock data as the signed-in one.
        return server.content().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    @Test
    public void feedback() {
        signIn();
        FeedbackActivity a = start(FeedbackActivity.class);
        ListView l = list(a);
        // The seeded account has one feedback with a reply; the FAQ tab pages through twelve
        // questions.
        rows(l, 1);
        assertEquals("希望增加夜间模式", text(row(l, 0), R.id.content));
        assertEquals("感谢您的建议，我们会尽快安排。", text(row(l, 0), R.id.reply));
        TabLayout tab = a.findViewById(R.id.tab);
        tab.getTabAt(1).select();
        rows(l, 10);
        assertEquals("解答 1：请参考帮助说明。", text(row(l, 0), R.id.answer));
        // Leaving the tab and coming back must reload from the first page, which more then extends
        // to twelve.
        tab.getTabAt(0).select();
        rows(l, 1);
        tab.getTabAt(1).select();
        assertEquals("常见问题 12：如何使用本应用？", text(more(l, 12), R.id.question));
        tab.getTabAt(0).select();
        click(a, R.id.feedback);
        Dialog d = dialog();
        ((TextView) d.findViewById(R.id.content)).setText(" \n ");
        click(d.findViewById(R.id.submit));
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((TextView) d.findViewById(R.id.content)).setText("字体太小");
        click(d.findViewById(R.id.submit));
        waitForToast("反馈成功");
        assertFalse(d.isShowing());
        // The new feedback becomes the second entry, both in the reloaded list and at index 1 of
        // the server's array.
        assertEquals("字体太小", text(more(l, 2), R.id.content));
        assertEquals("字体太小", me().getAsJsonArray("feedbacks").get(1).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void points() {
        signIn();
        // Nine entries with falling createTime and negative values join the three seeded ones,
        // making twelve, so the oldest one (-9) ends the list.
        for (int i = 1; i <= 9; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("createTime", 1700000000000L - i);
            p.addProperty("typeDesc", "发表评论");
            p.addProperty("value", -i);
            me().getAsJsonArray("points").add(p);
        }
        // The user extra is the server's getInfo reply, parsed into User and written back as JSON.
        User user = JsonUtils.fromJson(server.call("GET", "/user/getInfo", TOKEN, null), User.class);
        PointActivity a = start(PointActivity.class, new Intent(context(), PointActivity.class).putExtra("user", JsonUtils.toJson(user)));
        ListView l = list(a);
        rows(l, 10);
        assertEquals("张三", text(a.getWindow().getDecorView(), R.id.user_name));
        assertEquals("20", text(l, R.id.point));
        assertEquals("分享应用", text(row(l, 0), R.id.type));
        assertEquals("+5", text(row(l, 0), R.id.value));
        // %tF gives a yyyy-MM-dd date in the JVM's default time zone.
        assertEquals(String.format("%tF", 1704326400000L), text(row(l, 0), R.id.time));
        assertEquals("-9", text(more(l, 12), R.id.value));
    }

    @Test
    public void comments() {
        signIn();
        // Ten comments by user 1 on articles 1 to 10 join the three seeded ones, making thirteen;
        // createTime falls as i rises, so the comment made with i = 10 is the oldest and ends the
        // list.
        for (int i = 1; i <= 10; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("id", 100 + i);
            c.addProperty("userId", 1);
            c.addProperty("articleId", i);
            c.addProperty("content", "评论" + i);
            c.addProperty("createTime", 1700000000000L - i);
            server.content().getAsJsonArray("comments").add(c);
        }
        // Built through a controller rather than start, so the same instance can be paused and
        // resumed later.
        ActivityController<CommentActivity> c = Robolectric.buildActivity(CommentActivity.class).setup();
        CommentActivity a = c.get();
        ListView l = list(a);
        rows(l, 10);
        assertEquals("张三", text(row(l, 0), R.id.userName));
        assertEquals("政策解读得很清楚", text(row(l, 0), R.id.content));
        assertEquals("医保政策解读：门诊共济保障", text(row(l, 0), R.id.title));
        assertEquals("评论10", text(more(l, 13), R.id.content));
        top(l);
        // The first data row sits at the header count; its article id 13 belongs to a seeded
        // comment, not to one added above.
        Intent i = open(a, l, l.getHeaderViewsCount());
        assertEquals(ArticleActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(13, i.getLongExtra("articleId", 0));
        c.pause().resume(); // back from the article: the first page again, with load-more
        rows(l, 10);
        assertEquals("评论10", text(more(l, 13), R.id.content));
    }

    @Test
    public void collections() {
        signIn();
        // Ten ids join the seeded collections; after one is removed, the list totals eleven.
        for (int id : new int[] {1, 2, 4, 5, 6, 7, 8, 9, 10, 12}) {
            me().getAsJsonArray("collections").add(id);
        }
        ActivityController<CollectActivity> c = Robolectric.buildActivity(CollectActivity.class).setup();
        CollectActivity a = c.get();
        ListView l = list(a);
        rows(l, 10);
        assertEquals("老年人用药安全指南", text(row(l, 0), R.id.title));
        // Delete buttons stay hidden until edit mode is switched on.
        assertEquals(View.GONE, row(l, 0).findViewById(R.id.delete).getVisibility());
        click(a, R.id.edit);
        assertEquals("取消", ((TextView) a.findViewById(R.id.edit)).getText().toString());
        click(row(l, 0).findViewById(R.id.delete));
        assertEquals("确定要取消收藏该文章吗？", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForToast("取消收藏成功");
        assertFalse(me().getAsJsonArray("collections").toString().contains("11"));
        // The top row changes once the list reflects the deletion.
        waitFor(() -> "高血压患者用药的五个误区".equals(text(row(l, 0), R.id.title)));
        assertEquals("睡前服药有讲究", text(more(l, 11), R.id.title));
        top(l);
        // Resuming must reload from the first page and still offer load-more.
        c.pause().resume();
        rows(l, 10);
        assertEquals("睡前服药有讲究", text(more(l, 11), R.id.title));
        click(a, R.id.edit);
        assertEquals("编辑", ((TextView) a.findViewById(R.id.edit)).getText().toString());
        // Leaving edit mode hides the delete button even on the last row, which came from the
        // second page.
        assertEquals(View.GONE, end(l).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void purchases() {
        signIn();
        // Nine ids join the seeded purchases, making twelve in all.
        for (int id : new int[] {1, 2, 3, 4, 6, 7, 8, 9, 10}) {
            me().getAsJsonArray("purchases").add(id);
        }
        ListView l = list(start(PurchaseActivity.class));
        rows(l, 10);
        assertEquals("睡前服药有讲究", text(row(l, 0), R.id.title));
        assertEquals("感冒药不宜同时服用多种", text(more(l, 12), R.id.title));
    }

    @Test
    public void notices() {
        NoticeActivity a = start(NoticeActivity.class);
        ListView l = list(a);
        rows(l, 10);
        assertEquals("系统通知 12", text(row(l, 0), R.id.title));
        assertEquals("系统通知 1", text(more(l, 12), R.id.title));
        // Notices come newest first, so position header count + 11 is the twelfth row, notice 1.
        Intent i = open(a, l, l.getHeaderViewsCount() + 11);
        assertEquals(1, i.getLongExtra("noticeId", 0));
        NoticeDetailActivity d = start(NoticeDetailActivity.class, i);
        waitFor(() -> text(d.getWindow().getDecorView(), R.id.title).equals("系统通知 1"));
        assertEquals(String.format("%tF", 1704153600000L), text(d.getWindow().getDecorView(), R.id.time));
        assertEquals("这是第 1 条通知的内容。", text(d.getWindow().getDecorView(), R.id.content));
    }

    @Test
    public void about() {
        AboutActivity a = start(AboutActivity.class);
        AtomicBoolean done = new AtomicBoolean();
        // A no-op queued on AsyncTask's serial executor runs only after the tasks queued before
        // it, so once it has run and the main looper is idle, the screen's version check has been
        // applied.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.update).getVisibility());
        // A newer latest version in the server configuration makes a freshly started about screen
        // show the update row with that version.
        server.content().getAsJsonObject("configurations").addProperty("android-app-latest-version", "2.1.0");
        AboutActivity b = start(AboutActivity.class);
        waitFor(() -> b.findViewById(R.id.update).isShown());
        assertEquals("2.1.0", text(b.getWindow().getDecorView(), R.id.update_version));
        click(b, R.id.agreement);
        Intent i = nextStarted(b);
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("/agreement", i.getStringExtra("path"));
    }
}
