/*
 * Maps each rule name to the group that lists it; the map is filled each time a registry is
 * constructed.
 */
package com.ixnotec.chat.BR.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RuleRegistry {
    /**
     * Static, so every registry writes into the same map; a name listed by several groups maps to
     * the last group added.
     */
    private static final Map<String, RuleGroup> rulesByName = new HashMap();

    private List<RuleGroup> rules = new ArrayList();

    public RuleRegistry()
    {
        rules.add(new BooleanRules());
        rules.add(new ObjectRules());
        rules.add(new NumberRules());
        rules.add(new StringRules());

        for (RuleGroup group : rules)
        {
            for (String str : (Set<String>)group.getNames())
                rulesByName.put(str, group);
        }
    }
}
