package com.lantenex.android.britishgas;

/**
 * Implemented by screens that can be asked to request fresh data.
 */
public interface UpdateListener {

    /**
     * Requests fresh data for the screen.
     */
    void onUpdate();
}
