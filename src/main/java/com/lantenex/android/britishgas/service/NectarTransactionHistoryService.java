package com.lantenex.android.britishgas.service;

/**
 * NectarTransactionHistoryService reads the Nectar transaction history from Provider.
 * 
 *
 */
public interface NectarTransactionHistoryService
{

	/**
	 * Read the loyalty transactions of the members.
	 */
	public void manageTransactions(String memberIds, String ucrn, String handlerKey) throws InterruptedException, ServiceException;
}
