package com.lantenex.android.britishgas.service;

/**
 * Listener interface to authentication result.
 * 
 *
 */
public interface AuthResultListener
{
	/**
	 * Deprecated; receives the raw response string rather than a parsed UaaAuthenticateResult.
	 */
	@Deprecated
	public void onAuthResult(String response, String receivedFDJsessionID,
							 String datetime) throws InterruptedException, ServiceException;

	public void onAuthSuccess(UaaAuthenticateService.UaaAuthenticateResult authResult,
							  boolean loginFromDashboard, boolean loginFromDashboard2, String docType)
							  	throws InterruptedException, ServiceException;
}
