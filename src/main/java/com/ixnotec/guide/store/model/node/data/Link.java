/*
 * Holds a link's url and title for a panel, written through setters only.
 */
package com.ixnotec.guide.store.model.node.data;

public final class Link {

    private String url;
    private String title;

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
