/*
 * Works like IndexNode, but is non-final and has a setter for the current index, so SelectNode can
 * extend it and callers can move the position.
 */
package com.ixnotec.guide.store.model.node;

import java.util.ArrayList;

public class IndexedListNode extends Node {

    private int initial = 0;
    private ArrayList<String> items;
    private int index = 0;

    public final ArrayList<String> getItems() {
        return items;
    }

    public final void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public final void setInitial(int initial) {
        this.initial = initial;
        index = initial;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * There is no range check here; a bad index only shows up when currentItem or describe calls
     * items.get.
     */
    public final void setIndex(int index) {
        this.index = index;
    }

    public final String currentItem() {
        return items.get(index);
    }

    @Override
    public final String describe() {
        return currentItem();
    }

}
