package com.lantenex.android.britishgas.service;

/**
 * Notifies an array of recipients.
 * 
 */
public interface AccountSummaryService {
    /**
     * Sends a notification to the specified recipients.
     * 
     * @param recipients
     *            - the recipient addresses
     * @param notification
     *            - notification text
     * @throws InterruptedException
     *             if notification hasn't finished
     * @throws ServiceException
     *             if error occurred during notification
     */
    public void notifyMany(String[] recipients, String notification) throws InterruptedException,
        ServiceException;

    /**
     * It can be used to notify by SMS and/or Email
     * 
     * @param recipients
     *            - the recipient addresses
     * @param notification
     *            - notification text
     * @param isSms
     *            - true if notification must be sent by sms
     * @param isEmail
     *            - true if notification must be sent by email
     * @throws InterruptedException
     *             if notification hasn't finished
     * @throws ServiceException
     *             if error occurred during notification
     */
    public void notifyMany(String[] recipients, String notification, boolean isSms,
        boolean isEmail) throws InterruptedException, ServiceException;
}
