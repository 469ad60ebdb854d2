package com.ixnotec.guide.render.widgets;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ixnotec.guide.event.GlobalBus;
import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.model.node.TestNode;

/**
 * A guide's button: shows its node's text; a click posts the node on the guide's bus, so that the
 * transition its event triggers is followed.
 */
public final class GuideButton extends Button implements View.OnClickListener {

    private final TestNode node;

    public GuideButton(Context context, Node node) {
        super(context);
        this.node = (TestNode) node;
        setText(this.node.getName());
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        GlobalBus.post(node, GlobalBus.TYPE.ON_ITEM_CLICKED);
    }
}
