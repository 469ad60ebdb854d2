package com.ixnotec.guide.render;

/**
 * A layout property read from a guide style (layout_width, layout_marginLeft, ...): a dimension
 * in pixels or an int such as match_parent.
 */
public final class DynamicProperty {

    public enum TYPE {
        DIMEN,
        INTEGER
    }

    private final String key;
    private final TYPE type;
    private final Number value;

    public DynamicProperty(String key, TYPE type, Number value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final TYPE getType() {
        return type;
    }

    public final Number getValue() {
        return value;
    }
}
