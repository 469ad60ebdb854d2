package com.lantenex.android.britishgas.twitter;

/**
 * Holds one tweet of the conversation: the poster's display name and the tweet's text. Both are set
 * only in the constructor.
 */
public final class OAuthTokens {
    private String name;

    private String text;

    public OAuthTokens(final String name, final String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

}
