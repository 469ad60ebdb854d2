package com.ixnotec.chatui.bubble;

import java.util.HashMap;
import java.util.Map;

/**
 * The type of the bubble
 *
 */
public enum BubbleType {
    /**
     * These integer values are what fromValue resolves.
     */
    AGENT_MESSAGE(1), CUSTOMER_MESSAGE(2), TYPING_MESSAGE(3), SYSTEM_MESSAGE(4), AGENT_URL_MESSAGE(5),VIRTUAL_AGENT_MESSAGE(6);

    /**
     * Mapping to be fast
     */
    private static Map typesByValue;

    static {
        // Built once when the class loads; keys are the autoboxed int values.
        typesByValue = new HashMap();

        for (final BubbleType type : BubbleType.values()) {
            typesByValue.put(type.value, type);
        }
    }

    private int value;

    /**
     * Constructor for bubble type
     *
     * @param value
     *            value to be set
     */
    private BubbleType(final int value) {
        this.value = value;
    }

    /**
     * Getter for a type by value
     *
     * @param value
     *            the to be searched value as int
     *
     * @return The Matching BubbleType
     */
    public static BubbleType fromValue(final int value) {
        // Returns null for a value that matches no type.
        return (BubbleType) typesByValue.get(value);
    }

    /**
     * Getter for the value
     *
     * @return the value as int
     */
    public final int getValue() {
        return this.value;
    }
}
