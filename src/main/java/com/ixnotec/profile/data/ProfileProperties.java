/*
 * Wraps a string-keyed map; addProperty stores a value, and a repeated key replaces the earlier
 * value.
 */
package com.ixnotec.profile.data;

import java.util.HashMap;
import java.util.Map;

public final class ProfileProperties {
    private Map<String, Object> attributes = new HashMap<>();

    public final void addProperty(String key, Object object) {
        this.attributes.put(key, object);
    }
}
