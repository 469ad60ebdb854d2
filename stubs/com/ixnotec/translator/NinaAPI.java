package com.ixnotec.translator;

/**
 * Stand-in for the speech and translator SDK, which cannot be had here.
 */
public final class NinaAPI {
    /**
     * Name of the interpretation event that goes to the server.
     */
    public static final String NINA_SERVER_EVENT = "NINA_SERVER_EVENT";

    private NinaAPI() {
    }
}
