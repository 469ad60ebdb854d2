/*
 * Shows a TextNode's value, read once when the view is built; any other node type fails the cast
 * with ClassCastException.
 */
package com.ixnotec.guide.render.widgets;

import android.content.Context;
import android.widget.TextView;

import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.model.node.TextNode;

/**
 * A guide's alert: the message its node holds.
 */
public final class GuideAlertView extends TextView {

    public GuideAlertView(Context context, Node node) {
        super(context);
        setText(((TextNode) node).getValue());
    }
}
