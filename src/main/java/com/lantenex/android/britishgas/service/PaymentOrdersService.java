package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.PaymentOrdersSvc.PaymentOrdersResponse;

/**
 * Creates payment orders for card payments and prepay top-ups.
 */
public interface PaymentOrdersService {

    /**
     * Creates a payment order. With cardIdFlow the stored card cardId pays, else storeCard tells
     * whether the card entered on the payment page is kept.
     * 
     * @return the order with the payment page address, or the reason it was refused
     */
    public PaymentOrdersResponse createPaymentOrder(String sessionToken, String accountNumber, String amount,
            String merchant, String installation, String description, String reference, String intent,
            String storeCard, boolean cardIdFlow, String cardId, String xMessageId) throws ServiceException;
}
