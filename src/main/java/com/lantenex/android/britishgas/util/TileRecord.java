/*
 * Holds one row of the home page tile table as ten text values fixed at construction, with getters
 * for the values callers read. Nothing is parsed or checked, so flags such as mustBeLoggedIn and
 * visible stay strings, and the caller decides how to read them.
 */
package com.lantenex.android.britishgas.util;

/**
 * One row of the home_page_matrix table, in its column order (all values are text).
 */
public class TileRecord {

    private final String id;
    private final String position;
    private final String name;
    private final String activityFqn;
    private final String disabledIcon;
    private final String enabledIcon;
    private final String mustBeLoggedIn;
    private final String previewFqn;
    private final String visible;
    private final String tileId;

    /**
     * Arguments must come in the table's column order; since every parameter is a String, a
     * swapped pair would still compile but misplace values, and nulls are stored as given.
     */
    public TileRecord(final String id, final String position, final String name,
            final String activityFqn, final String disabledIcon, final String enabledIcon,
            final String mustBeLoggedIn, final String previewFqn, final String visible,
            final String tileId) {
        this.id = id;
        this.position = position;
        this.name = name;
        this.activityFqn = activityFqn;
        this.disabledIcon = disabledIcon;
        this.enabledIcon = enabledIcon;
        this.mustBeLoggedIn = mustBeLoggedIn;
        this.previewFqn = previewFqn;
        this.visible = visible;
        this.tileId = tileId;
    }

    public String getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getActivityFqn() {
        return activityFqn;
    }

    public String getDisabledIcon() {
        return disabledIcon;
    }

    public String getEnabledIcon() {
        return enabledIcon;
    }

    /**
     * Returns the stored text unchanged; comparing it with a flag value is the caller's job.
     */
    public String getMustBeLoggedIn() {
        return mustBeLoggedIn;
    }

    public String getPreviewFqn() {
        return previewFqn;
    }

    public String getVisible() {
        return visible;
    }

    public String getTileId() {
        return tileId;
    }
}
