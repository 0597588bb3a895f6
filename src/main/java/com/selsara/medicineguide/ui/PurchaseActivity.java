/*
 * Lists the user's purchased articles from "/article/user/listPurchase" in pages. The shared
 * ArticleListAdapter both renders the rows and handles row taps. One PageReq tracks the page:
 * pull-to-refresh resets it to 0, and load-more increments it before requesting and undoes that on
 * failure. The type passed to getArticleList picks replace or append, and which ListView
 * completion to report.
 */
package com.selsara.medicineguide.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.PageReq;
import com.selsara.medicineguide.rsp.PageRsp;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.vo.Article;
import com.selsara.medicineguide.widget.ArticleListAdapter;
import com.selsara.medicineguide.widget.ListView;

public class PurchaseActivity extends AppCompatActivity implements ListView.OnPullRefreshListener, ListView.OnLoadMoreListener {

    private PageReq listReq;
    private ListView listView;
    private ArticleListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listReq = new PageReq();

        listView = findViewById(R.id.list);
        listView.setPullRefreshEnabled(this);
        listView.setLoadMoreEnabled(this);

        // The initial load reports no ListView completion, so on failure only the task's default
        // error handling runs.
        getArticleList(0);
    }

    @Override
    public void onPullRefresh() {
        listReq.setPage(0);
        getArticleList(1);
    }

    @Override
    public void onLoadMore() {
        // Incremented first so the request carries the next page number.
        listReq.setPage(listReq.getPage() + 1);
        getArticleList(2);
    }

    // type: 0 initial load, 1 pull refresh, 2 load more
    private void getArticleList(final int type) {
        new HttpRequestTask<PageRsp<Article>>(this) {
            @Override
            protected void onSuccess(PageRsp<Article> page) {
                if (type == 1) {
                    listView.onPullRefreshComplete(true);
                }
                if (listAdapter != null) {
                    if (type == 2) {
                        listAdapter.addDataList(page.getContent());
                    } else {
                        listAdapter.setDataList(page.getContent());
                    }
                } else {
                    // Created once, on the first successful response. The same object also serves
                    // as the item click listener below.
                    listAdapter = new ArticleListAdapter(PurchaseActivity.this, page.getContent(), null);
                    listView.setAdapter(listAdapter);
                    listView.setOnItemClickListener(listAdapter);
                }
                // Example: with 2 total pages, page 0 reports more (2 > 1) and page 1 reports none
                // (2 > 2 fails).
                listView.onLoadMoreComplete(page.getTotalPages() > listReq.getPage() + 1);
            }

            @Override
            protected void onError(com.selsara.medicineguide.vo.Error error) {
                super.onError(error);

                if (type == 1) {
                    listView.onPullRefreshComplete(false);
                } else if (type == 2) {
                    // Restores the previous page so the next load-more retries the one that
                    // failed.
                    listReq.setPage(listReq.getPage() - 1);
                    listView.onLoadMoreComplete(true);
                }
            }
        }.execute("/article/user/listPurchase", listReq, new TypeToken<PageRsp<Article>>() {});
    }

}
