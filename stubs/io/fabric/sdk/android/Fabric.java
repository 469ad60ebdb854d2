/*
 * Stand-in for the crash-reporting kit loader (io.fabric.sdk.android.Fabric), which can't be had.
 * Starting kits does nothing; nothing is reported.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /** Starts the given kits; here a no-op. */
    public static void with(final Context context, final Kit... kits) {
    }
}
