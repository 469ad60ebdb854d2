package com.ixnotec.profile.model;

/**
 * A custom variable of the profile, as the profile rules' change set returns it and the profile
 * sync sends it.
 */
public final class CustomVariable {
    private String name;
    private String value;
    private String action;
    private String operation;
    private String category;
    private String persistence;

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    public final String getAction() {
        return action;
    }

    public final String getOperation() {
        return operation;
    }

    public final String getCategory() {
        return category;
    }

    public final String getPersistence() {
        return persistence;
    }
}
