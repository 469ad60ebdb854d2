/*
 * Response with one text value; the engagement start stores the returned status in it.
 */
package com.ixnotec.chat.response;

public final class TextResponse extends BaseResponse {
    private String text;

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
