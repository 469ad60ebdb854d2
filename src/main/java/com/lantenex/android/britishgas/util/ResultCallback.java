package com.lantenex.android.britishgas.util;

/**
 * Receives the static content JSON that a {@link DataLoadTask} has read.
 */
public interface ResultCallback {

    /**
     * Called on the UI thread with the content text ("" when none could be read).
     */
    void onResult(String result);
}
