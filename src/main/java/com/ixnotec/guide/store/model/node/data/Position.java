/*
 * Holds an offset and an anchor name used to place a panel, written through setters.
 */
package com.ixnotec.guide.store.model.node.data;

public final class Position {

    private int offset;
    private String anchor;

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final void setAnchor(String anchor) {
        this.anchor = anchor;
    }
}
