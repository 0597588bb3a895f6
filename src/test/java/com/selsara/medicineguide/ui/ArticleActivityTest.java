/*
 * Exercises the article screen: page loading, the reading reward toast, outside links, comment
 * paging and posting, collecting and sharing. open starts the screen for an id and injects the
 * article JSON through setArticle, so the tests do not depend on the screen fetching it. rows
 * reaches past the list's header wrapper to the adapter that holds the comment rows. Inside
 * article, later steps depend on earlier ones, because the comment total and the collections list
 * change as the test goes.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.vo.Comment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ArticleActivityTest extends AppTest {
    /**
     * Once header or footer views exist, getAdapter returns a HeaderViewListAdapter, so the cast
     * unwraps it. The counts and positions that follow exclude those extra views.
     */
    public static BaseAdapter rows(ListView list) {
        return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    public static ArticleActivity open(long id) {
        ArticleActivity a = start(ArticleActivity.class, new Intent(context(), ArticleActivity.class).putExtra("articleId", id));
        // The JSON sets a point reward of 5 and collected true, which come back as the reward
        // toast and the selected collect button.
        a.setArticle("{\"id\":" + id + ",\"title\":\"老年人用药安全指南\",\"pointIncrease\":5,\"collected\":true}");
        return a;
    }

    @Test
    public void article() {
        JsonArray comments = server.content().getAsJsonArray("comments");
        // Adds 11 comments with ids 100 to 110 and create times 0 to 10. The first load shows ten
        // of them, and scrolling on brings the eleventh, c0, as the last row.
        for (int i = 0; i < 11; i++) {
            comments.add(JsonParser.parseString("{id:" + (100 + i) + ",userId:1,articleId:11,content:c" + i + ",createTime:" + i + "}"));
        }
        // With its nickname removed, the first user's comment row shows that user's mobile
        // instead.
        server.content().getAsJsonArray("users").get(0).getAsJsonObject().remove("nickname");
        // No article is set on this screen, so share only shows the wait-for-loading toast.
        ArticleActivity early = start(ArticleActivity.class, new Intent(context(), ArticleActivity.class).putExtra("articleId", 11L));
        shadowOf(early).clickMenuItem(R.id.action_share);
        assertEquals("请等待文章加载完成", ShadowToast.getTextOfLatestToast());
        ArticleActivity a = open(11);
        WebView web = a.findViewById(R.id.web_view);
        String page = "https://app.portal.example/page/article-free?id=11";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        waitForToast("本次浏览获得 5 积分");
        // Returning true keeps the WebView from loading the outside link. The article page stays
        // the last loaded URL, and a toast reports that no browser app is installed.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.portal.example.net/a"));
        assertEquals(page, shadowOf(web).getLastLoadedUrl()); // an outside link goes to the browser
        assertEquals("请安装浏览器应用", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.collect).isSelected());
        ListView list = a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(10, rows(list).getCount());
        assertEquals("13800138000", text(rows(list).getView(0, null, list), R.id.userName)); // no nickname
        // The count shows 11, all comments added, even though the adapter holds only 10 rows.
        assertEquals("11", text(a.getWindow().getDecorView(), R.id.comment_number));
        click(a, R.id.comment);
        assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem());
        // Scrolling to position 10 reaches the end of the loaded comments, which triggers the next
        // page.
        list.setSelection(10);
        waitFor(() -> rows(list).getCount() == 11);
        assertEquals("c0", ((Comment) rows(list).getItem(10)).getContent());

        click(a, R.id.comment_text);
        // While signed out, the comment dialog's positive button starts login instead of posting.
        click(dialog().findViewById(android.R.id.button1));
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        signIn();
        click(a, R.id.comment_text);
        click(dialog().findViewById(R.id.submit));
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) dialog().findViewById(R.id.content)).setText(" 写得好 ");
        click(dialog().findViewById(R.id.submit));
        waitForToast("发表成功，获得 2 积分");
        waitFor(() -> "写得好".equals(((Comment) rows(list).getItem(0)).getContent()));
        assertEquals("12", text(a.getWindow().getDecorView(), R.id.comment_number));
        assertTrue(server.call("GET", "/comment/list/article/11", null, "{}").contains("写得好"));

        click(a, R.id.collect);
        waitFor(() -> !a.findViewById(R.id.collect).isSelected());
        // Uncollecting removes 11 and leaves [3]. Collecting again puts 11 back at the front,
        // giving [11,3].
        assertEquals("[3]", server.content().getAsJsonArray("users").get(0).getAsJsonObject().get("collections").toString());
        click(a, R.id.collect);
        waitForToast("收藏成功");
        assertEquals("[11,3]", server.content().getAsJsonArray("users").get(0).getAsJsonObject().get("collections").toString());

        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // Registers a package with the shadow package manager before the share loop, in which each
        // of the four share buttons must start an intent.
        shadowOf(context().getPackageManager()).installPackage(wx);
        int[] ids = {R.id.share_wechat, R.id.share_wechat_circle, R.id.share_qq, R.id.share_sina};
        // Each target reads the link from its own extra key. The first two also carry scene 0 and
        // 1. The other two carry none, so getIntExtra falls back to -1.
        String[] keys = {"url", "url", "targetUrl", "actionUrl"};
        for (int i = 0; i < 4; i++) {
            click(a, R.id.share);
            click(dialog().findViewById(ids[i]));
            Intent shared = nextStarted(a);
            assertEquals("http://app.portal.example/page/article-free?id=11", shared.getStringExtra(keys[i]));
            assertEquals(i < 2 ? i : -1, shared.getIntExtra("scene", -1));
        }
    }
}
