/*
 * Shows the user's point balance and a paged history of point changes from "/user/listPoint". The
 * user arrives as JSON in the "user" intent extra and fills the portrait, the name and a list
 * header with the balance. Because these come from the extra, a pull-to-refresh does not update
 * them. Paging uses one shared PageReq: refresh sets page 0, load-more increments it before the
 * request and decrements it on failure, and the type passed to getPointList chooses replace or
 * append. Rows have no click handling, since no item click listener is set.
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
import com.selsara.medicineguide.utils.JsonUtils;
import com.selsara.medicineguide.vo.Point;
import com.selsara.medicineguide.vo.User;
import com.selsara.medicineguide.widget.HolderListAdapter;
import com.selsara.medicineguide.widget.ImageView;
import com.selsara.medicineguide.widget.ListView;
import com.selsara.medicineguide.widget.UserPortraitInflater;

import java.util.List;

public class PointActivity extends AppCompatActivity implements ListView.OnPullRefreshListener, ListView.OnLoadMoreListener {

    private PageReq listReq;
    private ListView listView;
    private PointListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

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

        // The "user" extra is a precondition: the parsed User is dereferenced with no null check.
        User user = JsonUtils.fromJson(getIntent().getStringExtra("user"), User.class);
        // A null portrait leaves whatever image the layout already shows.
        if (user.getPortrait() != null) {
            new UserPortraitInflater(this).inflate((ImageView) findViewById(R.id.user_portrait), user.getPortrait());
        }

        // Users without a nickname are shown by their mobile number instead.
        if (user.getNickname() != null) {
            ((TextView) findViewById(R.id.user_name)).setText(user.getNickname());
        } else {
            ((TextView) findViewById(R.id.user_name)).setText(user.getMobile());
        }

        listReq = new PageReq();

        // Inflated without a parent because it is attached as a list header below, not placed in a
        // layout.
        View headerView = getLayoutInflater().inflate(R.layout.view_point_header, null);
        ((TextView) headerView.findViewById(R.id.point)).setText(String.valueOf(user.getPoint()));

        listView = findViewById(R.id.list);
        listView.setPullRefreshEnabled(this);
        listView.setLoadMoreEnabled(this);
        // The header holds the balance read from the extra and sits above the history rows.
        listView.addHeaderView(headerView);

        // The initial load uses PageReq's starting page, and a failure gets only the task's
        // default error handling.
        getPointList(0);
    }

    @Override
    public void onPullRefresh() {
        listReq.setPage(0);
        getPointList(1);
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request so the new page number is sent.
        listReq.setPage(listReq.getPage() + 1);
        getPointList(2);
    }

    // type: 0 initial load, 1 pull refresh, 2 load more
    private void getPointList(final int type) {
        new HttpRequestTask<PageRsp<Point>>(this) {
            @Override
            protected void onSuccess(PageRsp<Point> page) {
                if (type == 1) {
                    listView.onPullRefreshComplete(true);
                }
                // The adapter is created on the first success. Later, load-more appends and every
                // other type replaces the data.
                if (listAdapter != null) {
                    if (type == 2) {
                        listAdapter.addDataList(page.getContent());
                    } else {
                        listAdapter.setDataList(page.getContent());
                    }
                } else {
                    listAdapter = new PointListAdapter(page.getContent());
                    listView.setAdapter(listAdapter);
                }
                // Example: with 4 total pages, page 2 reports more (4 > 3) and page 3 reports none
                // (4 > 4 fails).
                listView.onLoadMoreComplete(page.getTotalPages() > listReq.getPage() + 1);
            }

            @Override
            protected void onError(com.selsara.medicineguide.vo.Error error) {
                super.onError(error);

                if (type == 1) {
                    listView.onPullRefreshComplete(false);
                } else if (type == 2) {
                    // Undoes the increment so a retried load-more requests the same page, and true
                    // keeps load-more enabled.
                    listReq.setPage(listReq.getPage() - 1);
                    listView.onLoadMoreComplete(true);
                }
            }
        }.execute("/user/listPoint", listReq, new TypeToken<PageRsp<Point>>() {});
    }

    private final class PointListAdapter extends HolderListAdapter<PointListAdapter.Holder, Point> {

        PointListAdapter(List<Point> dataList) {
            super(dataList, Holder.class);
        }

        @Override
        protected View onCreateItemView(ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.item_point, parent, false);
        }

        @Override
        protected void onFillItemView(int position, View itemView, Holder holder, Point item) {
            holder.time.setText(String.format("%tF", item.getCreateTime()));
            holder.type.setText(item.getTypeDesc());
            // %+d always prints a sign: 5 shows "+5", -3 shows "-3" and 0 shows "+0".
            holder.value.setText(String.format("%+d", item.getValue()));
        }

        final class Holder {
            TextView time;
            TextView type;
            TextView value;
        }

    }

}
