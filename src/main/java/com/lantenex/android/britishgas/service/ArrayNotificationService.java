package com.lantenex.android.britishgas.service;

/**
 * Fetches account summaries and open appointments and stores them.
 * 
 */
public interface ArrayNotificationService {
    /**
     * Fetches the open appointments of the specified accounts, one request per account.
     * 
     * @param accountNumbers
     *            - the account numbers
     * @param sessionId
     *            - tag of the requests
     * @throws InterruptedException
     *             if the fetch hasn't finished
     * @throws ServiceException
     *             if error occurred during the fetch
     */
    public void fetchOpenAppointments(String[] accountNumbers, String sessionId) throws InterruptedException,
        ServiceException;

    /**
     * Fetches the summaries of the specified accounts in one request.
     * 
     * @param accountNumbers
     *            - the account numbers
     * @param sessionId
     *            - tag of the request
     * @param refreshDB
     *            - true if the stored account tables must be emptied first
     * @param logLoginDtls
     *            - true if the raw response must be logged
     * @throws InterruptedException
     *             if the fetch hasn't finished
     * @throws ServiceException
     *             if error occurred during the fetch
     */
    public void fetchAccountSummaries(String[] accountNumbers, String sessionId, boolean refreshDB,
        boolean logLoginDtls) throws InterruptedException, ServiceException;
}
