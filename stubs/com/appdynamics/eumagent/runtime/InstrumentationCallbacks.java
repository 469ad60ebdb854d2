/*
 * Stand-in for the monitoring agent's listener callbacks
 * (com.appdynamics.eumagent.runtime.InstrumentationCallbacks). In this app the call stands where
 * the listener is set, so the stand-in sets it.
 */
package com.appdynamics.eumagent.runtime;

import android.view.View;

public final class InstrumentationCallbacks {

    private InstrumentationCallbacks() {
    }

    /** Sets the click listener on the view. */
    public static void setOnClickListenerCalled(final View view, final View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }
}
