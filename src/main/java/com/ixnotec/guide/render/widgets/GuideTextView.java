package com.ixnotec.guide.render.widgets;

import android.content.Context;
import android.widget.TextView;

/**
 * A guide page's label: the text above the page's controls.
 */
public final class GuideTextView extends TextView {

    public GuideTextView(Context context, String text) {
        super(context);
        setText(text);
    }
}
