/*
 * Lists the two customer window actions, minimizing and restoring, each paired with the event name
 * that getActivity returns.
 */
package com.ixnotec.chat.constants;

public enum CustomerActivity {
    MINIMIZED("customerMinimizeWindow"),
    RESTORE("customerRestoreWindow");

    public String getActivity() {
        return activity;
    }

    private String activity;

    private CustomerActivity(String activity) {
        this.activity = activity;
    }
}
