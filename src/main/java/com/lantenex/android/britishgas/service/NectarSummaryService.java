package com.lantenex.android.britishgas.service;

/**
 * NectarSummaryService requests the Nectar loyalty summary from Provider.
 * 
 *
 */
public interface NectarSummaryService
{

	/**
	 * Request the loyalty summary of the member.
	 */
	public void requestSummary(String member, String handlerKey) throws InterruptedException, ServiceException;

}
