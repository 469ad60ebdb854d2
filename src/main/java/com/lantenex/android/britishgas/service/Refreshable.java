package com.lantenex.android.britishgas.service;

/**
 * Ends the user session on the server.
 */
public interface Refreshable {

    /**
     * Ends the session on the server.
     */
    public void logout() throws InterruptedException, ServiceException;
}
