package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc;

public interface PaymentOrdersService2 {

    /**
     * Every value is sent as a String, including the amount and the currency code.
     */
    public PaymentOrdersSuccessPatchSvc.PaymentOrdersSuccessPatchResponse patchPaymentOrders(final String userToken, final String accountId, final String orderId, final String paymentOrderUrl,
                                                                                     final String cardHolderName, final String transactionId, final String amount, final String currencyCode) throws ServiceException;
}
