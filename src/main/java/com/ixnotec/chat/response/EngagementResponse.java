/*
 * Plain response holder that adds customer and engagement identifiers to the inherited status code
 * and body.
 */
package com.ixnotec.chat.response;

public final class EngagementResponse extends BaseResponse {
    private String customerId;
    private String engagementId;

    public final String getCustomerId() {
        return customerId;
    }

    public final void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public final String getEngagementId() {
        return engagementId;
    }

    public final void setEngagementId(String engagementId) {
        this.engagementId = engagementId;
    }
}
