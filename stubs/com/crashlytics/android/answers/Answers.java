/*
 * Stand-in for the usage-events kit (com.crashlytics.android.answers.Answers), which can't be had.
 * Logged events are dropped.
 */
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Logs the event; here a no-op. */
    public void logCustom(final CustomEvent event) {
    }
}
