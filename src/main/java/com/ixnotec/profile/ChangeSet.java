/*
 * Wraps the change list from a change set's data so that ProfileManager can walk its custom
 * variables.
 */
package com.ixnotec.profile;

import com.ixnotec.chat.request.BaseRequest;
import com.ixnotec.profile.model.CustomVariable;

import java.util.ArrayList;

public final class ChangeSet extends BaseRequest {

    ArrayList<CustomVariable> changes;

    /**
     * Shares the data's list instead of copying it.
     */
    ChangeSet(ChangeSetData data) {
        this.changes = data.changes;
    }

    public final static class ChangeSetData {
        ArrayList<CustomVariable> changes;
    }
}
