/*
 * A node over a list of strings with a current position that starts at the initial value; describe
 * returns the item at that position.
 */
package com.ixnotec.guide.store.model.node;

import java.util.ArrayList;

public final class IndexNode extends Node {

    private int initial = 0;
    private ArrayList<String> items;
    private int index = 0;

    /**
     * Sets the current index as well, so the initial position takes effect at once.
     */
    public final void setInitial(int initial) {
        this.initial = initial;
        index = initial;
    }

    public final ArrayList<String> getItems() {
        return items;
    }

    public final void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Throws when items is null or the index lies outside the list.
     */
    public final String currentItem() {
        return items.get(index);
    }

    @Override
    public final String describe() {
        return currentItem();
    }

}
