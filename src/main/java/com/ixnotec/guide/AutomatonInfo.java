/*
 * Mutable holder for one automaton's name, id, type and initial state, each null until set.
 * GuideConfigService fills a new one while parsing a configuration response, and analytics and the
 * rendering engine read it back through the getters.
 */
package com.ixnotec.guide;

public final class AutomatonInfo {
    private String name, id, type, initialState;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getInitialState() {
        return initialState;
    }

    public final void setInitialState(String initialState) {
        this.initialState = initialState;
    }
}
