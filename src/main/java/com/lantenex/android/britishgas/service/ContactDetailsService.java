package com.lantenex.android.britishgas.service;

public interface ContactDetailsService {
	/**
	 * Fetches and stores the bill history of the account and returns nothing on success.
	 */
	public void fetchBillHistory(String accountNumber, String messageId) throws InterruptedException, ServiceException;
}
