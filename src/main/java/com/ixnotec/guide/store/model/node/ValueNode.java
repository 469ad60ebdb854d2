/*
 * Base node holding one string value; describe returns null, and subclasses such as TextNode add
 * fields.
 */
package com.ixnotec.guide.store.model.node;

public class ValueNode extends Node {

    private String value;

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    public final String describe() {
        return null;
    }

}
