/*
 * Holds one guide page's type, text, target node and child nodes, and derives two display strings
 * from them. The first is the type with its first letter capitalized. The second is the page's own
 * text or, for an alert page without text, the value of its target node.
 */
package com.ixnotec.guide.store.model;

import com.ixnotec.guide.store.model.node.Node;
import com.ixnotec.guide.store.model.node.TextNode;

import java.util.ArrayList;

public final class Page {

    private String type;
    private String text;
    private Node target;
    private ArrayList<Node> children;

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final ArrayList<Node> getChildren() {
        return children;
    }

    public final void setChildren(ArrayList<Node> children) {
        this.children = children;
    }

    public final Node getTarget() {
        return target;
    }

    public final void setTarget(Node target) {
        this.target = target;
    }

    public final String getTypeLabel() {
        String firstLetter, rest;
        // Precondition: type is non-null and non-empty, since substring(0, 1) throws on an empty
        // string; "alert" gives "Alert".
        firstLetter = type.substring(0, 1);
        rest = type.substring(1);
        return firstLetter.toUpperCase() + rest;
    }

    public final void setType(String type) {
        this.type = type;
    }

    /* Falls back to the target's value for alert pages. */
    public final String getDisplayText() {
        if (text != null) { return text; }
        String text = "";
        // Only "alert" pages fall back, and their target must be a TextNode or the cast throws;
        // any other page without text gives "".
        if (type.equals("alert")) {
            text = ((TextNode)target).getValue();
        }
        return text;
    }

}
