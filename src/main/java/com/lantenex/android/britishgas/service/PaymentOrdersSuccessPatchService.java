/*
 * Declares the single call that reports a status for an existing payment order: the caller passes
 * the order id, order key, MAC, reference and intent, and gets the backend's response or a
 * ServiceException.
 */
package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc.PaymentOrdersSuccessPatchResponse;
import com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc;

public interface PaymentOrdersSuccessPatchService {

    /**
     * Marks a payment order as paid or failed.
     */
    public PaymentOrdersSuccessPatchResponse patchPaymentOrder(String sessionToken, String paymentOrderId, String orderKey, String mac, String status, String reference, String intent, String xMessageIdPrefix) throws ServiceException;
}
