/*
 * Tests the main screen: bottom tabs, each category's column tabs, column article lists with
 * pull-to-refresh and load-more, the favorite-columns dialog, and retry after errors. main holds
 * the activity under test; home sets it, and home() replaces it after a recreate. Fragments are
 * found by tag: main-fragment-<category> for a category page, and inside it the pager's
 * android:switcher tag for the current column, whose list list() returns. favorites opens the
 * reorder dialog, and save confirms it, then checks both the tabs and the server's stored
 * favorites.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.ui.fragment.CategoryFragment;
import com.selsara.medicineguide.vo.Article;
import com.selsara.medicineguide.widget.DragSortListView;
import com.selsara.medicineguide.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
    /**
     * ALL is category 1's tab order when signed out. FAV is the order after sign-in: it drops 会议
     * and has 政策 before 要闻.
     */
    static final String[] ALL = {"头条", "本地", "推荐", "要闻", "政策", "研究", "会议"}, FAV = {"头条", "本地", "推荐", "政策", "要闻", "研究"};
    MainActivity main;

    MainFragment frag(long category) {
        // Returns null until the category's fragment has been added, which the waits rely on.
        return (MainFragment) main.getSupportFragmentManager().findFragmentByTag("main-fragment-" + category);
    }

    List<String> tabs(long category) {
        TabLayout t = frag(category).getView().findViewById(R.id.column_tab);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < t.getTabCount(); i++) r.add(String.valueOf(t.getTabAt(i).getText()));
        return r;
    }

    void home(String... tabs) {
        main = start(MainActivity.class);
        // Both the fragment and its tabs appear only after loading, so the exact tab order is
        // polled.
        waitFor(() -> frag(1) != null && tabs(1).equals(List.of(tabs)));
    }

    ListView list() {
        ViewPager pager = frag(1).getView().findViewById(R.id.view_pager);
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<item id>, so the
        // current page's item id finds its fragment.
        long key = ((FragmentPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem());
        return frag(1).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + key)
                .getView().findViewById(R.id.list);
    }

    String user() {
        return text(main.findViewById(R.id.fragment_container), R.id.user_name);
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** The text of a list's header or footer row, "" while hidden. */
    static String shown(View row) {
        // The label is the row's first child, and a hidden label counts as empty text.
        TextView t = (TextView) ((ViewGroup) row).getChildAt(0);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    static void tap(View v) {
        v.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void home() {
        home(ALL);
        View bar = main.findViewById(R.id.tab_container);
        assertEquals(List.of("资讯", "用药", "健康", "我的"), texts(bar));
        // Bottom tab 1 shows category 2 and hides category 1.
        tap(((ViewGroup) bar).getChildAt(1));
        assertTrue(frag(2).isVisible() && !frag(1).isVisible());
        assertEquals(List.of("推荐", "处方药", "非处方药"), tabs(2));
        tap(main.findViewById(R.id.center));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("center-fragment").isVisible() && !frag(2).isVisible());
        assertEquals("注册 / 登录", user());
        signIn();
        // Signing in changes the user name and replaces the signed-out tabs with FAV.
        waitFor(() -> user().equals("张三") && tabs(1).equals(List.of(FAV)));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("main-fragment-1") != null);
        // recreate saves and restores the activity. The fragment count staying at 4 shows that
        // restoring does not add duplicate fragments.
        main = c.recreate().get(); // as on a rotation
        waitFor(() -> frag(1) != null && tabs(1).equals(List.of(FAV)));
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void categoryPage() {
        home(ALL);
        // While signed out, publish opens login. Once signed in, it opens the publish path with
        // the category id.
        column(12);
        click(frag(1).getView().findViewById(R.id.publish));
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        signIn();
        waitFor(() -> tabs(1).equals(List.of(FAV)));
        // After sign-in the fourth tab is 政策, and a count of 3 means one article plus header and
        // footer.
        assertTrue(texts(column(3).getChildAt(1)).contains("医保政策解读：门诊共济保障")); // the tab's own column
        click(frag(1).getView().findViewById(R.id.publish));
        assertEquals("/center/articles/publish?categoryId=1", nextStarted(main).getStringExtra("path"));
        DragSortListView d = favorites();
        // Tapping the fourth dialog row's name adds 会议, id 4, at the end of the favorites, giving
        // [2,1,3,4].
        tap(d.getChildAt(3).findViewById(R.id.name));
        save("[2,1,3,4]", "头条", "本地", "推荐", "政策", "要闻", "研究", "会议");
    }

    @Test
    public void olderCategoryPageOpensReturnedColumn() {
        home(ALL);
        CategoryFragment f = CategoryFragment.create(1, true);
        // Adds a category fragment directly, so its onActivityResult can be driven by hand.
        main.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commitNow();
        ViewPager pager = f.getView().findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null);
        f.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("columnId", 2L));
        assertEquals("政策", pager.getAdapter().getPageTitle(pager.getCurrentItem())); // after 头条 and 推荐
    }

    @Test
    public void columnArticles() {
        home(ALL);
        ListView l = column(12);
        assertTrue(texts(l.getChildAt(1)).contains("睡前服药有讲究"));
        // Position 1 is the first article, after the header row.
        l.performItemClick(l.getChildAt(1), 1, 0);
        Intent i = nextStarted(main);
        assertEquals(ArticleActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(12, i.getLongExtra("articleId", 0));
    }

    @Test
    public void pullRefreshAndLoadMore() {
        JsonArray articles = server.content().getAsJsonArray("articles");
        // A copy of the twelfth article under a new id and title. It is added to the server only
        // after the first load, so only a refresh can show it.
        JsonObject a = articles.get(11).getAsJsonObject().deepCopy();
        a.addProperty("id", 17);
        a.addProperty("title", "新文章");
        a.addProperty("createTime", 1706000000000L);
        home(ALL);
        ListView l = column(12);
        // The header is adapter row 0 and the footer is row 11, after 10 articles.
        View header = l.getAdapter().getView(0, null, l), footer = l.getAdapter().getView(11, null, l);
        articles.add(a);
        // t is 60 dp in pixels. A pull of t/2 shows the pull label and 2t the release label, so
        // the release threshold lies between the two.
        float t = 60 * l.getResources().getDisplayMetrics().density;
        touch(l, MotionEvent.ACTION_DOWN, 10, 5);
        touch(l, MotionEvent.ACTION_MOVE, 10, 5 + t / 2);
        assertEquals("下拉刷新", shown(header));
        touch(l, MotionEvent.ACTION_MOVE, 10, 5 + 2 * t);
        assertEquals("释放刷新", shown(header));
        touch(l, MotionEvent.ACTION_UP, 10, 5 + 2 * t);
        assertEquals("正在刷新…", shown(header));
        waitFor(() -> shown(header).isEmpty() && texts(l.getChildAt(1)).contains("新文章"));
        l.setSelection(10);
        // Reaching the end loads the next page. The count then reaches 15, and the footer is
        // hidden again.
        waitFor(() -> l.getCount() == 15 && shown(footer).isEmpty());
        System.setProperty("https.proxyPort", "1"); // a further load would fail or still be loading
        l.setSelection(13);
        idle();
        // No footer and no toast after scrolling to the end mean no further load is attempted.
        assertTrue(shown(footer).isEmpty() && ShadowToast.getTextOfLatestToast() == null);
    }

    @Test
    public void loadMoreAfterError() {
        home(ALL);
        ListView l = column(12);
        System.setProperty("https.proxyPort", "1");
        // Scrolling to the end with the proxy broken makes the load-more fail with a toast.
        l.setSelection(10);
        waitForToast("连接失败，请检查网络");
        server.useAsProxy();
        idle();
        l.scrollListBy(-5); // the last row shows, the footer not: a moved list retries
        idle();
        waitFor(() -> l.getCount() == 14);
        // A count of 14 means two more articles arrived, and the one at position 12 has id 1.
        assertEquals(1, ((Article) l.getItemAtPosition(12)).getId());
    }

    @Test
    public void dragReorder() {
        signIn();
        home(FAV);
        DragSortListView d = favorites();
        // One drag starts on a row's name, the other on the first row's sort handle.
        View name = d.getChildAt(3).findViewById(R.id.name), handle = d.getChildAt(0).findViewById(R.id.sort);
        drag(d, name, d.getChildAt(0).getTop() + 5);
        // Moving the fourth row to the top, then the first row down, leaves the favorites as
        // [1,3,2].
        drag(d, handle, d.getChildAt(2).getTop() + 5);
        save("[1,3,2]", "头条", "本地", "推荐", "要闻", "研究", "政策");
    }

    @Test
    public void retryAfterError() {
        System.setProperty("https.proxyPort", "1");
        main = start(MainActivity.class);
        View loader = main.findViewById(R.id.page_loader);
        // The page loader shows the error and a retry view until a load succeeds, then hides.
        waitFor(() -> loader.findViewById(R.id.retry).isShown());
        assertEquals("连接失败，请检查网络", text(loader, R.id.error));
        server.useAsProxy();
        click(loader.findViewById(R.id.retry));
        waitFor(() -> frag(1) != null && tabs(1).equals(List.of(ALL)));
        assertFalse(loader.isShown());
    }

    DragSortListView favorites() {
        shadowOf(main).clickMenuItem(R.id.action_favorite);
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        // find searches the dialog's view tree for its DragSortListView.
        return find(dialog().getWindow().getDecorView(), DragSortListView.class);
    }

    void save(String ids, String... tabs) {
        click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> !dialog().isShowing() && tabs(1).equals(List.of(tabs)));
        // Favorites are stored on the user per category, and key 1 holds category 1's column ids
        // in order.
        assertEquals(ids, server.content().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("favorites").get("1").toString());
    }

    /** Drags from the middle of view (a row's part) to y in the list. */
    void drag(View list, View v, float y) {
        int[] a = new int[2], b = new int[2];
        v.getLocationInWindow(a);
        list.getLocationInWindow(b);
        // Converts the view's center from window coordinates to the list's own coordinates,
        // because the events are dispatched to the list.
        float x = a[0] - b[0] + v.getWidth() / 2f, y0 = a[1] - b[1] + v.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y0);
        // A single move to the halfway point comes between the down and the up, so the gesture
        // passes through a middle position before the drop point.
        touch(list, MotionEvent.ACTION_MOVE, x, (y0 + y) / 2);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Selects the fourth tab, the first with a column id, and waits for count rows with header and footer. */
    ListView column(int count) {
        ((TabLayout) frag(1).getView().findViewById(R.id.column_tab)).getTabAt(3).select();
        // Selecting the tab loads its page in the background, so the list and its count are
        // polled.
        waitFor(() -> list().getAdapter() != null && list().getCount() == count);
        return list();
    }

    static <T> T find(View v, Class<T> type) {
        // Searches depth-first and returns the first match, possibly the root itself, or null when
        // nothing matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), type);
                if (r != null) return r;
            }
        }
        return null;
    }
}
