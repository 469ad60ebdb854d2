/*
 * Declares a string-keyed store of arbitrary objects, with put, get and clear.
 */
package com.ixnotec.guide.store.keyvalue;

public interface KeyValueStore {

    public void put(String key, Object value);

    public Object get(String key);

    public void clear();

}
