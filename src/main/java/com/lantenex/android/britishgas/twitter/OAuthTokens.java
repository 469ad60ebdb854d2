package com.lantenex.android.britishgas.twitter;

/**
 * Holds an OAuth token and its secret. Both are set only in the constructor.
 */
public final class OAuthTokens {
    private String token;

    private String tokenSecret;

    public OAuthTokens(final String token, final String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

}
