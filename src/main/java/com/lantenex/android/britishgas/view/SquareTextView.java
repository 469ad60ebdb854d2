/*
 * TextView that measures as usual and then makes both sides equal.
 */
package com.lantenex.android.britishgas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SquareTextView extends TextView {

    public SquareTextView(Context context) {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set a square layout.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The larger side wins, so 120 by 80 becomes 120 by 120, which may exceed what the
        // parent's measure specs allowed.
        width = width > height ? width : height;
        setMeasuredDimension(width, width);
    }
}
