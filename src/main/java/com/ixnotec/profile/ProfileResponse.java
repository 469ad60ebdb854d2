/*
 * Exposes a profile command's attributes, change set and session id through read-only accessors,
 * copied from the data holder that ProfileCommand carries.
 */
package com.ixnotec.profile;

import com.ixnotec.chat.request.BaseRequest;
import com.ixnotec.profile.model.Attribute;

import java.util.ArrayList;

public final class ProfileResponse extends BaseRequest {

    private ArrayList<Attribute> attributes;
    private ChangeSet.ChangeSetData changeSet;
    private String sessionId;

    public final ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    public final ChangeSet.ChangeSetData getChangeSet() {
        return changeSet;
    }

    public final String getSessionId() {
        return sessionId;
    }

    /**
     * Copies references, so the lists stay shared with the data holder; the private fields of the
     * nested class are readable here because nesting allows it.
     */
    ProfileResponse(ProfileResponseData data) {
        this.attributes = data.attributes;
        this.changeSet = data.changeSet;
        this.sessionId = data.sessionId;
    }

    public final static class ProfileResponseData {
        private ArrayList<Attribute> attributes;
        private ChangeSet.ChangeSetData changeSet;
        private String sessionId;
    }
}
