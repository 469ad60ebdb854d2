package com.lantenex.android.britishgas.explore.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that stops its parent from intercepting the rest of a gesture once it has claimed it,
 * so scrolling containers do not take its horizontal swipes.
 */
public class ExploreAppCustomViewPager extends ViewPager {

    public ExploreAppCustomViewPager(Context context, AttributeSet attrs) {
        super(context,attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /* Prevent parent from intercepting swipe events ( if user is swiping left/right on the view pager ) */
        boolean eventHandled = super.onInterceptTouchEvent(ev);
        // The parent is only blocked when the pager handled the event. Otherwise the parent keeps
        // its normal handling.
        if (eventHandled) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return eventHandled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        /* Prevent parent from intercepting swipe events ( if user is swiping left/right on the view pager ) */
        boolean eventHandled = super.onTouchEvent(ev);
        if (eventHandled) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return eventHandled;
    }
}
