/*
 * GridView that, once enableFullHeight has been called, measures itself tall enough for every row
 * instead of taking the height its parent offers.
 */
package com.lantenex.android.britishgas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class LoginCustomGridView extends GridView {

    boolean fullHeightMode = false;

    public LoginCustomGridView(Context context) {
        super(context);
    }

    public LoginCustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginCustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.fullHeightMode) {
            // measure with the largest possible height so every row is shown
            int expandSpec = View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            // Copying the measured height into the layout params makes later layout passes use it;
            // getLayoutParams must not be null here.
            getLayoutParams().height = getMeasuredHeight();
        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * One-way switch that takes effect at the next measure pass, since no new layout is requested
     * here.
     */
    public final void enableFullHeight(){
        this.fullHeightMode = true;
    }
}
