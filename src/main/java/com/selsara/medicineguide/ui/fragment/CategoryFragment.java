/*
 * Shows one category's columns as swipeable tabs: a tab strip bound to a ViewPager whose pages
 * come from a column list fetched from the server. Instances are built by create, whose arguments
 * onCreate reads. onViewCreated finds the views and calls getColumns, whose success callback
 * stores columnList and rebuilds every page in setPagers. The follow menu item is open only to a
 * logged-in user, meaning a "token" key exists in the "config" preferences; it lets the user check
 * and reorder followed columns in a dialog, and saving them calls getColumns again.
 * onActivityResult uses columnList and topLine to turn a returned column id into a page index.
 */
package com.selsara.medicineguide.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.gson.reflect.TypeToken;
import com.selsara.medicineguide.R;
import com.selsara.medicineguide.tool.HttpRequestTask;
import com.selsara.medicineguide.ui.LoginActivity;
import com.selsara.medicineguide.ui.SearchActivity;
import com.selsara.medicineguide.vo.Column;
import com.selsara.medicineguide.widget.ColumnFragmentPagerAdapter;
import com.selsara.medicineguide.widget.DragSortListView;
import com.selsara.medicineguide.widget.HolderListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类Fragment
 */
public class CategoryFragment extends Fragment {
    /** 栏目列表 */
    private List<Column> columnList;
    /** 分类ID */
    private long categoryId;
    /** 是否显示头条 */
    private boolean topLine;

