/*
 * Rule group typed by Boolean whose names live in a static HashSet filled once at class load and
 * shared by all instances.
 */
package com.ixnotec.chat.BR.rules;

import java.util.HashSet;
import java.util.Set;

public final class BooleanRules implements RuleGroup<Boolean>
{
    private static Set<String> names = new HashSet<String>();
    static
    {
        names.add("is-schedule-met");
        names.add("always");
        names.add("yes");
        names.add("true");
        names.add("and");
        names.add("or");
        names.add("not");
        names.add("string-compare");
        names.add("number-compare");
        names.add("date-compare");
        names.add("boolean-constant-ref");
        names.add("boolean-constant");
    }

    @Override
    public Set<String> getNames() {
        // Returns the shared set itself, so a caller that changes it changes it for every
        // instance.
        return names;
    }
}
