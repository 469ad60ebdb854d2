package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.DirectDebitSvc;

/**
 * Get information for setting up Direct Debits
 *
 */
public interface DirectDebitService {

    /**
     * @param accountNumber to get Direct Debit details for
     */
    public DirectDebitSvc.DirectDebitDetails fetchDirectDebitDetails(String source, String accountNumber, String apis)
            throws ServiceException;


    /**
     * @throws ServiceException
     */
    public DirectDebitSvc.DirectDebitSummary fetchDirectDebitSummary(String tariffName, int statusId, String accountNumber, String paymentMode)
            throws ServiceException;


    /**
     * @throws ServiceException
     */
    public DirectDebitSvc.DirectDebitSummary submitDirectDebitChange(String tariffName, int statusId, String accountNumber, String directDebitFrequency, String paymentMode)
            throws ServiceException;

    /**
     * Takes a source like fetchDirectDebitDetails, but returns a DDCPSSummary rather than a
     * DirectDebitSummary.
     */
    public DirectDebitSvc.DDCPSSummary fetchDDCPSSummary(String source, String tariffName, String accountNumber) throws ServiceException;
}
