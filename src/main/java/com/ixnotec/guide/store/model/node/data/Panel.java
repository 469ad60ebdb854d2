/*
 * Groups the positioning data of a node: a flag, a position, a range, a link and a name. Each part
 * is replaced through its own setter, and the first four can be read back through getters.
 */
package com.ixnotec.guide.store.model.node.data;

public final class Panel {

    private Flag flag;
    private Position position;
    private Range range;
    private Link link;
    private String name;

    public final Flag getFlag() {
        return flag;
    }

    public final void setFlag(Flag flag) {
        this.flag = flag;
    }

    public final Position getPosition() {
        return position;
    }

    public final void setPosition(Position position) {
        this.position = position;
    }

    public final Range getRange() {
        return range;
    }

    public final void setRange(Range range) {
        this.range = range;
    }


    public final Link getLink() {
        return link;
    }

    public final void setLink(Link link) {
        this.link = link;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
