/*
 * Horizontal scroll view that reports each scroll change to an optional SizeListener, passing only
 * the new and previous horizontal offsets.
 */
package com.lantenex.android.britishgas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class BGObservableScrollView extends HorizontalScrollView {
    private SizeListener listener = null;

    public BGObservableScrollView(Context context) {
        super(context);
    }

    public BGObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BGObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public final void setScrollListener(SizeListener l) {
        this.listener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Vertical offsets are dropped: scrolling 40 px right from 200 calls the listener with
        // (240, 200).
        if (listener != null) {
            listener.onDimensionsChanged(l, oldl);
        }
    }
}
