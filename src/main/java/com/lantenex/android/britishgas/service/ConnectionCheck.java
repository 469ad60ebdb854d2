package com.lantenex.android.britishgas.service;

/**
 *
 *  ConnectionCheck checks whether the static content needs an update.
 *
 */

public interface ConnectionCheck {

    /**
     * Checks whether the server holds newer static content.
     * @return true if the content should be downloaded, else false
     * @throws InterruptedException
     * @throws ServiceException
     */
    public boolean needsContentUpdate() throws InterruptedException, ServiceException;
}
