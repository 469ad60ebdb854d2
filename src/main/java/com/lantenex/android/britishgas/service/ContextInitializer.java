package com.lantenex.android.britishgas.service;

import android.content.Context;

/**
 * Interface for initialization with a Context once it is available.
 */
public interface ContextInitializer {

    /**
     * Initialize with the provided Context.
     * @param context for the application.
     */
    void initialize(Context context) throws InterruptedException, ServiceException;
}
