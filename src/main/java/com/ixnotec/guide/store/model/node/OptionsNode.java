/*
 * A node holding a list of options, each of which can be marked selected; describe reports the
 * texts of the selected options, joined by commas.
 */
package com.ixnotec.guide.store.model.node;

import java.util.ArrayList;

public final class OptionsNode extends Node {

    /**
     * Option is an inner, non-static class, so an instance is created from a node, as node.new
     * Option(text), and it starts unselected.
     */
    public final class Option {
        public String text;
        public Boolean selected;

        public Option(String text) {
            this.text = text;
            selected = false;
        }
    }

    private ArrayList<Option> options;

    public final ArrayList<Option> getOptions() {
        return options;
    }

    public final void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    @Override
    public final String describe() {
        return joinSelected();
    }

    /**
     * Example: options a (selected), b (not selected) and c (selected) give "a,c"; with none
     * selected the result is "". A null options list throws.
     */
    public final String joinSelected() {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        String sep = "";
        for (Option option : options) {
            if (option.selected) {
                if (count > 0) { sep = ","; }
                sb.append(sep).append(option.text);
                ++count;
            }
        }
        return sb.toString();
    }

}
