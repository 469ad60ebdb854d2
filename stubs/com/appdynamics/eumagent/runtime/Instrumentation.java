/*
 * Stand-in for the monitoring agent's entry point (com.appdynamics.eumagent.runtime.Instrumentation).
 * The agent and its collector can't be had: starting it does nothing.
 */
package com.appdynamics.eumagent.runtime;

import android.content.Context;

public final class Instrumentation {

    private Instrumentation() {
    }

    /** Starts the agent with the app key; here a no-op. */
    public static void start(final String appKey, final Context context) {
    }
}
