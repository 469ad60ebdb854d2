package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.DateWindows.ValidityWindow;

import java.util.List;

/**
 * AccountListService
 * 
 *
 */
public interface AccountListService
{

	/**
	 * @param userToken
	 *            userToken
	 * @return the validity windows associated with the token.
	 */
	public List<ValidityWindow> getValidityWindows(String userToken)
			throws InterruptedException, ServiceException;

}
