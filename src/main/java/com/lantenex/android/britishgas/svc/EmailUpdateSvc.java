/*
 * Declares one void call, fetchBillHistory, keyed by account number and message id, which can fail
 * with ServiceException or be interrupted.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

public interface EmailUpdateSvc {
    void fetchBillHistory(String accountNumber, String messageId) throws InterruptedException, ServiceException;
}
