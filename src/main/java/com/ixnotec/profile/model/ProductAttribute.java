package com.ixnotec.profile.model;

/**
 * Read-only name and value pair, sent as one entry of a product's productAttributes array.
 */
public final class ProductAttribute {
    private String name;
    private String value;

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }
}
