/*
 * Pairs a value of any type, which can only be set, with a TagIndex that stays null until setIndex
 * is called.
 */
package com.ixnotec.profile.data;

import java.util.HashMap;
import java.util.Map;

public final class ValueEntry {
    private Map<String, Object> extras = new HashMap<>();
    private TagIndex index;
    private Object value;

    public final TagIndex getIndex() {
        return index;
    }

    public final void setIndex(TagIndex index) {
        this.index = index;
    }

    public final void setValue(Object value) {
        this.value = value;
    }
}
