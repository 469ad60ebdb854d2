/*
 * Rule group typed by String whose names live in a static HashSet filled once at class load and
 * shared by all instances.
 */
package com.ixnotec.chat.BR.rules;

import java.util.HashSet;
import java.util.Set;

public final class StringRules implements RuleGroup<String> {

    private static Set<String> names = new HashSet<String>();
    static
    {
        names.add("visitor-profile");
        names.add("visitor-profile-field");
        names.add("visitor-profile-custom-variable");
        names.add("string-replace");
        names.add("as-string");
        names.add("regexp");
        names.add("string");
        names.add("string-concat");
        names.add("string-constant-ref");
        names.add("device-type");
        names.add("event-data");
    }
    @Override
    public Set<String> getNames()
    {
        // Returns the shared set itself, so a change made by one caller is seen through every
        // instance.
        return names;
    }
}
