/*
 * Rule group typed by Number whose names live in a static HashSet filled once when the class
 * loads.
 */
package com.ixnotec.chat.BR.rules;

import java.util.HashSet;
import java.util.Set;

public final class NumberRules implements RuleGroup<Number>
{
    private static Set<String> names = new HashSet<String>();
    static
    {
        names.add("number");
        names.add("random-int");
        names.add("date-diff");
        names.add("arithmetic-operation");
        names.add("math-op");
        names.add("as-number");
        names.add("site-id");
        names.add("number-constant-ref");
        names.add("visit-count");
    }

    @Override
    public Set<String> getNames() {
        // Returns the shared static set itself, not a copy.
        return names;
    }
}
