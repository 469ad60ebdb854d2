/*
 * A LinearLayout wrapper for one page, themed with the linear style. Its starting visibility comes
 * from the condition named in the node's layout tag, and it registers itself with
 * VisibilityHandler under that tag's value.
 */
package com.ixnotec.guide.render.layouts;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;

import com.ixnotec.chat.R;
import com.ixnotec.guide.GuideManager;
import com.ixnotec.guide.render.util.VisibilityHandler;
import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.model.node.data.Tag;

public final class ConditionalLinearLayout extends LinearLayout implements VisibilityHandler.VisibilityListener {

    private Node element;

    public ConditionalLinearLayout(Context context, Node el) {
        super(new ContextThemeWrapper(context, R.style.linear));
        this.element = el;
        // A null node, or a node without a layout tag, skips both steps and leaves the view at the
        // default VISIBLE.
        Tag layout = element != null ? this.element.getLayout() : null;
        if (layout != null) {
            String name = layout.getName();
            // GONE rather than INVISIBLE, so a false condition frees the wrapper's space in the
            // parent.
            setVisibility(GuideManager.getInstance().evaluateCondition(name) ? VISIBLE : GONE);
            VisibilityHandler.getInstance().addListener(layout.getValue(), this);
        }
    }
}
