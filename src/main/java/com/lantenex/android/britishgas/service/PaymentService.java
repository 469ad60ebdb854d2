package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.PaymentSvc.PaymentResponse;

/**
 * Takes a card payment towards an energy account.
 */
public interface PaymentService {

    /**
     * Captures a card payment.
     * 
     * @return the outcome of the payment
     */
    public PaymentResponse capturePayment(String accountNumber, String nameOnCard, String amount, String cardType,
            String cardNumber, String cardStartDate, String cardExpiryDate, String cvvNumber, String issueNumber,
            boolean setAsDefault, String xMessageIdPrefix) throws InterruptedException, ServiceException;
}
