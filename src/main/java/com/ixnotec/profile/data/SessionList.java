/*
 * Wraps a list of Session objects, created empty and returned live by the getter, plus an extras
 * map.
 */
package com.ixnotec.profile.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SessionList {
    private List<Session> sessions = new ArrayList<>();
    private Map<String, Object> extras = new HashMap<>();

    public final List<Session> getSessions() {
        return sessions;
    }
}
