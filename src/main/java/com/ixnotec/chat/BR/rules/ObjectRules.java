package com.ixnotec.chat.BR.rules;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules that yield values of no more specific type. No rule names of this family are known
 * yet, so the set starts empty.
 */
public final class ObjectRules implements RuleGroup<Object>
{
    private static Set<String> names = new HashSet<String>();

    @Override
    public Set<String> getNames() {
        return names;
    }
}
