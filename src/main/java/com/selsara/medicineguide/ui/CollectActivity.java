/*
 * Shows the signed-in user's collected articles as a paged list, with pull-to-refresh, load-more
 * and a delete mode. Three request kinds share one method: the initial or resume load (type 0), a
 * pull refresh (type 1) and load-more (type 2). All three go through getCollectList, which fills
 * or creates the adapter. The PageReq field is the single page cursor, so the page number must be
 * set before each request. A delete asks for confirmation, calls the cancel-collect endpoint and
 * then reloads from the first page.
 */
package com.selsara.medicineguide.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.PageReq;
import com.selsara.medicineguide.rsp.PageRsp;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.vo.Article;
import com.selsara.medicineguide.widget.ArticleListAdapter;
import com.selsara.medicineguide.widget.ListView;

public class CollectActivity extends AppCompatActivity implements ListView.OnPullRefreshListener, ListView.OnLoadMoreListener, ArticleListAdapter.OnDeleteListener, View.OnClickListener {

    /**
     * Page cursor shared by every list request. Each caller sets it before calling getCollectList,
     * and a failed load-more moves it back one page.
     */
    private PageReq listReq;
    private ListView listView;
    /**
     * Stays null until the first successful response creates it, so edit clicks before then do
     * nothing.
     */
    private ArticleListAdapter listAdapter;
    /**
     * Edit-mode flag. The adapter receives this activity as its delete listener only while the
     * flag is true.
     */
    private boolean deleteAble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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
        findViewById(R.id.edit).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list);
        listView.setPullRefreshEnabled(this);
        listView.setLoadMoreEnabled(this);
    }

    @Override
    public void onClick(View v) {
        // The adapter check means a tap before the first page arrives neither flips the flag nor
        // changes the label.
        if (v.getId() == R.id.edit && listAdapter != null) {
            deleteAble = !deleteAble;
            if (deleteAble) {
                listAdapter.setOnDeleteListener(this);
                ((TextView) v).setText("取消");
            } else {
                // Leaving edit mode passes null, so onDelete is no longer reachable from the
                // adapter.
                listAdapter.setOnDeleteListener(null);
                ((TextView) v).setText("编辑");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from page 0 every time the activity returns to the foreground, replacing
        // whatever pages were loaded before.
        listReq.setPage(0);
        getCollectList(0);
    }

    @Override
    public void onPullRefresh() {
        listReq.setPage(0);
        getCollectList(1);
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request is sent, because the request carries listReq
        // itself. On failure onError steps it back.
        listReq.setPage(listReq.getPage() + 1);
        getCollectList(2);
    }

    /**
     * type is 0 for an initial or resume load, 1 for a pull refresh and 2 for load-more. Only type
     * 2 appends rows. Types 0 and 1 replace them, and only type 1 ends the pull-refresh indicator.
     */
    private void getCollectList(final int type) {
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
                    // First success builds the adapter with a null third argument. The adapter
                    // also becomes the list's item click listener.
                    listAdapter = new ArticleListAdapter(CollectActivity.this, page.getContent(), null);
                    listView.setAdapter(listAdapter);
                    listView.setOnItemClickListener(listAdapter);
                }
                // Reports whether another page exists. For example, with 3 total pages, page 0
                // gives 3 > 1 (true) and page 2 gives 3 > 3 (false).
                listView.onLoadMoreComplete(page.getTotalPages() > listReq.getPage() + 1);
            }

            @Override
            protected void onError(com.selsara.medicineguide.vo.Error error) {
                super.onError(error);
                if (type == 1) {
                    listView.onPullRefreshComplete(false);
                } else if (type == 2) {
                    // Undoes the increment from onLoadMore so the next load-more asks for the same
                    // page again, and reports that more pages may still follow.
                    listReq.setPage(listReq.getPage() - 1);
                    listView.onLoadMoreComplete(true);
                }
            }
        }.execute("/article/user/listCollected", listReq, new TypeToken<PageRsp<Article>>() {
        });
    }

    @Override
    public void onDelete(final Article article) {
        // The request runs only from the positive button. The negative button has no listener and
        // just closes the dialog.
        new AlertDialog.Builder(CollectActivity.this).setTitle("温馨提示").setMessage("确定要取消收藏该文章吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new HttpRequestTask<Object>(CollectActivity.this) {
                            @Override
                            protected void onSuccess(Object obj) {
                                Toast.makeText(CollectActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
                                // Refetches the first page with type 0, replacing all rows.
                                listReq.setPage(0);
                                getCollectList(0);
                            }
                        }.execute("/user/cancelCollectArticle/" + article.getId());
                    }
                }).setNegativeButton("取消", null).show();
    }
}
