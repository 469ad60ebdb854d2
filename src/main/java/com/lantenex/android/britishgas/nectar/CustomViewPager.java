package com.lantenex.android.britishgas.nectar;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * This is class intercept parent's on touch events
 *
 */
public class CustomViewPager extends ViewPager {
    /**
     * Drives interception: only scrolls that move more vertically than horizontally let the pager
     * intercept.
     */
    private GestureDetector gestureDetector;
    /**
     * Constructor for <code>CustomViewPager</code>
     *
     * @param context
     *            {@link Context}
     * @param attrs
     *            {@link AttributeSet}
     */
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new VerticalScrollListener());
        // A zero length turns off the fading edge drawn at the pager's scrolled ends.
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepts only if the pager itself would and the gesture is mostly vertical. The
        // non-short-circuit & lets both the pager and the detector see every event.
        return super.onInterceptTouchEvent(ev) & gestureDetector.onTouchEvent(ev);
    }

    /**
     * Constructor for <code>CustomViewPager</code>
     *
     * @param context
     *            {@link Context}
     */
    public CustomViewPager(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new VerticalScrollListener());
    }

    /**
     * This class helps to identify the vertical swipe of view pager
     *
     */
    final class VerticalScrollListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * distanceX and distanceY are the movement since the previous scroll event; e.g. 3 and -8
         * count as vertical.
         */
        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
