package com.lantenex.android.britishgas.service;

/**
 *
 *  ConnectionCheck service checks the connection.
 *
 */

public interface ConnectionCheck {

    /**
     * Checks whether the connection is active or not.
     * @return true if connection is active, else false
     * @throws InterruptedException
     * @throws ServiceException
     */
    public boolean checkConnection() throws InterruptedException, ServiceException;
}
