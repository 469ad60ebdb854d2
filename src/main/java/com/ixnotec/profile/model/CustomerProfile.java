/*
 * Holds the optional data that ProfileSyncRequest turns into its JSON body: an order number and
 * type, three routing IDs and four lists. The strings and lists are read through the getters
 * during getBody().
 */
package com.ixnotec.profile.model;

import java.util.List;

/**
 * Input to ProfileSyncRequest. Every list may be null, and a null list sends the same body as an
 * empty one.
 */
public final class CustomerProfile {
    /**
     * Sent as clientOrderNumber and orderType only when non-null; the class has getters but no
     * setters for these two.
     */
    private String clientOrderNumber;
    private String orderType;
    private String engagementId;
    /**
     * The business unit, agent group and business rule IDs each become an optional top-level key
     * in the body, and are written only when non-null.
     */
    private String businessUnitId;
    private String agentGroupId;
    private String businessRuleId;
    /**
     * ProfileSyncRequest null-checks each list before iterating, but not the elements inside it.
     */
    private List<Attribute> attributes = null;
    private List<CustomVariable> customVariables;
    /**
     * Conversion attributes and products can only be read here, while customVariables and
     * attributes also have setters.
     */
    private List<ConversionAttribute> conversionAttributes;
    private List<Product> products;


    public final String getClientOrderNumber() {
        return this.clientOrderNumber;
    }

    public final String getOrderType() {
        return this.orderType;
    }

    public final void setEngagementId(String engagementId) {
        this.engagementId = engagementId;
    }

    public final String getBusinessUnitId() {
        return businessUnitId;
    }

    public final void setBusinessUnitId(String businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    public final String getAgentGroupId() {
        return agentGroupId;
    }

    public final void setAgentGroupId(String agentGroupId) {
        this.agentGroupId = agentGroupId;
    }

    public final String getBusinessRuleId() {
        return businessRuleId;
    }

    public final void setBusinessRuleId(String businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public final List<Product> getProducts() {
        return products;
    }

    public final List<ConversionAttribute> getConversionAttributes() {
        return conversionAttributes;
    }


    public final List<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * Stores the caller's list reference rather than a copy, as setCustomVariables also does.
     * Later changes to that list therefore show up in the next body that is built.
     */
    public final void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public final List<CustomVariable> getCustomVariables() {
        return customVariables;
    }

    public final void setCustomVariables(List<CustomVariable> customVariables) {
        this.customVariables = customVariables;
    }
}
