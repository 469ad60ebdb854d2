/*
 * Base type for guide nodes. It holds the label, caption, layout tag, positioning panel and event
 * binding that every node kind shares, and leaves describe to each subclass. Each subclass returns
 * its own summary string from describe.
 */
package com.ixnotec.guide.store.model.node;

import com.ixnotec.guide.event.EventBinding;
import com.ixnotec.guide.store.model.node.data.Caption;
import com.ixnotec.guide.store.model.node.data.Panel;
import com.ixnotec.guide.store.model.node.data.Tag;

/**
 * Base of every guide node.
 */
public abstract class Node {

    private String label;
    private Caption caption;
    private Tag layout;
    private Panel position;
    private EventBinding event;

    public final Panel getPosition() {
        return position;
    }

    public final void setPosition(Panel position) {
        this.position = position;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setCaption(Caption caption) {
        this.caption = caption;
    }

    public final Tag getLayout() {
        return layout;
    }

    public final void setLayout(Tag layout) {
        this.layout = layout;
    }

    public final EventBinding getEvent() {
        return event;
    }

    public final void setEvent(EventBinding event) {
        this.event = event;
    }

    /**
     * Implementations may return null, as ValueNode and EmptyNode do; the list nodes return their
     * current item, and OptionsNode returns its selected texts.
     */
    public abstract String describe();

}
