/*
 * Contract for objects that convert themselves to and from a String.
 */
package com.lantenex.android.britishgas.model;

public interface Persistable {
    void deserialize(String data);
    String serialize();
}
