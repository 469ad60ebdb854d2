/*
 * Holds a list of ValueEntry objects, returned live by the getter so callers add to it directly,
 * plus an extras map.
 */
package com.ixnotec.profile.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EntryList {
    private List<ValueEntry> entries = new ArrayList<>();
    private Map<String, Object> extras = new HashMap<>();

    public final List<ValueEntry> getEntries() {
        return entries;
    }
}
