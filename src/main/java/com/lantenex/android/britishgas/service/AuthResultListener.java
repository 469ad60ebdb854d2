package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.service.UaaAuthenticateService.UaaAuthenticateResult;

/**
 * Logs in and stores the accounts of the login reply.
 * 
 *
 */
public interface AuthResultListener
{
	/**
	 * Deprecated; logs in with the credentials rather than with a UaaAuthenticateResult.
	 */
	@Deprecated
	public void login(String email, String password, String alertId) throws InterruptedException, ServiceException;

	public void loginWithUaa(UaaAuthenticateResult loginResult, boolean addAccount, boolean clearListBeforeAdding, String alertId) throws InterruptedException, ServiceException;
}
