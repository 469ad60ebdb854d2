/*
 * Holds an untyped item list and an extras map, both created empty and with no accessors.
 */
package com.ixnotec.profile.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Envelope {
    private List<Object> items = new ArrayList<>();
    private Map<String, Object> extras = new HashMap<>();
}
