package com.lantenex.android.britishgas.service;

import android.content.Context;

/**
 * Interface for initialization with a Context once it is available.
 */
public interface ContextInitializer {

    /**
     * Load the static content with the provided Context.
     * @param context for the application.
     */
    public void loadContent(Context context) throws InterruptedException;
}
