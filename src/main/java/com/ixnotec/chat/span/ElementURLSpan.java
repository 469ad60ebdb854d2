package com.ixnotec.chat.span;

import android.text.style.URLSpan;

/**
 * A link in a chat line that carries its element attributes, so a tap can be answered by what
 * the data-vtz attributes ask for.
 */
public final class ElementURLSpan extends URLSpan {

    private final ElementAttributes attributes;

    /**
     * @param attributes the link's attributes; href becomes the span's URL
     */
    public ElementURLSpan(final ElementAttributes attributes) {
        super(attributes.getAttribute("href"));
        this.attributes = attributes;
    }

    public ElementAttributes getAttributes() {
        return attributes;
    }
}
