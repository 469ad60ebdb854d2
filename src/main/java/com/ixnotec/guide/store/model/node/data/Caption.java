/*
 * Holds the text and hint of a node's caption, written through two setters.
 */
package com.ixnotec.guide.store.model.node.data;

public final class Caption {

    private String text;
    private String hint;

    public final void setText(String text) {
        this.text = text;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }
}
