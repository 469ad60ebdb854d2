package com.lantenex.android.britishgas.testing;

import java.net.URI;

/**
 * The back end servers the app can talk to. PRODUCTION is the live service; the other entries are
 * test servers, chosen on the test page. The test entries take their address from the setting
 * {@link #ADDRESS_SETTING} (a system property) when it is given, so that a test run points them at
 * a server on this machine; BritishGasApplication then selects {@link #TEST_SERVER}.
 */
public enum BackEndServer {
    PRODUCTION("Production", "https://www.energy-provider.example"),
    CLOUD_SERVER_NEW1("Cloud test server", "https://cloud-test.energy-provider.example"),
    TEST_SERVER("Local test server", "https://127.0.0.1:8443");

    /**
     * Name of the setting that holds the test server's address (scheme, host and port, no
     * trailing slash).
     */
    public static final String ADDRESS_SETTING = "app.backend.url";

    private final String displayName;

    private final String defaultAddress;

    BackEndServer(final String displayName, final String defaultAddress) {
        this.displayName = displayName;
        this.defaultAddress = defaultAddress;
    }

    /**
     * The address of the test server given by the setting, or null when none is set.
     */
    public static String getConfiguredAddress() {
        final String address = System.getProperty(ADDRESS_SETTING);
        return (address == null || address.trim().length() == 0) ? null : address.trim();
    }

    /**
     * Scheme, host and port of this server. A test entry follows the setting when it is given.
     */
    public String getAddress() {
        final String configured = getConfiguredAddress();
        if (this != PRODUCTION && configured != null) {
            return configured;
        }
        return defaultAddress;
    }

    public String getUrl() {
        return getAddress();
    }

    public String getBaseUrl() {
        return getAddress();
    }

    public URI getBaseUri() {
        return URI.create(getAddress());
    }

    public String getDisplayName() {
        return displayName + " (" + getAddress() + ")";
    }

    /**
     * The position of the server in {@link #values()}, or -1 for null.
     */
    public static int indexOf(final BackEndServer server) {
        return server == null ? -1 : server.ordinal();
    }

    @Override
    public String toString() {
        return displayName;
    }
}
