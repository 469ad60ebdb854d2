package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.AccountDetailsSvc;

/**
 * Registers a business account.
 */
public interface RequestHandlerService {

    /**
     * messageId is passed with each request; the endpoint is fixed.
     */
    public AccountDetailsSvc.AccountResult registerBusinessAccount(AccountDetailsSvc.AccountDetails request, String messageId) throws ServiceException, InterruptedException;
}
