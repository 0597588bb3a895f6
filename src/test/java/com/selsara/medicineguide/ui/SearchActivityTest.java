/*
 * Checks article search. A blank key is refused, and a matching key returns ten results, then
 * thirteen once the list scrolls, with the highest ids first; tapping a result opens the article's
 * web path. Before the screen starts, titles of articles with id above 4 are rewritten so they
 * contain the key.
 */
package com.selsara.medicineguide.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.google.gson.JsonElement;
import com.selsara.medicineguide.AppTest;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.vo.Article;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTest {
    @Test
    public void search() {
        for (JsonElement e : server.content().getAsJsonArray("articles")) {
            // Ids 5 to 16 then match; the thirteenth match is article 1, whose seeded title
            // already contains the key.
            if (e.getAsJsonObject().get("id").getAsInt() > 4) e.getAsJsonObject().addProperty("title", "疫苗" + e.getAsJsonObject().get("id"));
        }
        SearchActivity a = start(SearchActivity.class);
        type(a, R.id.key, "  ");
        shadowOf(a).clickMenuItem(R.id.action_search);
        assertEquals("请输入查询关键字", ShadowToast.getTextOfLatestToast());
        type(a, R.id.key, "疫苗");
        shadowOf(a).clickMenuItem(R.id.action_search);
        ListView list = a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(10, ArticleActivityTest.rows(list).getCount());
        assertEquals("疫苗16", ((Article) ArticleActivityTest.rows(list).getItem(0)).getTitle());
        // Selecting the tenth row asks for the next page.
        list.setSelection(9);
        waitFor(() -> ArticleActivityTest.rows(list).getCount() == 13);
        assertEquals("流感季来临，专家提醒及时接种疫苗", ((Article) ArticleActivityTest.rows(list).getItem(12)).getTitle());
        // No view is passed, so only the position decides which article opens.
        list.performItemClick(null, 12, 12);
        assertEquals("/articles/1", nextStarted(a).getStringExtra("path"));
    }
}
