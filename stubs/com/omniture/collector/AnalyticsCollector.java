/*
 * Stand-in for the analytics SDK's hit collector (the app's omniture/LabelHolder hands each hit to
 * it), which can't be had. It sends nothing: it keeps the last hits in memory, newest last, so a
 * run or a test can see what the app reported.
 */
package com.omniture.collector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AnalyticsCollector {

    /** How many hits are kept. */
    private static final int KEPT_HITS = 100;

    private static final List<Map<String, String>> HITS = new ArrayList<Map<String, String>>();

    private AnalyticsCollector() {
    }

    /**
     * Takes one hit: its variables by name.
     */
    public static synchronized void send(final Map<String, String> hit) {
        HITS.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(hit)));
        if (HITS.size() > KEPT_HITS) {
            HITS.remove(0);
        }
    }

    /**
     * The hits kept so far, oldest first.
     */
    public static synchronized List<Map<String, String>> getLastHits() {
        return new ArrayList<Map<String, String>>(HITS);
    }
}
