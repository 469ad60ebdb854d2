/*
 * Runs one login against the OAM and UAA services as a Callable. call() guards the work with a
 * lock that every instance shares, so only one thread runs performLogin() at a time; a thread that
 * arrives meanwhile waits and then returns the login status the running thread stored.
 * performLogin() runs the steps that the constructor flags select, in a fixed order: user info,
 * authenticate, token plus UAA login, then account summaries. The result of authenticate is kept
 * in authResult for the token step. Every outcome is written to PropertiesHelper and to the
 * AccountHelper service status, failures are appended to an encrypted exception file by
 * recordLoginException(), and a completion broadcast is sent whatever happens.
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service.Name;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.error.ErrorReporter;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.AuthResultListener;
import com.lantenex.android.britishgas.service.OAMAuthenticationException;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.UaaAuthenticateService;
import com.lantenex.android.britishgas.service.impl.AccountSummaryServiceDBImpl;
import com.lantenex.android.britishgas.service.impl.LoginServiceDBImpl;
import com.lantenex.android.britishgas.service.impl.UaaAuthenticateServiceImpl;
import com.lantenex.android.britishgas.service.session.OamSessionManager;
import com.lantenex.android.britishgas.service.session.SessionManager;
import com.lantenex.android.britishgas.svc.impl.ServiceFuturesManager;
import com.lantenex.android.britishgas.svc.messaging.LoginStatus;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Carries out the sequence of steps needed to Log In
 */
public final class OamLoginCallable implements Callable<Object> {
	private static final String TAG = "OAMLoginCallable";
	/**
	 * Static, so one lock is shared by every OamLoginCallable; it decides which thread performs
	 * the login and lets the others block until that login is done.
	 */
	private static ReentrantLock loginLock = new ReentrantLock();
	private UaaAuthenticateService uaaService;
	private String username;
	private String password;
	private boolean fetchAccountSummary;
	private Application application;
	private boolean keepSession;
	private boolean forceRefresh;
	private boolean authenticate;
	private boolean fetchToken;
	private boolean fetchUserInfo;
	/**
	 * Set only when authenticate is true and then passed to loginWithUaa in the token step of the
	 * same run; when authenticate is false it keeps its previous value, which is null for a new
	 * instance.
	 */
	private UaaAuthenticateService.UaaAuthenticateResult authResult;

	private AuthResultListener loginService;
	/**
	 * Used only to recover from the two OAM error messages that performLogin() handles without
	 * failing.
	 */
	private SessionManager sessionStore;

	/**
	 * Instantiates a new Log In Callable
	 * 
	 * @param app
	 *            the application context
	 * @param uname
	 *            the username (email address) to log in with
	 * @param pword
	 *            the password used to log in
	 * @param fetchAccSummary
	 *            Are we fetching all the account stuff as well?
	 * @param keepSess
	 *            Should the session be kept up after successful login
	 * @param forceRef
	 *            force a refresh of any accounts we pick up
	 * @param authentict
	 *            should we authenticate with server
	 * @param fetchTok
	 *            should we fetch the oauth token
	 * @param fetchUser
	 *            Should we fetch the user info
	 */
	public OamLoginCallable(Application app, String uname, String pword, boolean fetchAccSummary, boolean keepSess,
			boolean forceRef, boolean authentict, boolean fetchTok, boolean fetchUser) {
		username = uname;
		password = pword;
		fetchAccountSummary = fetchAccSummary;
		application = app;
		keepSession = keepSess;
		forceRefresh = forceRef;
		authenticate = authentict;
		fetchToken = fetchTok;
		fetchUserInfo = fetchUser;
		// Each instance builds its own service objects over the same application context.
		uaaService = new UaaAuthenticateServiceImpl(application);
		loginService = new LoginServiceDBImpl(application);
		sessionStore = new OamSessionManager(application);

	}

