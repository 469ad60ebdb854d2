/*
 * Maps a string key to a set of strings; the getter returns the live map, which starts empty.
 */
package com.ixnotec.profile.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SkillIndex {
    private Map<String, Set<String>> entries = new HashMap<>();

    public final Map<String, Set<String>> getEntries() {
        return entries;
    }
}
