/*
 * Stand-in for android-wheel's kankan.wheel.widget.WheelView (the library is not served by Maven
 * Central). A small working wheel picker with only the members the app calls: it shows the current
 * row between its neighbours, moves one row per row-height dragged, and tells its changing and
 * scrolling listeners.
 */
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Vertical wheel of rows from a {@link WheelViewAdapter}; the middle row is the current item.
 */
public class WheelView extends LinearLayout {

    /** Rows shown above and below the current one. */
    private static final int SIDE_ITEMS = 1;

    private WheelViewAdapter viewAdapter;

    private int currentItem = 0;

    private boolean cyclic = false;

    private boolean scrolling = false;

    private float lastY;

    private float dragged;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    /**
     * Layout constructor.
     */
    public WheelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Sets the rows' adapter and shows its rows from the current item.
     *
     * @param viewAdapter the adapter
     */
    public void setViewAdapter(final WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        if (viewAdapter == null || currentItem >= viewAdapter.getItemsCount()) {
            currentItem = 0;
        }
        buildRows();
    }

    /**
     * Sets whether the rows wrap around from the last to the first.
     *
     * @param cyclic true to wrap
     */
    public void setCyclic(final boolean cyclic) {
        this.cyclic = cyclic;
        buildRows();
    }

    /**
     * @return the index of the current row
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Sets the current row; an index outside the rows wraps when cyclic, else is ignored.
     *
     * @param index the row
     */
    public void setCurrentItem(final int index) {
        setCurrentItem(index, false);
    }

    /**
     * Sets the current row; this stand-in moves at once whether animated or not.
     *
     * @param index the row
     * @param animated whether the move is animated
     */
    public void setCurrentItem(final int index, final boolean animated) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        int item = index;
        if (item < 0 || item >= count) {
            if (!cyclic) {
                return;
            }
            item = ((item % count) + count) % count;
        }
        if (item != currentItem) {
            int old = currentItem;
            currentItem = item;
            buildRows();
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
        }
    }

    /**
     * @param listener told of each change of the current row
     */
    public void addChangingListener(final OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /**
     * @param listener told when a drag starts and ends
     */
    public void addScrollingListener(final OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Ends a drag in progress, telling the scrolling listeners.
     */
    public void stopScrolling() {
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = event.getY();
            dragged = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            dragged += event.getY() - lastY;
            lastY = event.getY();
            if (!scrolling && Math.abs(dragged) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                scrolling = true;
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
            }
            if (scrolling) {
                float rowHeight = Math.max(1f, getHeight() / (float) (2 * SIDE_ITEMS + 1));
                while (Math.abs(dragged) >= rowHeight) {
                    // dragging down brings the previous row into the middle
                    int step = dragged > 0 ? -1 : 1;
                    dragged += step * rowHeight;
                    setCurrentItem(currentItem + step);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            stopScrolling();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Puts the current row and its neighbours into the layout.
     */
    private void buildRows() {
        removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        for (int offset = -SIDE_ITEMS; offset <= SIDE_ITEMS; offset++) {
            int index = currentItem + offset;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            View row = index >= 0 && index < count ? viewAdapter.getItem(index, null, this)
                    : viewAdapter.getEmptyItem(null, this);
            if (row == null) {
                row = new View(getContext());
            }
            row.setSelected(offset == 0);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
            params.gravity = Gravity.CENTER;
            addView(row, params);
        }
    }
}
