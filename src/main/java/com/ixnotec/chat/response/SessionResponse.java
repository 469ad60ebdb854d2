/*
 * Response describing a session: an active flag, a closed flag and a token string, each set
 * separately.
 */
package com.ixnotec.chat.response;

public final class SessionResponse extends BaseResponse {
    /**
     * active and closed are separate flags, and nothing here keeps them consistent with each
     * other.
     */
    private boolean active;
    private String token;
    private boolean closed;

    public final boolean getActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final boolean getClosed() {
        return this.closed;
    }

    public final void setClosed(boolean closed) {
        this.closed = closed;
    }
}
