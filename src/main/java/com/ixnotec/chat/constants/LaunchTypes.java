/*
 * Pairs the tablet and phone launch kinds with the short codes that getType returns.
 */
package com.ixnotec.chat.constants;

public enum LaunchTypes {
    TABLET("DTT"),
    MOBILE("DTSP");

    public String getType() {
        return type;
    }

    private String type;

    private LaunchTypes(String type) {
        this.type = type;
    }
}
