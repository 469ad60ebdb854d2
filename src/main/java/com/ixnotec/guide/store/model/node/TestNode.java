/*
 * A node naming a test, with a kind and an enabled flag; describe formats the name and the kind.
 */
package com.ixnotec.guide.store.model.node;

public final class TestNode extends Node {

    private String name;
    private boolean enabled;
    private String kind;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * Unset fields print as "null": name "t1" with no kind gives "test: t1 type: null".
     */
    @Override
    public final String describe() {
        return "test: " + name + " type: " + kind;
    }

}
