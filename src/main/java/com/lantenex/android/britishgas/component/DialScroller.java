/*
 * A ScrollView that scrolls itself but never takes touch events away from its children.
 */
package com.lantenex.android.britishgas.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DialScroller extends ScrollView {

	public DialScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DialScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialScroller(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// super still runs so the scroll view tracks the gesture, yet returning false leaves every
		// event to the child views.
		super.onInterceptTouchEvent(ev);
		return false;
	}

}
