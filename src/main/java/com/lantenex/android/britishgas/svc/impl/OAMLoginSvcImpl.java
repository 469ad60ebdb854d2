/*
 * Dispatches login, login-with-summaries, logout and login-cancel intents onto the shared
 * ServiceFuturesManager, all under the one tag OAMLoginSvc. A new login or logout first cancels
 * the task found under that tag. startLogin reads the credentials and flags from the intent, then
 * either submits an OamLoginCallable or records an OAMAuthenticate failure.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.svc.login.OamLoginCallable;
import com.lantenex.android.britishgas.svc.login.OamLogoutCallable;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Future;

/** OAMLoginSvc - Handles login, logout and login cancel requests
 * by queueing background tasks.
 */
public class OAMLoginSvcImpl extends IntentService {
	private ServiceFuturesManager taskManager = null;

	public OAMLoginSvcImpl() {
		super("OAMLoginSvc");
		this.taskManager = ServiceFuturesManager.getInstance();
	}

	/** Main method, running the service
	 * 
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		final Context context = getApplicationContext();
		final String action = intent.getAction();
		// Looked up once before dispatch. Cancelling an already finished future has no effect, so
		// the cancel and logout branches do not check isDone.
		Future<Object> future = taskManager.getFuture("OAMLoginSvc");

		// A null action does nothing, and so does a cancel action when no task is recorded.
		if (action != null) {
			if (action.equals("com.lantenex.android.britishgas.svc.Cancel_OAMLogin")) {
				if (future != null) {
					if (future != null) {
						future.cancel(true);
					}
					return;
				}
			} else if (action.equals("com.lantenex.android.britishgas.svc.OAMLogin")) {
				startLogin(context, intent, false);
				return;
			} else if (action.equals("com.lantenex.android.britishgas.svc.OAMLoginSummaries")) {
				startLogin(context, intent, true);
				return;
			} else if (action.equals("com.lantenex.android.britishgas.svc.OAMLogout")) {
				if (future != null) {
					TestLog.debug("OAMLoginSvc", "Cancelling existing login before logging out");
					future.cancel(true);
					
				}
				// clearall defaults to false. The logout task is submitted under the same tag as
				// logins.
				final boolean clearAll = intent.getBooleanExtra("clearall", false);
				OamLogoutCallable logout = new OamLogoutCallable(getApplication(), clearAll);
				taskManager.submit(logout, "OAMLoginSvc");
				
				return;
			} else {
				// Any other action only logs this warning and submits nothing.
				TestLog.warning("OAMLoginSvc",
						"Background Task is still running, not queueing new one");
			}
		}
	}

	/**
	 * Reads the extras with defaults: first_time_login is true, while clear_database_uri_data and
	 * the three UAA flags are false. It passes them, with includeSummaries, to OamLoginCallable.
	 */
	private void startLogin(final Context context, final Intent intent, final boolean includeSummaries) {
		final String username = intent.getStringExtra("username");
		final String password = intent.getStringExtra("password");
		final boolean firstTimeLogin = intent.getBooleanExtra("first_time_login", true);
		final boolean clearData = intent.getBooleanExtra("clear_database_uri_data", false);
		final boolean performUaaAuth = intent.getBooleanExtra("uaa_auth", false);
		final boolean performUaaToken = intent.getBooleanExtra("uaa_token", false);
		final boolean performUaaUserInfo = intent.getBooleanExtra("uaa_user_info", false);
		
		intent.getBooleanExtra("uaa_token", false);

		// Only null is rejected, so empty strings count as credentials and reach the login task.
		boolean credentialsValid = username != null && password != null;

		Future<Object> future = taskManager.getFuture("OAMLoginSvc");

		if (credentialsValid) {
			// An unfinished earlier task is cancelled with interruption before the new login is
			// submitted under the same tag.
			if (future != null && !future.isDone()) {
				future.cancel(true);
			}

			OamLoginCallable loginCallable = new OamLoginCallable(
					getApplication(), username, password, includeSummaries, clearData, 
					firstTimeLogin, performUaaAuth, performUaaToken, performUaaUserInfo) ;
			taskManager.submit(loginCallable, "OAMLoginSvc");
		} else {
			// Early out if we have bad credentials
			AccountHelper.recordServiceStatusWithMessage(context, Service.Name.OAMAuthenticate,
					Service.Status.FAIL, "Missing credentials!");
		}
	}

}
