/*
 * Handles row dragging by intercepting touches in dispatchTouchEvent. ACTION_DOWN calls startDrag,
 * which records the row, its position and the start y only when the touch lands inside that row's
 * visible handle view. While dragView is set, moves translate the row and the list's own touch
 * handling is skipped. ACTION_UP turns both positions into indices without headers, clamps the
 * target, restores the row in endDrag and hands from and to to the adapter if it implements
 * Listener.
 */
package com.selsara.medicineguide.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * A ListView whose rows are dragged by their handle view (see {@link #setDragHandle}). On release
 * the move goes to the adapter's {@link Listener#drop}, if the adapter is a Listener. Touches
 * elsewhere reach the list and its rows as usual.
 */
public class DragSortListView extends android.widget.ListView {

    public interface Listener {
        void drop(int from, int to);
    }

    /**
     * Zero means no handle was set, and startDrag then never begins a drag.
     */
    private int handleId;
    private View dragView;
    private int dragPosition;
    private float dragStartY;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragHandle(int viewId) {
        handleId = viewId;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(ev);
        }
        // With no active drag every event goes to the normal list handling, so clicks and scrolls
        // still work.
        if (dragView == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is measured from the down position, so the row follows the finger.
                dragView.setTranslationY(ev.getY() - dragStartY);
                break;
            case MotionEvent.ACTION_UP:
                // Indices leave out header rows: with one header, a drag from list position 3
                // gives from = 2.
                int from = dragPosition - getHeaderViewsCount();
                int to = positionAt(ev.getY()) - getHeaderViewsCount();
                // Clamps to the data rows: with 1 header, 5 data rows and 1 footer, getCount() is
                // 7, so to ends between 0 and 7-1-1-1 = 4.
                to = Math.max(0, Math.min(to, getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1));
                // The row's look is reset before the adapter hears of the drop.
                endDrag();
                ListAdapter adapter = getAdapter();
                // With headers or footers, getAdapter returns a HeaderViewListAdapter wrapper, so
                // the inner adapter is unwrapped before the Listener check.
                if (adapter instanceof HeaderViewListAdapter) {
                    adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                }
                if (adapter instanceof Listener) {
                    ((Listener) adapter).drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Returning true consumes every event of an active drag, including the one that ends it.
        return true;
    }

    private void startDrag(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        int position = pointToPosition(x, y);
        // A drag starts only on a data row; invalid, header and footer positions are rejected.
        if (handleId == 0 || position == INVALID_POSITION || position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount()) {
            return;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(handleId);
        if (handle == null || !handle.isShown()) {
            return;
        }
        Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        // Maps the handle's bounds into this list's coordinates so they can be compared with the
        // touch point.
        offsetDescendantRectToMyCoords(handle, rect);
        if (rect.contains(x, y)) {
            dragView = row;
            dragPosition = position;
            dragStartY = y;
            row.setAlpha(0.7f);
            // Lifts the row by 8 dp, converted to pixels by the screen density.
            row.setTranslationZ(8 * getResources().getDisplayMetrics().density);
            if (getParent() != null) {
                // Stops ancestor views from intercepting the rest of the gesture while the row is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /** The list position of the row under y, by the rows' laid-out places (ignoring the drag). */
    private int positionAt(float y) {
        int position = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            // Keeps the last child whose top is at or above y; a y above every child leaves the
            // first visible position.
            if (y >= getChildAt(i).getTop()) {
                position = getFirstVisiblePosition() + i;
            }
        }
        return position;
    }

    private void endDrag() {
        // Both callers run only while dragView is set, since dispatchTouchEvent returns earlier
        // when it is null.
        dragView.setTranslationY(0);
        dragView.setTranslationZ(0);
        dragView.setAlpha(1);
        dragView = null;
    }
}
