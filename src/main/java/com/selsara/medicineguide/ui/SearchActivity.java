/*
 * Searches articles by keyword and shows them in a list that loads further pages on scroll. The
 * search action trims and stores the keyword, then fetches page 1 with a full-screen loader and a
 * retry-on-error view. The list's load-more hook fetches the page after currentPage. The adapter
 * is created on the first response and afterwards replaced or appended to; each response also
 * updates currentPage and whether more pages exist.
 */
package com.selsara.medicineguide.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.ui.widget.ArticleListAdapter;
import com.selsara.medicineguide.widget.ListView;
import com.selsara.medicineguide.util.HttpClient;
import com.selsara.medicineguide.vo.Article;
import com.selsara.medicineguide.vo.Page;

import okhttp3.HttpUrl;

public class SearchActivity extends ToolbarActivity implements ListView.OnLoadMoreListener {

    private EditText keyView;
    private ListView listView;

    /**
     * Kept in a field so load-more requests reuse the last searched keyword, not whatever is typed
     * in the box now.
     */
    private String key;
    private ArticleListAdapter listAdapter;
    /**
     * The page number from the last successful response; load-more asks for one higher.
     */
    private int currentPage;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initToolbar();

        keyView = (EditText) findViewById(R.id.key);
        listView = (ListView) findViewById(R.id.list);

        listView.setLoadMoreEnabled(this);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            key = keyView.getText().toString().trim();
            if (key.isEmpty()) {
                toast("请输入查询关键字");
            } else {
                listArticle(1);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onLoadMore() {
        listArticle(2);
    }

    /**
     * type 1 starts a fresh search from the first page, and type 2 appends the next page. Only
     * type 1 shows the loader and the error view.
     */
    private void listArticle(final int type) {
        if (type == 1) {
            showLoader();
        }

        HttpClient.get("/articles", new HttpClient.Callback<Page<Article>>(this) {
            @Override public void onBuildUrl(HttpUrl.Builder urlBuilder) {
                urlBuilder.addQueryParameter("key", key);
                if (type == 2) {
                    // For example, after page 3 has loaded, this asks for page 4.
                    urlBuilder.addQueryParameter("page", String.valueOf(currentPage+1));
                } else {
                    urlBuilder.addQueryParameter("page", "1");
                }
                // Newest articles first.
                urlBuilder.addQueryParameter("sort", "createTime,desc");
            }

            @Override public void onSuccess(Page<Article> page) {
                if (type == 1) {
                    hideLoader();
                }

                // Set for both types, so a new search resets paging to the page the server
                // returned.
                currentPage = page.getPage();
                if (listAdapter != null) {
                    if (type == 2) {
                        listAdapter.addDataList(page.getContent());
                    } else {
                        // A new search replaces the list, so results for the old keyword are not
                        // mixed in.
                        listAdapter.setDataList(page.getContent());
                    }
                } else {
                    listAdapter = new ArticleListAdapter(SearchActivity.this, page.getContent());
                    listView.setAdapter(listAdapter);
                    listView.setOnItemClickListener(listAdapter);
                }

                // hasMore tells the list whether to keep offering load-more.
                listView.onLoadMoreComplete(page.hasMore());
            }

            @Override public void onError(com.selsara.medicineguide.vo.Error error) {
                if (type == 1) {
                    // A failed first page swaps in an error view whose retry reruns the whole
                    // search.
                    showError(error.getMessage(), new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            listArticle(1);
                        }
                    });
                } else if (type == 2) {
                    super.onError(error);
                    // Passing true keeps load-more enabled, so scrolling again can retry the
                    // failed page.
                    listView.onLoadMoreComplete(true);
                }
            }
        });
    }
}
