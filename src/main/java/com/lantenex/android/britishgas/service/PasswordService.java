package com.lantenex.android.britishgas.service;

/**
 * PasswordService updates a password with Provider.
 * 
 *
 */
public interface PasswordService
{

	/**
	 * Change the password.
	 * @param newPassword new password
	 * @param userToken current user token
	 */
	public void changePassword(String newPassword, String userToken)
			throws InterruptedException, ServiceException;

}
