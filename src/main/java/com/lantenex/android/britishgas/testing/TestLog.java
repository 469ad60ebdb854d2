/*
 * Wraps android.util.Log so that verbose, debug, warning and error messages are written only while
 * BritishGasApplication.isTesting() returns true. Outside testing, every call does nothing. Each
 * level except verbose also has an overload taking a Throwable, which Log prints with its stack
 * trace.
 */
package com.lantenex.android.britishgas.testing;

import android.util.Log;

import com.lantenex.android.britishgas.BritishGasApplication;

/**
 * Holds only static methods and is called directly, as MockServiceRepository does with
 * TestLog.warning.
 */
public final class TestLog {
    public static void verbose(final String tag, final String message) {
        if (BritishGasApplication.isTesting()) {
            Log.v(tag, message);
        }
    }

    public static void debug(final String tag, final String message) {
        if (BritishGasApplication.isTesting()) {
            Log.d(tag, message);
        }
    }

    public static void debug(final String tag, final String message, Throwable e) {
        if (BritishGasApplication.isTesting()) {
            Log.d(tag, message, e);
        }
    }

    public static void warning(final String tag, final String message) {
        if (BritishGasApplication.isTesting()) {
            Log.w(tag, message);
        }
    }

    public static void warning(final String tag, final String message, Throwable e) {
        if (BritishGasApplication.isTesting()) {
            Log.w(tag, message, e);
        }
    }

    public static void error(final String tag, final String message) {
        if (BritishGasApplication.isTesting()) {
            Log.e(tag, message);
        }
    }

    public static void error(final String tag, final String message, Throwable e) {
        if (BritishGasApplication.isTesting()) {
            Log.e(tag, message, e);
        }
    }
}
