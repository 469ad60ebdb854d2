package com.ixnotec.guide.store;

import com.ixnotec.guide.store.keyvalue.KeyValueStore;

import java.util.HashMap;

/**
 * Store for Control data values.
 */
public final class ControlStore implements KeyValueStore {

    /**
     * A HashMap, so null keys and values are accepted, iteration order is undefined, and access is
     * not synchronized.
     */
    private HashMap<String, Object> values = new HashMap<String, Object>();
    /**
     * To avoid any other class creating an object of this class.
     */
    ControlStore() {}

    @Override
    public final void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public final Object get(String key) {
        // Returns null both for an absent key and for a key stored with a null value.
        return values.get(key);
    }

    @Override
    public final void clear() {
        values.clear();
    }
}
