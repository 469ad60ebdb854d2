/*
 * Holds arbitrary objects by string key in a HashMap, so get returns null both for an absent key
 * and for one stored with null. The package-private constructor limits creation to this package,
 * where StoreFactory makes the shared instance.
 */
package com.ixnotec.guide.store;

import com.ixnotec.guide.store.keyvalue.KeyValueStore;

import java.util.HashMap;

public final class ValueStore implements KeyValueStore {

    private HashMap<String, Object> values = new HashMap<String, Object>();
    /**
     * To avoid any other class creating an object of this class.
     */
    ValueStore() {
    }

    @Override
    public final void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public final Object get(String key) {
        return values.get(key);
    }

    @Override
    public final void clear() {
        values.clear();
    }
}
