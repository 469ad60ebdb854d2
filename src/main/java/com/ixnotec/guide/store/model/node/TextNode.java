package com.ixnotec.guide.store.model.node;

public final class TextNode extends ValueNode {

    private String type;

    /*Missing Getter. Is this necessary?*/
    public final void setType(String type) {
        this.type = type;
    }

}
