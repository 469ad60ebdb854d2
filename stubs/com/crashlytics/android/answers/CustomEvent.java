/*
 * Stand-in for com.crashlytics.android.answers.CustomEvent: a named event with text attributes.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String name;

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public CustomEvent(final String name) {
        this.name = name;
    }

    /** Adds an attribute and returns this event. */
    public CustomEvent putCustomAttribute(final String key, final String value) {
        attributes.put(key, value);
        return this;
    }
}
