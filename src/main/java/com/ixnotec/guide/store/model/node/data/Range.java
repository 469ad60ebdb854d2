/*
 * Holds a start value together with its unit, written through setters.
 */
package com.ixnotec.guide.store.model.node.data;

public final class Range {

    private int start;
    private String unit;

    public final void setStart(int start) {
        this.start = start;
    }

    public final void setUnit(String unit) {
        this.unit = unit;
    }
}
