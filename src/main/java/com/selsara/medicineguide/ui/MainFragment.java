/*
 * Builds a category screen from a toolbar, a tab strip and a pager whose pages are
 * ColumnFragments, one per column fetched from /columns for this fragment's category.
 * onActivityCreated installs the toolbar and calls listColumn, which shows a loader, fetches the
 * columns, keeps only the leading favorites when the user has an access token, prepends fixed tabs
 * and sets a new pager adapter. The favorite menu action fetches the same list into a dialog of
 * checkboxes that can be dragged into a new order; confirming PUTs the checked ids and then runs
 * listColumn again. The publish button and the favorite action send users without an access token
 * to LoginActivity instead.
 */
package com.selsara.medicineguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.selsara.medicineguide.R;
import com.selsara.medicineguide.ui.fragment.ColumnFragment;
import com.selsara.medicineguide.widget.DragSortListView;
import com.selsara.medicineguide.widget.HolderListAdapter;
import com.selsara.medicineguide.util.HttpClient;
import com.selsara.medicineguide.vo.Column;
import com.selsara.medicineguide.vo.UpdateFavoriteColumnReq;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Null until onActivityCreated; every network callback and click handler dereferences it.
     */
    private BaseActivity context;
    /**
     * Tab index of this fragment in its host; 0 adds two extra fixed tabs in listColumn.
     */
    private int position;
    private long categoryId;
    private Toolbar toolbar;
    private TabLayout columnTab;
    private ViewPager viewPager;
    private LinearLayout pageLoader;

    /**
     * Values go into the arguments bundle, which onCreate reads back; setHasOptionsMenu makes the
     * framework call onCreateOptionsMenu and onOptionsItemSelected.
     */
    static MainFragment newInstance(int position, long categoryId) {
        MainFragment mainFragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putLong("category-id", categoryId);
        mainFragment.setArguments(args);
        mainFragment.setHasOptionsMenu(true);
        return mainFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Requires arguments set by newInstance; a fragment built any other way has none and fails
        // here.
        this.position = arguments.getInt("position");
        this.categoryId = arguments.getLong("category-id");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_main, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.fragment_main);

        columnTab = view.findViewById(R.id.column_tab);
        viewPager = view.findViewById(R.id.view_pager);
        pageLoader = view.findViewById(R.id.page_loader);

        view.findViewById(R.id.publish).setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before listColumn, which uses context at once; a host activity that is not a
        // BaseActivity throws ClassCastException.
        context = (BaseActivity) getActivity();

        context.setSupportActionBar(toolbar);

        this.listColumn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            this.startActivity(new Intent(this.context, SearchActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_favorite) {
            this.selectFavoriteColumns();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.publish) {
            // A null token is treated as signed out.
            if (this.context.getAccessToken() == null) {
                this.startActivity(new Intent(this.context, LoginActivity.class));
                return;
            }
            WebActivity.open(this.context, "/center/articles/publish?categoryId=" + this.categoryId);
        }
    }

    void listColumn() {
        this.context.showLoader(this.pageLoader);
        // Each call fetches again and replaces the whole pager adapter, so it serves both the
        // first load and reloads after retries or favorite changes.
        HttpClient.get("/columns", new HttpClient.Callback<List<Column>>(this.context) {

            @Override
            public void onBuildUrl(HttpUrl.Builder builder) {
                builder.addQueryParameter("categoryId", String.valueOf(categoryId));
                builder.setQueryParameter("sort", "order,desc");
            }

            @Override
            public void onSuccess(List<Column> columns) {
                context.hideLoader(pageLoader);
                // When signed in, only the leading run of favorites is kept: the loop stops at the
                // first column whose flag is null or false. For example [A fav, B fav, C, D fav]
                // becomes [A, B]. Signed out, all columns stay.
                if (context.getAccessToken() != null) {
                    List<Column> favoriteColumns = new ArrayList<>();
                    for (Column column : columns) {
                        if (column.isFavorite() == null || !column.isFavorite()) {
                            break;
                        }
                        favoriteColumns.add(column);
                    }
                    columns = favoriteColumns;
                }
                columns.add(0, new Column(categoryId, "推荐"));
                if (position == 0) {
                    columns.add(0, new Column("本地"));
                    columns.add(0, new Column("头条"));
                }
                viewPager.setAdapter(new ArticleFragmentPagerAdapter(getChildFragmentManager(), columns));
                columnTab.setupWithViewPager(viewPager);
            }

            @Override
            public void onError(com.selsara.medicineguide.vo.Error error) {
                // Retrying reruns the whole load, loader included.
                context.showError(pageLoader, error.getMessage(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listColumn();
                    }
                });
            }
        });
    }

    /**
     * 选择关注的栏目
     */
    private void selectFavoriteColumns() {
        if (this.context.getAccessToken() == null) {
            this.startActivity(new Intent(this.context, LoginActivity.class));
            return;
        }
        // Same query as listColumn but unfiltered, so unchecked columns are listed too and can be
        // ticked.
        HttpClient.get("/columns", new HttpClient.Callback<List<Column>>(this.context) {

            @Override
            public void onBuildUrl(HttpUrl.Builder builder) {
                builder.addQueryParameter("categoryId", String.valueOf(categoryId));
                builder.setQueryParameter("sort", "order,desc");
            }

            @Override
            public void onSuccess(final List<Column> columns) {
                // The adapter holds this same columns list, so checkbox changes and drags edit it
                // directly, and the confirm handler below reads those edits.
                final DragSortListView listView = new DragSortListView(context);
                int padding = context.getResources().getDimensionPixelSize(R.dimen.spacing_normal);
                listView.setPadding(padding, padding / 2, padding, 0);
                listView.setAdapter(new ColumnListAdapter(columns));
                listView.setDragHandle(R.id.sort);

                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("我关注的栏目")
                        .setView(listView)
                        .setPositiveButton("确定", null)
                        .setNegativeButton("取消", null)
                        .create();

                // The buttons exist only once the dialog is shown. A listener set on the button
                // itself replaces the dialog's own click handling, so the dialog stays open until
                // the PUT succeeds instead of closing on tap.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Ids are added in the list's current order, so the request
                                // carries the dragged order of the checked columns only.
                                UpdateFavoriteColumnReq request = new UpdateFavoriteColumnReq(categoryId);
                                for (Column column : columns) {
                                    if (Boolean.TRUE.equals(column.isFavorite())) {
                                        request.getColumnIds().add(column.getId());
                                    }
                                }
                                HttpClient.put("/columns/multiple/favorite", request, new HttpClient.Callback<Void>(context) {
                                    @Override
                                    public void onSuccess() {
                                        // On success the dialog closes and the tabs reload with
                                        // the new favorites.
                                        dialog.dismiss();
                                        listColumn();
                                    }
                                });
                            }
                        });
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Binds each Column to a checkbox row; a row's tag holds its position so the shared check
     * listener can find the item, and drops move items within the list.
     */
    class ColumnListAdapter extends HolderListAdapter<ColumnListAdapter.Holder, Column> implements DragSortListView.Listener, CompoundButton.OnCheckedChangeListener {

        List<Column> list;

        ColumnListAdapter(List<Column> list) {
            super(list, Holder.class);
            this.list = list;
        }

        @Override
        protected View onCreateItemView(ViewGroup parent) {
            return context.getLayoutInflater()
                    .inflate(R.layout.item_column, parent, false);
        }

        @Override
        protected void onInitItemView(View itemView, Holder holder) {
            holder.name.setOnCheckedChangeListener(this);
        }

        @Override
        protected void onFillItemView(int position, View itemView, Holder holder, Column item) {
            // The tag is set before setChecked because setChecked fires onCheckedChanged, which
            // reads the tag; with a stale tag a recycled row would write its value into the
            // previous item.
            holder.name.setTag(position);
            holder.name.setText(item.getName());
            holder.name.setChecked(Boolean.TRUE.equals(item.isFavorite()));
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // The tag is the row position boxed as an Integer by onFillItemView.
            Column column = this.getItem((int) compoundButton.getTag());
            // Updates the shared list in place; nothing is sent until the dialog's confirm button
            // is pressed.
            column.setFavorite(checked);
        }

        @Override
        public void drop(int from, int to) {
            // Remove-then-insert moves one item: for [A, B, C], drop(0, 2) gives [B, C] and then
            // [B, C, A]. The adapter is then told to rebind the rows so their tags match the new
            // positions.
            if (from != to) {
                list.add(to, list.remove(from));
                notifyDataSetChanged();
            }
        }

        final class Holder {
            CheckBox name;
        }
    }

    class ArticleFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * The list passed in by listColumn after the fixed tabs were prepended; its order is the
         * tab order.
         */
        private List<Column> columns;

        ArticleFragmentPagerAdapter(FragmentManager fm, List<Column> columns) {
            super(fm);
            this.columns = columns;
        }

        @Override
        public int getCount() {
            return this.columns.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Called by the pager only when it has no fragment for this column yet.
            return ColumnFragment.create(this.columns.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Pages are kept by column, so a reloaded tab list never shows another column's page;
            // the fixed tabs, which have no id, keep a key of their own.
            Long id = this.columns.get(position).getId();
            // Fixed tabs have no id, so position 0 maps to -1 and position 1 to -2, kept clear of
            // the ids fetched columns carry.
            return id != null ? id : -1 - position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab strip takes its labels from here via setupWithViewPager.
            return this.columns.get(position).getName();
        }
    }
}
