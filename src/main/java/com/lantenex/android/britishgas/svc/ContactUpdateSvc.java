/*
 * Declares one void call that takes member ids and a ucrn, and that can throw InterruptedException
 * as well as ServiceException.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

public interface ContactUpdateSvc {
    void manageTransactions(String memberIds, String ucrn) throws InterruptedException, ServiceException;
}
