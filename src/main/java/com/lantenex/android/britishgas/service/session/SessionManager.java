package com.lantenex.android.britishgas.service.session;

import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Interface for SessionManager. SessionManager knows how to manage active user session, when to create one,
 * when to login etc.
 * <p/>
 * Implementations of SessionManager may differ, but the idea is to provide a consistent way to access underlying
 * authenticated resource from anywhere in the application.
 *
 */
public interface SessionManager
{

	/** Login onto the application.*/
	void login() throws ServiceException;

	/**
	 * In OamSessionManager this differs from loginUaaAuth only in the first login flag.
	 */
	void loginWithAuth() throws ServiceException;

	void loginUaaAuth() throws ServiceException;

	/**
	 * In OamSessionManager this is the only login that clears both the first and fourth flags.
	 */
	void loginOauthToken() throws ServiceException;
}
