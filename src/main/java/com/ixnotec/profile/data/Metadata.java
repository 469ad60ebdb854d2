/*
 * Describes one keyed value: key and label can be read and written, value and category can only be
 * set, and an extras map starts empty.
 */
package com.ixnotec.profile.data;

import java.util.HashMap;
import java.util.Map;

public final class Metadata {
    private String key;
    private String label;
    /**
     * Typed as Object, so any kind of value can be stored without conversion.
     */
    private Object value;
    private String category;
    private Map<String, Object> extras = new HashMap<>();

    public final String getKey() {
        return key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setValue(Object value) {
        this.value = value;
    }

    public final void setCategory(String category) {
        this.category = category;
    }
}
