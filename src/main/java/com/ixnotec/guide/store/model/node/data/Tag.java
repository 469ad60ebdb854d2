/*
 * A name and value pair, used by nodes as their layout tag, with a getter and a setter for each
 * part.
 */
package com.ixnotec.guide.store.model.node.data;

public final class Tag {

    private String name;
    private String value;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
