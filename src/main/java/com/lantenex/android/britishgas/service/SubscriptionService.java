package com.lantenex.android.britishgas.service;

/**
 * SubscriptionService reads the Nectar transaction history from Provider.
 * 
 *
 */
public interface SubscriptionService
{

	/**
	 * Read the loyalty transactions of the members.
	 */
	public void manageTransactions(String memberIds, String ucrn, String handlerKey) throws InterruptedException, ServiceException;
}
