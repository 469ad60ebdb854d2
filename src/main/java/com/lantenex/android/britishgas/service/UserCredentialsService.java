package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.UserCredentialsSvc;

public interface UserCredentialsService
{
	/**
	 * Because Exception is also declared, callers must catch Exception in general, not only
	 * ServiceException.
	 */
	public UserCredentialsSvc.OneTimePasswordResult getOneTimePassword(String accountNumber, String postcode) 
			throws ServiceException, Exception;
	
	public UserCredentialsSvc.ForgottenEmailResult forgottenEmail( String title, String postcode, String accountNumber, String firstName) 
			throws ServiceException, Exception;
	
	public UserCredentialsSvc.ForgottenPasswordResult forgottenPassword(String email) 
			throws ServiceException, Exception;
}
