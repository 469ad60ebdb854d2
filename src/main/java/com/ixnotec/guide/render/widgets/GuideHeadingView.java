/*
 * Shows a ValueNode's value in bold, read once when the view is built; any other node type fails
 * the cast with ClassCastException.
 */
package com.ixnotec.guide.render.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.model.node.ValueNode;

/**
 * A guide's heading: its node's text in bold.
 */
public final class GuideHeadingView extends TextView {

    public GuideHeadingView(Context context, Node node) {
        super(context);
        setText(((ValueNode) node).getValue());
        setTypeface(Typeface.DEFAULT_BOLD);
    }
}
