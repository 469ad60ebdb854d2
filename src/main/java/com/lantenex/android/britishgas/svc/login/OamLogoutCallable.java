package com.lantenex.android.britishgas.svc.login;

import android.app.Application;
import android.content.Intent;

import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.Refreshable;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.LogoutServiceImpl;
import com.lantenex.android.britishgas.svc.messaging.LoginStatus;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Callable;

/**
 * Carries out the sequence of steps needed to Log Out
 */

public final class OamLogoutCallable implements Callable<Object> {

	private static final String TAG = "OAMLogoutCallable";
	private Refreshable logoutService;
	private String username;
	private Application application;
	private boolean clearUsername;

	/**
	 * Instantiates a new Log Out Callable
	 * 
	 * @param app
	 *            the application context
	 * @param clearUname
	 *            should we clear the username when we logout
	 * 
	 */
	public OamLogoutCallable(Application app, boolean clearUname) {
		application = app;
		clearUsername = clearUname;
		logoutService = new LogoutServiceImpl(application);
	}

	@Override
	public Object call() {

		TestLog.debug(TAG, "Logging Out User");
		// Read before the properties are cleared so the demo-account check below still has the
		// name.
		username = PropertiesHelper.getProperty(Values.USERNAME, "No username");

		PropertiesHelper.setLongProperty(Values.LAST_ASV_PROMPT_MS, 0l);

		// Local state is cleared before the logout call, so the user is logged out on the device
		// even if the service call fails.
		PropertiesHelper.setBooleanProperty(Values.LOGGED_IN, false);
		PropertiesHelper.setLoginStatus(LoginStatus.LOGGED_OUT);
		PropertiesHelper.setProperty(Values.PASSWORD, null);
		if (clearUsername) {
			PropertiesHelper.setProperty(Values.USERNAME, null);

		}

		// delete the Accounts as well
		TestLog.debug(TAG, "Deleting Accounts"); //$NON-NLS-1$
		// Account data is deleted on every logout, whether or not the username is kept.
		AccountHelper.clearDatabase(application);

		// Call Logout - ignore failures.

		try {
			// Don't log out apple
			boolean notAppleDemoUser = (!username.startsWith("apple") || !username.endsWith("@britishgas.co.uk"));

			if (notAppleDemoUser) {
				TestLog.debug(TAG, " ********** NOT AN APPLE DEMO ACCOUNT SO CALL LOGOUT SERVICE******** ");

				logoutService.logout();
			}
		} catch (InterruptedException | ServiceException eE) {
			// ignore failures on Logout
		}
		TestLog.debug(TAG, "-------------- SUCCESSFUL LOG OUT --------------"); //$NON-NLS-1$

		final Intent intent = new Intent();
		// Same action as login completion, so receivers listening for login also hear about
		// logout.
		intent.setAction("com.lantenex.android.britishgas.svc.OAMLogin.COMPLETE");
		application.sendBroadcast(intent, "permission.ALLOW_INCOMING");

		return null;
	}

}
