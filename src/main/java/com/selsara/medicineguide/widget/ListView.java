package com.selsara.medicineguide.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A ListView that refreshes when pulled down at its top past a threshold and loads more when its
 * last row shows. The header and footer that say so are TextViews, each in a frame that collapses
 * (to one pixel) while its text is hidden.
 */
public class ListView extends android.widget.ListView {

    public interface OnPullRefreshListener {
        void onPullRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnPullRefreshListener pullRefreshListener;
    private OnLoadMoreListener loadMoreListener;
    private TextView headerText, footerText;
    private final float threshold;
    private float pullStartY = -1;
    private boolean refreshing, loading, hasMore;
    // The last row and row count at the last load-more, so a failed load is retried only after the
    // list has moved or changed.
    private int loadLast = -1, loadCount = -1;
    // Whether more pages remain, per adapter, so a list that switches adapters keeps each one's state.
    private final Map<ListAdapter, Boolean> hasMoreByAdapter = new WeakHashMap<>();
    private ListAdapter adapter;

    public ListView(Context context) {
        this(context, null);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = 60 * getResources().getDisplayMetrics().density;
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                checkLoadMore();
            }
        });
    }

    public void setPullRefreshEnabled(OnPullRefreshListener listener) {
        if (headerText == null) {
            headerText = addTextRow(true);
        }
        pullRefreshListener = listener;
    }

    public void setLoadMoreEnabled(OnLoadMoreListener listener) {
        if (footerText == null) {
            footerText = addTextRow(false);
        }
        loadMoreListener = listener;
    }

    public void onPullRefreshComplete(boolean success) {
        refreshing = false;
        headerText.setVisibility(GONE);
        if (success) {
            loadLast = -1;
        }
    }

    public void onLoadMoreComplete(boolean hasMore) {
        loading = false;
        this.hasMore = hasMore;
        hasMoreByAdapter.put(adapter, hasMore);
        footerText.setVisibility(GONE);
        checkLoadMore();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // An adapter has no pages to load until its owner says more remain.
        this.adapter = adapter;
        loading = false;
        hasMore = Boolean.TRUE.equals(hasMoreByAdapter.get(adapter));
        loadLast = -1;
        if (footerText != null) {
            footerText.setVisibility(GONE);
        }
        super.setAdapter(adapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pullRefreshListener != null && !refreshing) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pullStartY = -1;
                    // fall through: a pull starts where the finger is while the list is at its top
                case MotionEvent.ACTION_MOVE:
                    if (!isAtTop()) {
                        pullStartY = -1;
                    } else if (pullStartY < 0) {
                        pullStartY = ev.getY();
                    } else {
                        float distance = ev.getY() - pullStartY;
                        if (distance > 0) {
                            showHeader(distance > threshold ? "释放刷新" : "下拉刷新", (int) Math.min(distance, threshold) / 2);
                        } else {
                            headerText.setVisibility(GONE);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (pullStartY >= 0 && ev.getY() - pullStartY > threshold) {
                        refreshing = true;
                        showHeader("正在刷新…", 0);
                        pullRefreshListener.onPullRefresh();
                    } else {
                        headerText.setVisibility(GONE);
                    }
                    pullStartY = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    headerText.setVisibility(GONE);
                    pullStartY = -1;
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    private void showHeader(String text, int extraPadding) {
        int padding = headerText.getPaddingBottom();
        headerText.setPadding(0, padding + extraPadding, 0, padding);
        headerText.setText(text);
        headerText.setVisibility(VISIBLE);
    }

    private void checkLoadMore() {
        if (loadMoreListener == null || !hasMore || loading || getAdapter() == null) {
            return;
        }
        int last = getLastVisiblePosition();
        int count = getCount();
        // The last data row sits just above the footers.
        if (last < count - getFooterViewsCount() - 1) {
            loadLast = -1;
            return;
        }
        if (last == loadLast && count == loadCount) {
            return;
        }
        loadLast = last;
        loadCount = count;
        loading = true;
        footerText.setText("加载中…");
        footerText.setVisibility(VISIBLE);
        loadMoreListener.onLoadMore();
    }

    private TextView addTextRow(boolean header) {
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, padding, 0, padding);
        text.setVisibility(GONE);
        FrameLayout frame = new FrameLayout(getContext());
        // One pixel even when collapsed: the list skips a row of no height above its first row.
        frame.setMinimumHeight(1);
        frame.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        if (header) {
            addHeaderView(frame, null, false);
        } else {
            addFooterView(frame, null, false);
        }
        return text;
    }
}
