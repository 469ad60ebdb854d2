/*
 * Stand-in for the crash-reporting kit (com.crashlytics.android.Crashlytics), which can't be had.
 * It reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /** Sets the e-mail that crash reports would carry; here a no-op. */
    public static void setUserEmail(final String email) {
    }
}
