/*
 * Groups a batch id with its list of responses.
 */
package com.ixnotec.guide.store.request;

import java.util.ArrayList;

public final class Batch {

    /**
     * Both fields are package-private, so classes in this package can set them directly as well as
     * through the setters.
     */
    String id;
    ArrayList<Response> actions;

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final ArrayList<Response> getActions() {
        return actions;
    }

    public final void setActions(ArrayList<Response> actions) {
        this.actions = actions;
    }
}
