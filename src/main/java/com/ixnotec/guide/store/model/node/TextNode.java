package com.ixnotec.guide.store.model.node;

public final class TextNode extends ValueNode {

    private String label;

    /*Missing Getter. Is this necessary?*/
    public final void setLabel2(String label) {
        this.label = label;
    }

}
