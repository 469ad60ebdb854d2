package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.DateWindows;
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
	 * @param handlerKey
	 *            request tag
	 * @return the messages of the day with their validity windows.
	 */
	public List<DateWindows.ValidityWindow> fetchMessages(String handlerKey) throws InterruptedException, ServiceException;

}