	@Override
	public Object call() throws ServiceException {
		LoginStatus loginResult = null;

		TestLog.debug(TAG, "Trying OAM Login Service Lock"); //$NON-NLS-1$
		// tryLock does not wait, so true means no other thread holds the lock and this thread runs
		// the login itself.
		if (loginLock.tryLock()) { // Trying to login

			TestLog.debug(TAG, "Acquired OAM Login Service Lock, we are the only Thread logging in"); //$NON-NLS-1$

			try {
				loginResult = performLogin();
			} finally {
				// Released in finally so that a login that throws still lets waiting threads
				// continue.
				loginLock.unlock();
				TestLog.debug(TAG, "RELEASED LOCK");
			}

		} else {

			try {
				// An interrupt while waiting here is reported to the caller as a cancelled login.
				loginLock.lockInterruptibly(); // Didn't grab lock so wait patiently for other Thread to finish.

			} catch (InterruptedException e) {
				TestLog.warning(TAG, "Interrupted"); //$NON-NLS-1$
				throw new ServiceException("Login Cancelled"); //$NON-NLS-1$

			}

			TestLog.debug(TAG, "Lock Cleared"); //$NON-NLS-1$
			// The lock is taken only to wait for the other login to finish, so it is released at
			// once and this thread never starts a second login.
			loginLock.unlock();
			loginResult = PropertiesHelper.getLoginStatus(); // Status left by the other Thread's login
		}

		return loginResult;
	}

