package com.ixnotec.guide.event;

/**
 * The "event" object of a guide node: the event's name and when it fires.
 */
public final class EventBinding {
    private String name;
    private String when;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setWhen(String when) {
        this.when = when;
    }
}
