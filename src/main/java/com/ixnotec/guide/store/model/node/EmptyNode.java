/*
 * A node that carries only an optional hint; its describe returns null.
 */
package com.ixnotec.guide.store.model.node;

public final class EmptyNode extends Node {

    private String hint;

    public final String getHint() {
        return hint;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public final String describe() {
        return null;
    }
}
