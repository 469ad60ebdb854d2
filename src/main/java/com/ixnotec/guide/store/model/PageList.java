/*
 * Collects pages in insertion order, with a flag that marks the list as complete.
 */
package com.ixnotec.guide.store.model;

import java.util.ArrayList;

public final class PageList {

    private ArrayList<Page> pages;
    private boolean finished;

    public PageList() {
        pages = new ArrayList<>();
    }

    public final ArrayList<Page> getPages() {
        return pages;
    }

    public final void addPage(Page page) {
        pages.add(page);
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Once set, the flag stays set, because nothing here clears it.
     */
    public final void markFinished() {
        finished = true;
    }

}