    private TabLayout columnLayout;
    private ViewPager viewPager;
    /**
     * Replaced by a new instance on every setPagers call; onActivityResult only reads it after
     * columnList is set, and columnList is set just before setPagers runs.
     */
    private ColumnFragmentPagerAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Both values come from the Bundle built in create. A fragment made without those
        // arguments gets null from getArguments and fails here.
        super.onCreate(savedInstanceState);
        // 读取分类参数
        categoryId = getArguments().getLong("categoryId");
        topLine = getArguments().getBoolean("topLine");
    }

    /**
     * 创建Fragment
     */
    public static CategoryFragment create(long categoryId, boolean topLine) {
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("categoryId", categoryId);
        bundle.putBoolean("topLine", topLine);
        // Without this flag the host never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        categoryFragment.setHasOptionsMenu(true);
        categoryFragment.setArguments(bundle);
        return categoryFragment;
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.activity_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Following columns needs a logged-in user. The only login check is whether the "token"
        // key exists; its value is never examined.
        if (item.getItemId() == R.id.action_attention) {
            SharedPreferences preferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
            if (preferences.contains("token")) {
                setAttendColumns();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle("温馨提示")
                        .setMessage("登录后即可自定义您关注的栏目，要前往登录页面吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        } else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(getActivity(), SearchActivity.class));
        } else {
            // Items not handled here fall back to the default handling, which reports them as
            // unconsumed so other handlers can still take them.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.activity_main);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
        columnLayout = (TabLayout) view.findViewById(R.id.column);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // Loading starts only after both views are found, because setPagers uses them when the
        // response arrives.
        getColumns();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a request code 1 result that carries data is handled, and only once the columns
        // have loaded, since the page index is computed from columnList.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && columnList != null) {
            long columnId = data.getLongExtra("columnId", 0);
            // columnList[i-1] sits at page i, after 推荐, or at page i + 1 when 头条 (topLine)
            // comes first.
            for (int i = 1; i <= columnList.size(); i++) {
                if (columnList.get(i - 1).getId() == columnId) {
                    // For example, if the id matches columnList.get(2), then i is 3, so the page
                    // is 4 with topLine and 3 without it.
                    int page = topLine ? i + 1 : i;
                    // A target page at most one away from the current page is refreshed explicitly
                    // before switching; a page further away is only switched to. With current page
                    // 3 and target 4 the difference is 1, so it refreshes; with current page 0 the
                    // difference is 4, so it does not.
                    if (Math.abs(viewPager.getCurrentItem() - page) < 2) {
                        ((ColumnFragment) adapter.getItem(page)).refresh();
                    }
                    viewPager.setCurrentItem(page);
                    // The first matching id ends the search, and an id with no match leaves the
                    // current page unchanged.
                    return;
                }
            }
        }
    }

    /**
     * Logged-in users get their own column list from the user endpoint, and everyone else gets the
     * category's general list. Each success replaces columnList and rebuilds all pages, so calling
     * this again after the followed columns change resets the tabs to the new list.
     */
    public void getColumns() {
        SharedPreferences preferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        boolean logged = preferences.contains("token");
        new HttpRequestTask<List<Column>>(getActivity()) {
            @Override
            protected void onSuccess(List<Column> data) {
                columnList = data;
                setPagers();
            }
        }.execute((logged ? "/column/user/list/category/" : "/column/list/category/") + categoryId, new TypeToken<List<Column>>(){});
    }

    private void setPagers() {
        // The adapter is rebuilt from scratch each time. Page order is 头条 only when topLine is
        // set, then 推荐 for this category id, then one page per column in the server's order.
        adapter = new ColumnFragmentPagerAdapter(getChildFragmentManager());
        if (topLine) adapter.addFragment(ColumnFragment.create(0, 0), "头条");
        adapter.addFragment(ColumnFragment.create(categoryId, 0), "推荐");
        for (Column column: columnList) {
            adapter.addFragment(ColumnFragment.create(column), column.getName());
        }
        viewPager.setAdapter(adapter);
        // The tab strip is bound only after setAdapter, so it takes its tabs from the adapter just
        // set.
        columnLayout.setupWithViewPager(viewPager);
    }

    // ----------------------------
    // 弹窗设置关注栏目
    // ----------------------------
    private void setAttendColumns() {
        // 获取所有栏目
        new HttpRequestTask<List<Column>>(getActivity()) {
            // Two requests run in sequence: all columns of the category first, then the user's
            // followed columns inside its callback, so both lists are ready when the dialog is
            // built. The parameter columnList shadows the field, and the field is left unchanged
            // here.
            @Override
            protected void onSuccess(final List<Column> columnList) {
                // 获取关注栏目
                new HttpRequestTask<List<Column>>(getActivity()) {
                    @Override
                    protected void onSuccess(final List<Column> attendList) {
                        // 编辑关注栏目
                        for (Column column: attendList) {
                            // Followed columns start checked and stay at the top in the order the
                            // server returned them.
                            column.setChecked(true);
                        }
                        // Each category column whose id is not among the followed ones is appended
                        // unchecked. With all columns [A,B,C] and followed [C,A], the dialog shows
                        // C checked, A checked, then B unchecked. Ids are compared with equals
                        // because getId returns an object.
                        for (Column column: columnList) {
                            boolean exists = false;
                            for (Column attend: attendList) {
                                if (column.getId().equals(attend.getId())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                column.setChecked(false);
                                attendList.add(column);
                            }
                        }
                        // 设置弹窗
                        DragSortListView listView = new DragSortListView(getActivity());
                        // The adapter works on attendList itself, so the confirm button reads back
                        // the drag reorders and check changes made in the dialog from attendList.
                        listView.setAdapter(new ColumnListAdapter(attendList));
                        listView.setDragHandle(R.id.sort);
                        // 构建弹窗
                        new AlertDialog.Builder(getContext())
                                .setView(listView)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Checked ids are collected in the list's current,
                                        // possibly reordered order, so the user's order is what
                                        // gets sent and unchecked columns are left out. Cancel
                                        // only closes the dialog and sends nothing.
                                        final List<Long> idList = new ArrayList<>();
                                        for (Column column: attendList) {
                                            if (column.getChecked()) idList.add(column.getId());
                                        }
                                        // 请求修改关注栏目
                                        new HttpRequestTask<Object>(getActivity()) {
                                            @Override
                                            protected void onSuccess(Object data) {
                                                // Once the server accepts the change, the tab pages
                                                // are rebuilt from the refreshed followed list.
                                                getColumns(); // 重新获取栏目
                                            }
                                        }.execute("/column/user/attention/category/" + categoryId, idList);
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                }.execute("/column/user/list/category/" + categoryId, new TypeToken<List<Column>>(){});
            }
        }.execute("/column/list/category/" + categoryId, new TypeToken<List<Column>>(){});
    }

    /**
     * 栏目列表适配器
     */
    class ColumnListAdapter extends HolderListAdapter<ColumnListAdapter.Holder, Column> implements DragSortListView.Listener {

        ColumnListAdapter(List<Column> data) {
            super(data, Holder.class);
            // list holds the same object as data, so drop reorders exactly the list the dialog's
            // confirm button reads.
            this.list = data;
        }

        @Override
        protected View onCreateItemView(ViewGroup parent) {
            return getActivity().getLayoutInflater().inflate(R.layout.item_column, parent, false);
        }

        @Override
        protected void onFillItemView(int position, View view, Holder holder, final Column column) {
            holder.name.setText(column.getName());
            // The old listener is cleared before setChecked so that, for a recycled row, setting
            // the new state does not write into the column that row showed before.
            holder.name.setOnCheckedChangeListener(null);
            holder.name.setChecked(column.getChecked());
            holder.name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    column.setChecked(isChecked);
                }
            });
        }

        List<Column> list;

        @Override
        public void drop(int from, int to) {
            if (from != to) {
                // Removing and then inserting at to moves one item: [A,B,C,D] with from 0 and to 2
                // becomes [B,C,D], then [B,C,A,D]. When from equals to, nothing changes and no
                // redraw happens.
                list.add(to, list.remove(from));
                notifyDataSetChanged();
            }
        }

        final class Holder {
            /**
             * The row's check box also carries the column name as its text.
             */
            CheckBox name;
        }
    }

}
