/*
 * Three usage levels, each with a display label fixed at declaration.
 */
package com.lantenex.android.britishgas.comparison;

public enum ConsumptionLevel {
    LOW("Low"), AVERAGE("Average"), HIGH("High");

    ConsumptionLevel(final String level) {
        this.label = level;
    }

    private String label;

    public final String getLabel() {
        return label;
    }
}
