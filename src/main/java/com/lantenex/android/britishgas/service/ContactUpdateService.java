package com.lantenex.android.britishgas.service;

/**
 * Update information with Contact Provider.
 *
 */
public interface ContactUpdateService
{

    /**
     * Send an error report.
     */
    public void sendErrorReport(String emailAddress, String errornote, String journeyName) throws InterruptedException, ServiceException;

}
