/*
 * Declares one call that fetches a VendTransactionsSessionDto for a smart card number with an
 * access token. It can be interrupted or fail with ServiceException.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionsSessionDto;
import com.lantenex.android.britishgas.service.ServiceException;

public interface VendTransactionsSvc {
    VendTransactionsSessionDto getVendTransactions(String smartCardNumber, String accessToken) throws InterruptedException, ServiceException;
}
