/*
 * Declares the credential calls: a one-time password from email and password, a forgotten email
 * from account number and name, and a forgotten password from email.
 */
package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.UserCredentialsSvc;

public interface UserCredentialsService
{
	/**
	 * Each method also throws plain Exception, so callers must catch Exception, not just
	 * ServiceException.
	 */
	public UserCredentialsSvc.OneTimePasswordResult getOneTimePassword(String emailAddress, String password) 
			throws ServiceException, Exception;
	
	public UserCredentialsSvc.ForgottenEmailResult forgottenEmail( String accountNumber, String title, String firstName, String lastName) 
			throws ServiceException, Exception;
	
	public UserCredentialsSvc.ForgottenPasswordResult forgottenPassword(String emailAddress) 
			throws ServiceException, Exception;
}
