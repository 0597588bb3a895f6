/*
 * Lists notices page by page from "/notice/list", with pull-to-refresh and load-more on the custom
 * ListView. A single PageReq holds the current page: refresh resets it to 0, and load-more
 * advances it before the request and steps it back if the request fails. The type argument of
 * getNoticeList decides whether a result replaces or extends the list, and which ListView
 * completion callback fires. Tapping a row opens the notice detail screen by id.
 */
package com.selsara.medicineguide.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.PageReq;
import com.selsara.medicineguide.rsp.PageRsp;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.vo.Notice;
import com.selsara.medicineguide.widget.HolderListAdapter;
import com.selsara.medicineguide.widget.ListView;

import java.util.List;

public class NoticeActivity extends AppCompatActivity implements ListView.OnPullRefreshListener, ListView.OnLoadMoreListener {

    /**
     * Shared by all three request types; its page number is the only paging state.
     */
    private PageReq listReq;
    private ListView listView;
    private NoticeListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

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

        // The initial load sends whatever page PageReq starts on. A failure here gets only the
        // task's default error handling, with no ListView callback.
        getNoticeList(0);
    }

    @Override
    public void onPullRefresh() {
        listReq.setPage(0);
        getNoticeList(1);
    }

    @Override
    public void onLoadMore() {
        // Advanced before the request so the task sends the new page number.
        listReq.setPage(listReq.getPage() + 1);
        getNoticeList(2);
    }

    // type: 0 initial load, 1 pull refresh, 2 load more
    private void getNoticeList(final int type) {
        new HttpRequestTask<PageRsp<Notice>>(this) {
            @Override
            protected void onSuccess(PageRsp<Notice> page) {
                if (type == 1) {
                    listView.onPullRefreshComplete(true);
                }
                // The adapter is built on the first success, whatever the type. After that, the
                // initial load and refresh replace the data, and only load-more appends.
                if (listAdapter != null) {
                    if (type == 2) {
                        listAdapter.addDataList(page.getContent());
                    } else {
                        listAdapter.setDataList(page.getContent());
                    }
                } else {
                    listAdapter = new NoticeListAdapter(page.getContent());
                    listView.setAdapter(listAdapter);
                    listView.setOnItemClickListener(listAdapter);
                }
                // More pages remain while the total exceeds the current index + 1. With 3 pages,
                // page 1 reports true (3 > 2) and page 2 reports false (3 > 3 fails).
                listView.onLoadMoreComplete(page.getTotalPages() > listReq.getPage() + 1);
            }

            @Override
            protected void onError(com.selsara.medicineguide.vo.Error error) {
                super.onError(error);

                if (type == 1) {
                    listView.onPullRefreshComplete(false);
                } else if (type == 2) {
                    // Rolls back the increment so the next load-more asks for the same page again.
                    // Passing true keeps load-more available for that retry.
                    listReq.setPage(listReq.getPage() - 1);
                    listView.onLoadMoreComplete(true);
                }
            }
        }.execute("/notice/list", listReq, new TypeToken<PageRsp<Notice>>() {});
    }

    private final class NoticeListAdapter extends HolderListAdapter<NoticeListAdapter.Holder, Notice> {

        NoticeListAdapter(List<Notice> dataList) {
            super(dataList, Holder.class);
        }

        @Override
        protected View onCreateItemView(ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.item_notice, parent, false);
        }

        @Override
        protected void onFillItemView(int position, View itemView, Holder holder, Notice item) {
            holder.title.setText(item.getTitle());
            // %tF formats the creation time as ISO year-month-day.
            holder.time.setText(String.format("%tF", item.getCreateTime()));
        }

        @Override
        protected void onItemViewClick(View itemView, int position, Notice item) {
            // Opens the detail screen with only the notice id.
            NoticeDetailActivity.openWith(NoticeActivity.this, item.getId());
        }

        final class Holder {
            TextView title;
            TextView time;
        }

    }

}
