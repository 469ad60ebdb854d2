/*
 * Read-only name and value pair that ProfileSyncRequest sends as one entry of its
 * conversionAttributes array.
 */
package com.ixnotec.profile.model;

public final class ConversionAttribute {
    private String name;
    private String value;

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }
}
