package com.lantenex.android.britishgas.service;

/**
 * PasswordService requests the Nectar loyalty summary from Provider.
 * 
 *
 */
public interface PasswordService
{

	/**
	 * Request the loyalty summary of the member.
	 */
	public void requestSummary(String member, String handlerKey) throws InterruptedException, ServiceException;

}
