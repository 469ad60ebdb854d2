/*
 * A labelled text node with a title and hint, whose describe returns its text.
 */
package com.ixnotec.guide.store.model.node;

public final class LabelNode extends Node {

    private String title;
    /**
     * hint and text start as empty strings, so describe returns "" rather than null until text is
     * set.
     */
    private String hint = "";
    private String text = "";

    public final void setHint(String hint) {
        this.hint = hint;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getHint() {
        return hint;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    @Override
    public final String describe() {
        return text;
    }

}
