/*
 * Lists where a bubble's arrow sits: each side, positions near each corner, and NONE. Each has a
 * fixed int code from 0 to 12.
 */
package com.ixnotec.chatui.bubble;

public enum ArrowDirection {
    LEFT(0), 
    RIGHT(1), 
    TOP(2), 
    BOTTOM(3), 
    LEFT_TOP(4), 
    LEFT_BOTTOM(5),
    TOP_LEFT(6), 
    TOP_RIGHT(7), 
    BOTTOM_LEFT(8), 
    BOTTOM_RIGHT(9), 
    RIGHT_TOP(10), 
    RIGHT_BOTTOM(11), 
    NONE(12);

    private int value;

    private ArrowDirection(final int value) {
        this.value = value;
    }

    /**
     * This is a linear scan; an unknown code such as 99 falls back to LEFT, never null.
     */
    public static ArrowDirection fromValue(final int value) {
        for (ArrowDirection type : ArrowDirection.values()) {
            if (value == type.value) {
                return type;
            }
        }

        return LEFT;
    }

    public final int getValue() {
        return this.value;
    }
}
