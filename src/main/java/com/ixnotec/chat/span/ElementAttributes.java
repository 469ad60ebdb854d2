package com.ixnotec.chat.span;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes and text of a tapped chat link or button, such as data-vtz-link-type,
 * data-vtz-jump, data-vtz-browse and href.
 */
public final class ElementAttributes {

    /**
     * Attribute name to value.
     */
    public Map<String, String> attributeMap = new HashMap<String, String>();

    private String text;

    /**
     * @param name the attribute name
     * @return its value, or null when absent
     */
    public String getAttribute(final String name) {
        return attributeMap.get(name);
    }

    public void setAttribute(final String name, final String value) {
        attributeMap.put(name, value);
    }

    /**
     * @return the link's text, which is what a dialog link sends
     */
    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }
}