	/**
	 * All the log in steps
	 * 
	 * @return the resulting Login Status
	 * @throws ServiceException
	 *             if the login fails or is cancelled
	 */
	private LoginStatus performLogin() throws ServiceException {
		LoginStatus loginStatus;

		try {
			// CONNECTING is stored before any service call, so waiting threads and property
			// readers can see that a login is in progress.
			PropertiesHelper.setLoginStatus(LoginStatus.CONNECTING);
			Thread.yield();

			// A cancel that arrived before the first service call ends the login here, through the
			// InterruptedException handler, which stores LOGGED_OUT.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			if (fetchUserInfo) {
				uaaService.isUserRegistered("uaa_userinfo");
			}
			if (authenticate) {
				authResult = uaaService.authenticate(username, password, "password", "uaa_authenticate");
			}
			// The UAA login uses authResult from the authenticate step above; the OAMAuthenticate
			// status becomes LOADING only after loginWithUaa has returned.
			if (fetchToken) {
				uaaService.updateProfile(username, password, "password", "uaa_token");
				loginService.loginWithUaa(authResult, fetchAccountSummary, keepSession, "oam_login");
				AccountHelper.recordServiceStatus(application, Name.OAMAuthenticate, Status.LOADING);

			}
			if (fetchAccountSummary) {

				// The account summary status is kept under id 1 and moves from LOADING to either
				// SUCCESS or FAIL.
				AccountHelper.recordServiceStatusForId(application, Name.AccountSummary, Status.LOADING, 1);

				try {
					final boolean force = forceRefresh;
					// Read from the stored residential accounts; when none are stored the array is
					// empty.
					final String[] accountNumbers = getAccountNumbers();
					final AccountSummaryServiceDBImpl accountSummaryService = new AccountSummaryServiceDBImpl(
							application);
					final String taskKey = AccountSummaryCallable.buildAccountSummaryKey(accountNumbers);
					accountSummaryService.fetchAccountSummaries(accountNumbers, taskKey, true, force);

					AccountHelper.recordServiceStatusForId(application, Name.AccountSummary, Status.SUCCESS, 1);

				} catch (ServiceException e) {

					AccountHelper.recordServiceStatusForId(application, Name.AccountSummary, Status.FAIL, 1);
					// Rethrown after FAIL is recorded, so the error reaches the handlers below
					// instead of the success steps.
					throw e;
				}
			}

			// Reached only when every selected step has returned normally.
			loginStatus = LoginStatus.SUCCESS;

			PropertiesHelper.setBooleanProperty(Values.LOGGED_IN, true);
			PropertiesHelper.setLoginStatus(LoginStatus.SUCCESS);

			AccountHelper.recordServiceStatus(application, Name.OAMAuthenticate, Status.SUCCESS);

			// Set success error message
			PropertiesHelper.setProperty(Values.LOG_IN_ERROR, "");

			TestLog.debug(TAG, "+++++++++++++ SUCCESSFUL LOGIN +++++++++++++++"); //$NON-NLS-1$

			// A successful login stores 1600 as its status code, while the failure handlers store
			// the exception's error code or 0.
			PropertiesHelper.setIntProperty(Values.LOG_IN_STATUS_CODE, 1600);

			TestLog.debug(TAG, "LOGGED IN"); //$NON-NLS-1$

		} catch (OAMAuthenticationException eErr) {

			// errorStatus is chosen in two passes, first by the message text and then by the error
			// code.
			LoginStatus errorStatus = null;
			if (eErr.getErrorMsg() != null) {
				if (eErr.getErrorMsg().equalsIgnoreCase("authentication.required")) {
					// These two messages are handed to the session manager and returned as
					// SUCCESS, which skips all the failure recording below; the finally block
					// still sends the completion broadcast.
					sessionStore.loginUaaAuth();
					return LoginStatus.SUCCESS;
				} else if (eErr.getErrorMsg().equalsIgnoreCase("invalid_token")) {
					sessionStore.loginOauthToken();
					return LoginStatus.SUCCESS;
				} else if (eErr.getErrorMsg().equalsIgnoreCase("error.client.userProfile.notFound")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.client.userProfile.login.triesLeft.1")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.client.userProfile.login.triesLeft.2")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.client.userProfile.login.denied")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.client.userProfile.invalid.britishgas")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.client.userProfile.invalid.sainsbury")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.server.userProfile.noAssociatedAccounts")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.server.userProfile.locked.inactivity")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.server.userProfile.frozen")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.server.userProfile.locked")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.server.userProfile.notValidatedYet")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.server.thinUserProfile.locked")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.server.userProfile.inactive")
						|| eErr.getErrorMsg().equalsIgnoreCase("error.server.userProfile.locked.address")) {
					// Every listed profile message maps to EMAIL_PASSWORD_INCORRECT_CODE, and all
					// of them are matched case-insensitively.
					errorStatus = LoginStatus.EMAIL_PASSWORD_INCORRECT_CODE;

				}

				if (eErr.getErrorMsg().equalsIgnoreCase("0")) {
					errorStatus = LoginStatus.AUTH_FAILED;
				}
			}

			// Each branch of this chain sets errorStatus. Any code other than -1602, -1701, -1603
			// or -1601 becomes AUTH_FAILED, and that is the only case in this handler that is
			// appended to the exception file.
			if (eErr.getErrorCode() == -1602) {
				errorStatus = LoginStatus.ONE_TIME_PASSWORD;
			} else if (eErr.getErrorCode() == -1701) {
				errorStatus = LoginStatus.FORCE_APP_DOWNLOAD_CODE;
			} else if (eErr.getErrorCode() == -1603) {
				errorStatus = LoginStatus.PREPAY_DUMB_CUSTOMER_CODE;

			} else if (eErr.getErrorCode() == -1601) {
				errorStatus = LoginStatus.EMAIL_PASSWORD_INCORRECT_CODE;

			} else {
				errorStatus = LoginStatus.AUTH_FAILED;
				String loginException = "LOGIN AUTHENTICATION EXCEPTION: " + eErr.getMessage() + " Stack Trace: "
						+ ErrorReporter.buildPlainTrace(eErr);

				recordLoginException(application, loginException);
			}
			PropertiesHelper.setLoginStatus(errorStatus);

			AccountHelper.recordServiceStatusWithMessage(application, Name.OAMAuthenticate, Status.FAIL,
					eErr.getMessage());
			// Set failure error message in case needed
			PropertiesHelper.setProperty(Values.LOG_IN_ERROR, eErr.getMessage());
			PropertiesHelper.setIntProperty(Values.LOG_IN_STATUS_CODE, eErr.getErrorCode());
			// Only this OAM failure path calls cancelAll; the other failure handlers do not.
			ServiceFuturesManager.getInstance().cancelAll();

			// Clear password on failed login
			PropertiesHelper.setProperty(Values.PASSWORD, "");
			// clear Logged in on failed login
			if (PropertiesHelper.getBooleanProperty(Values.LOGGED_IN, false)) {
				// Only a user who was logged in gets the re-enter password message, and it
				// replaces the server message stored just above.
				PropertiesHelper.setBooleanProperty(Values.LOGGED_IN, false);
				// Set the message for warning password cleared
				PropertiesHelper.setProperty(Values.LOG_IN_ERROR,
						"You will need to re-enter your password for security reasons.");
			}
			// Rethrown with the same code and message as the OAM exception.
			throw new ServiceException(eErr.getErrorCode(), eErr.getMessage());

		} catch (ServiceException eS) {
			// Any other ServiceException stores FAILED together with the exception's own message
			// and error code.
			String message = eS.getMessage();
			TestLog.debug(TAG, "LOGIN FAILED: " + message); //$NON-NLS-1$
			String loginException = "LOGIN FAILED: " + message + " Stack Trace: " + ErrorReporter.buildPlainTrace(eS);

			recordLoginException(application, loginException);

			loginStatus = LoginStatus.FAILED;
			PropertiesHelper.setLoginStatus(LoginStatus.FAILED);
			AccountHelper.recordServiceStatusWithMessage(application, Name.OAMAuthenticate, Status.FAIL,
					eS.getMessage());
			// Set failure error message in case needed
			PropertiesHelper.setProperty(Values.LOG_IN_ERROR, eS.getMessage());
			PropertiesHelper.setIntProperty(Values.LOG_IN_STATUS_CODE, eS.getErrorCode());
			// The original exception is kept as the cause.
			throw new ServiceException("Login" + " Failed", eS);
		} catch (InterruptedException eI) {
			// An interrupt is treated as a cancellation: the status becomes LOGGED_OUT, the
			// message becomes Cancelled and the code becomes 0.
			TestLog.error(TAG, "INTERRUPTED EXCEPTION assuming we got Cancelled", eI); //$NON-NLS-1$

			String loginException = "INTERRUPTED EXCEPTION Stack Trace: " + ErrorReporter.buildPlainTrace(eI);

			recordLoginException(application, loginException);

			loginStatus = LoginStatus.LOGGED_OUT;
			PropertiesHelper.setLoginStatus(LoginStatus.LOGGED_OUT);

			AccountHelper.recordServiceStatus(application, Name.OAMAuthenticate, Status.FAIL);
			// Set failure error message in case needed
			PropertiesHelper.setProperty(Values.LOG_IN_ERROR, "Cancelled");
			PropertiesHelper.setIntProperty(Values.LOG_IN_STATUS_CODE, 0);
			throw new ServiceException("Login" + " Cancelled");

		} catch (Exception eE) {
			String message = eE.getMessage();
			TestLog.error(TAG, "LOGIN FAILED EXCEPTION!: " + message, eE); //$NON-NLS-1$

			String loginException = "LOGIN FAILED EXCEPTION!: " + message + " Stack Trace: "
					+ ErrorReporter.buildPlainTrace(eE);

			recordLoginException(application, loginException);

			// Unexpected exceptions store a general message from the string resources; the
			// exception text goes only to the log and to the exception file.
			message = application.getString(R.string.oam_login_general_failure_message);
			loginStatus = LoginStatus.FAILED;
			PropertiesHelper.setLoginStatus(LoginStatus.FAILED);
			AccountHelper.recordServiceStatusWithMessage(application, Name.OAMAuthenticate, Status.FAIL, message);
			// Set failure error message in case needed
			PropertiesHelper.setProperty(Values.LOG_IN_ERROR, message);
			PropertiesHelper.setIntProperty(Values.LOG_IN_STATUS_CODE, 0);
			throw new ServiceException("Login" + " Failed");

		} finally {

			// Sent from finally, so the broadcast goes out after success, after each failure and
			// after the two early SUCCESS returns, and it reaches only receivers that hold the
			// named permission.
			final Intent intent = new Intent();
			intent.setAction("com.lantenex.android.britishgas.svc.OAMLogin.COMPLETE");

			if (application != null) {
				application.sendBroadcast(intent, "permission.ALLOW_INCOMING");
			}

		}

		// Only the success path reaches this line, because every handler above either returns or
		// throws.
		return loginStatus;
	}

	private static void recordLoginException(Context ctx, String exMessage) {

		// Reads the earlier log text; when this is null, the new text starts from a single space
		// instead.
		String previousContent = CommonUtils.decryptFromFile(ctx, "LoginExceptionFile", "LoginExceptionPasskeyFile");

		String newExceptionString = "";
		TestLog.debug(TAG, " Previous Value:" + previousContent);

		if (previousContent != null) {
			// Entries are joined with spaces, so a previous value "A" and a message "B" give "A B
			// ".
			newExceptionString = previousContent + " " + exMessage + " ";
			TestLog.debug(TAG, "previousContent OAM should have: " + newExceptionString);
		} else {
			newExceptionString = " " + exMessage + " ";
			TestLog.debug(TAG, "previousContent OAM: " + newExceptionString);

		}

		TestLog.debug(TAG, " exceptionMessage: " + exMessage);

		// The accumulated text is encrypted and stored again under the same file name and key file
		// name.
		CommonUtils.encryptAndStore(ctx, "LoginExceptionFile", newExceptionString, "LoginExceptionPasskeyFile");

	}

	/**
	 * Returns the account numbers (the account_num column), one per residential account id and in
	 * the same order. No accounts gives an empty array.
	 */
	private String[] getAccountNumbers() {

		List<Integer> accountIds = AccountHelper.getResidentialAccountIds(application);

		int accountCount = accountIds.size();

		String[] accountNumbers = new String[accountCount];

		for (int i = 0; i < accountCount; i++) {
			accountNumbers[i] = AccountHelper.getAccountNumber(application, accountIds.get(i));
		}

		return accountNumbers;
	}

}
