package com.lantenex.android.britishgas.service;

/**
 * Refresh specific stuff in the app.
 */
public interface Refreshable {

    /**
     * Refresh appropriate resource.
     */
    public void refresh() throws InterruptedException, ServiceException;
}
