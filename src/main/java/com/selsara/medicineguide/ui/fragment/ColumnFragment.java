/*
 * Shows a pull-to-refresh, load-more list of articles chosen by column id, by category id, or by
 * neither. create stores the ids in the arguments Bundle, and onCreate reads them along with a
 * fresh PageReq whose page field acts as the shared cursor. View creation, refresh, pull refresh
 * and load more each set that page and call getArticleList with a type code. Its callback replaces
 * or appends the items, builds the adapter on the first success, and tells the list whether more
 * pages remain.
 */
package com.selsara.medicineguide.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.req.PageReq;
import com.selsara.medicineguide.rsp.PageRsp;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.vo.Article;
import com.selsara.medicineguide.vo.Column;
import com.selsara.medicineguide.widget.ArticleListAdapter;
import com.selsara.medicineguide.widget.ListView;

/**
 * 栏目文章列表Fragment：有栏目ID时列出该栏目的文章，只有分类ID时列出该分类的推荐，都没有时列出头条
 */
public class ColumnFragment extends Fragment implements ListView.OnPullRefreshListener, ListView.OnLoadMoreListener {
    /** 分类ID */
    private long categoryId;
    /** 栏目ID */
    private long columnId;

    private PageReq listReq;
    private ListView listView;
    private ArticleListAdapter listAdapter;

    /**
     * 创建Fragment
     */
    public static ColumnFragment create(long categoryId, long columnId) {
        ColumnFragment columnFragment = new ColumnFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("categoryId", categoryId);
        bundle.putLong("columnId", columnId);
        columnFragment.setArguments(bundle);
        return columnFragment;
    }

    /**
     * Null ids become 0, which getArticleList treats as absent. For example, a Column with
     * categoryId 5 and no id lists /article/list/category/5.
     */
    public static ColumnFragment create(Column column) {
        return create(column.getCategoryId() != null ? column.getCategoryId() : 0,
                column.getId() != null ? column.getId() : 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryId = getArguments().getLong("categoryId");
        columnId = getArguments().getLong("columnId");
        listReq = new PageReq();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_column, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setPullRefreshEnabled(this);
        listView.setLoadMoreEnabled(this);
        // 视图重建后从第一页重新加载
        listAdapter = null;
        // The adapter was cleared just above, so the next success builds a new adapter and
        // attaches it to this new list view, instead of updating one bound to the destroyed view.
        refresh();
        return view;
    }

    /**
     * 重新加载第一页
     */
    public void refresh() {
        listReq.setPage(0);
        getArticleList(0);
    }

    @Override
    public void onPullRefresh() {
        // Same page reset as refresh, but type 1, so the pull indicator is completed afterwards.
        listReq.setPage(0);
        getArticleList(1);
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request. onError steps it back, so a failed load can be
        // retried on the same page.
        listReq.setPage(listReq.getPage() + 1);
        getArticleList(2);
    }

    // type: 0 initial load, 1 pull refresh, 2 load more
    private void getArticleList(final int type) {
        String path;
        // A column id takes precedence over a category id. For example, columnId 0 with categoryId
        // 3 requests /article/list/category/3.
        if (columnId > 0) {
            path = "/article/list/column/" + columnId;
        } else if (categoryId > 0) {
            path = "/article/list/category/" + categoryId;
        } else {
            path = "/article/list";
        }
        new HttpRequestTask<PageRsp<Article>>(getActivity()) {
            @Override
            protected void onSuccess(PageRsp<Article> page) {
                // Only a pull refresh has an indicator to close.
                if (type == 1) {
                    listView.onPullRefreshComplete(true);
                }
                // Types 0 and 1 replace the items and type 2 appends them. With no adapter yet,
                // any type builds one from this page.
                if (listAdapter != null) {
                    if (type == 2) {
                        listAdapter.addDataList(page.getContent());
                    } else {
                        listAdapter.setDataList(page.getContent());
                    }
                } else {
                    listAdapter = new ArticleListAdapter(getActivity(), page.getContent());
                    listView.setAdapter(listAdapter);
                    listView.setOnItemClickListener(listAdapter);
                }
                // Load more stays enabled while pages remain past the current one. With 3 total
                // pages, page 1 gives 3 > 2, so more remains; page 2 gives 3 > 3, which is false.
                listView.onLoadMoreComplete(page.getTotalPages() > listReq.getPage() + 1);
            }

            @Override
            protected void onError(com.selsara.medicineguide.vo.Error error) {
                super.onError(error);
                if (type == 1) {
                    listView.onPullRefreshComplete(false);
                } else if (type == 2) {
                    // Undoes the increment made in onLoadMore, so the next attempt asks for the
                    // same page, and load more stays enabled to allow it. A failed initial load
                    // leaves the list untouched.
                    listReq.setPage(listReq.getPage() - 1);
                    listView.onLoadMoreComplete(true);
                }
            }
        }.execute(path, listReq, new TypeToken<PageRsp<Article>>() {});
    }
}
