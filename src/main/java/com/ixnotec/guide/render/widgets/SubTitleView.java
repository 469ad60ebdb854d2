package com.ixnotec.guide.render.widgets;

import android.content.Context;
import android.widget.TextView;

import com.ixnotec.guide.store.model.node.EmptyNode;
import com.ixnotec.guide.store.model.node.Node;

/**
 * A guide's subtitle: the text its node holds as hint.
 */
public final class SubTitleView extends TextView {

    public SubTitleView(Context context, Node node) {
        super(context);
        setText(((EmptyNode) node).getHint());
    }
}
