/*
 * Represents one product entry in the sync body. Name and count are written for each product,
 * while type and value are written only when non-null. The attribute list starts as an empty
 * ArrayList, so getAttributes() returns a list rather than null.
 */
package com.ixnotec.profile.model;

import java.util.ArrayList;
import java.util.List;

public final class Product {
    private String name;
    private String type;
    private Integer count;
    private Double value;
    private List<ProductAttribute> attributes = new ArrayList<>();

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final Integer getCount() {
        return count;
    }

    public final Double getValue() {
        return value;
    }

    public final List<ProductAttribute> getAttributes() {
        return attributes;
    }
}
