package com.lantenex.android.britishgas.service;

/**
 * Sends error reports to Provider.
 *
 */
public interface ContactUpdateService
{

    /**
     * Send an error report.
     */
    public void sendErrorReport(String emailAddress, String errornote, String journeyName) throws InterruptedException, ServiceException;

}
