package com.ixnotec.profile.model;

/**
 * A profile attribute as the profile rules return it and the profile sync sends it. The operation
 * says how the value changes the stored one; the attribute type says where it is kept
 * (visitorAttribute, engagementAttribute, applicationAttribute).
 */
public final class Attribute {
    private String name;
    private String value;
    private String action;
    private String operation;
    private String attributeType;
    private String externalCustomerId;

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

    public final String getAttributeType() {
        return attributeType;
    }

    public final String getExternalCustomerId() {
        return externalCustomerId;
    }
}
