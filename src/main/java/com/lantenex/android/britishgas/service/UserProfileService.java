package com.lantenex.android.britishgas.service;

/**
 * Fetches and stores the payment history of one account and returns nothing on success.
 */
public interface UserProfileService {
	public void fetchPaymentHistory(String accountNumber, String messageId) throws InterruptedException, ServiceException;
}
