package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.AccountDetailsSvc;

/**
 * Handles an account request against the given URL.
 */
public interface BusinessAccountRegisterService {

    /**
     * The target URL is passed with each request rather than fixed.
     */
    public AccountDetailsSvc.AccountResult handleRequest(AccountDetailsSvc.AccountDetails request, String url) throws ServiceException, InterruptedException;
}
