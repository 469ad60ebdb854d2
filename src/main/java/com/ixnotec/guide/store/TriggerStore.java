/*
 * Keeps Wrapper objects by key in insertion order. put casts each value to Wrapper, so any other
 * type fails with ClassCastException when stored rather than when read.
 */
package com.ixnotec.guide.store;

import com.ixnotec.guide.store.keyvalue.KeyValueStore;
import com.ixnotec.guide.store.request.Wrapper;

import java.util.LinkedHashMap;

public final class TriggerStore implements KeyValueStore {

    private LinkedHashMap<String, Wrapper> triggers = new LinkedHashMap<>();

    @Override
    public final void put(String key, Object value) {
        triggers.put(key, (Wrapper) value);
    }

    @Override
    public final Object get(String key) {
        return triggers.get(key);
    }

    @Override
    public final void clear() {
        triggers.clear();
    }
}
