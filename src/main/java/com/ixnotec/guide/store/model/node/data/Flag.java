/*
 * Holds an enabled flag and a key for a panel, written through setters only.
 */
package com.ixnotec.guide.store.model.node.data;

public final class Flag {

    private boolean enabled;
    private String key;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setKey(String key) {
        this.key = key;
    }
}
