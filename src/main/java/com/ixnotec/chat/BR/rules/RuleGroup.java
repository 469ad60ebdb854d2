/*
 * Contract for a group of rules named by a set of strings.
 */
package com.ixnotec.chat.BR.rules;

import java.util.Set;

public interface RuleGroup<T> {
    public Set<String> getNames();
}
