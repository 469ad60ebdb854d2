package com.lantenex.android.britishgas;

/**
 * Attribute arrays that the app's custom views pass to obtainStyledAttributes. They are the ones
 * aapt makes from res/values/attrs.xml.
 */
public final class Styleable {

    /** BGHeaderView's attributes: index 0 is the title. */
    public static final int[] headerViewAttrs = R.styleable.BGHeaderView;

    private Styleable() {
    }
}
