package com.lantenex.android.britishgas.service;

public interface BillHistoryService {
	/**
	 * Updates emailId and phnNumber together and returns nothing on success.
	 */
	public void updateContact(String emailId, String phnNumber) throws InterruptedException, ServiceException;
}
