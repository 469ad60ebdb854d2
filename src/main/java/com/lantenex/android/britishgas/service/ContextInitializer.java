package com.lantenex.android.britishgas.service;

import android.content.Context;

/**
 * Loads the static content once a Context is available.
 */
public interface ContextInitializer {

    /**
     * Load the static content with the provided Context.
     * @param context for the application.
     */
    public void loadContent(Context context) throws InterruptedException;
}
