package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.DirectDebitSvc.DDCPSSummary;
import com.lantenex.android.britishgas.svc.DirectDebitSvc.DirectDebitDetails;
import com.lantenex.android.britishgas.svc.DirectDebitSvc.DirectDebitSummary;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;

/**
 * Get information for setting up Direct Debits
 *
 */
public interface DirectDebitService {

    /**
     * @param accountNumber to get Direct Debit details for
     */
    public DirectDebitDetails getDirectDebitDetails(String accountNumber, String ucrn, String messageId) throws ServiceException;


    /**
     * @throws ServiceException
     */
    public DirectDebitSummary getManageDirectDebit(String accountNumber, int modellingAmount, String ucrn, String messageId) throws ServiceException;


    /**
     * @throws ServiceException
     */
    public DirectDebitSummary getManageDirectDebitWithAccountType(String accountNumber, int modellingAmount, String ucrn, String accountType, String messageId) throws ServiceException;

    /**
     * Reads the direct debit summaries of the accounts.
     */
    public DDCPSSummary getDirectDebitSummaries(String accessToken, String accountNumbers, String messageId) throws ServiceException;
}
