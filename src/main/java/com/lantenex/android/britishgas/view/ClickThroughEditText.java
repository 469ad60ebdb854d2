/*
 * EditText whose touch handling is unchanged: onTouchEvent only logs whether the standard handling
 * consumed the event and returns that same result.
 */
package com.lantenex.android.britishgas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lantenex.android.britishgas.testing.TestLog;

@Deprecated
public class ClickThroughEditText extends EditText {

    public ClickThroughEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClickThroughEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Returning the superclass result unchanged keeps EditText's own touch behaviour.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean skippingTouchEventToParent = super.onTouchEvent(event);
        TestLog.debug("ClickThroughEditText", "On Touch " + skippingTouchEventToParent);
        return skippingTouchEventToParent;
    }
}
