/*
 * Fetches vend transactions from the service URL the caller supplies, with messageId and rootId
 * passed alongside.
 */
package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionsSessionDto;

public interface VendTransactionsService {

    public VendTransactionsSessionDto getVendTransactions(String serviceUrl, String messageId, String rootId)
            throws InterruptedException, ServiceException;

}
