package com.lantenex.android.britishgas.service;

/**
 * Sends emailId and DOB together in one update and returns nothing on success.
 */
public interface AccountPaymentHistoryService {
	public void updateUserProfile(String emailId, String DOB) throws InterruptedException, ServiceException;
}
