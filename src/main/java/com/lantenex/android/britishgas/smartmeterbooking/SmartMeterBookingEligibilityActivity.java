/*
 * Checks whether an account may book a smart meter and, if it may, opens the booking web page. The
 * instance initializer builds the booking URL, and onCreateActivity decrypts the stored access and
 * refresh tokens and binds the booking service. Once that service connects, EligibilityTask
 * queries eligibility with the access token. An unconfirmed result with a comms hub launches
 * WebViewActivity with form data, and an unconfirmed one without a hub shows the ineligible popup.
 * A confirmed result binds the token service, whose connection runs RefreshTokenTask; that task
 * replaces accessToken and starts a fresh EligibilityTask, or shows the popup on failure.
 */
package com.lantenex.android.britishgas.smartmeterbooking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.SmartMeterBookingSvc;
import com.lantenex.android.britishgas.svc.TokenSvc;
import com.lantenex.android.britishgas.svc.impl.SmartMeterBookingSvcImpl;
import com.lantenex.android.britishgas.svc.impl.UAAOauthRefreshTokenSvcImpl;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;
import com.lantenex.android.britishgas.webview.WebViewActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SmartMeterBookingEligibilityActivity extends BritishGasBaseActivity {

	private static final String TAG = "SmartMeterBookingEligibilityActivity";

	private String accountNumber = "";
	private String contractAccountId = "";
	private BackEndServer backEndServer = null;
	private String baseUrl = null;
	/**
	 * Final, so it must be assigned in the instance initializer below; it is the booking address
	 * handed to the web view.
	 */
	private final String smartMeterBookingUrl;

	private boolean smartMeterServiceBound;
	private SmartMeterBookingSvc smartMeterBookingSvc;
	private boolean refreshServiceBound;
	private TokenSvc refreshTokenSvc;
	private String customerTitle;
	private String customerSurname;

	/**
	 * The running task references; the connection callbacks and RefreshTokenTask check them so a
	 * new task starts only when none is pending or running.
	 */
	EligibilityTask eligibilityTask;
	RefreshTokenTask refreshTask;
	SharedPreferences prefs;
	CryptoHelper keyStore;
	/**
	 * Filled by onCreateActivity from encrypted preferences and replaced by RefreshTokenTask;
	 * while it is null the booking service callback starts no eligibility check.
	 */
	private String accessToken;
	private String refreshToken;
	/**
	 * clientId through responseType become the web view post data fields; clientVersion and
	 * channel are filled from resources just before use, while the OS release and device name are
	 * read once at construction.
	 */
	String clientId = "BGapp_smarttilecustomers";
	String clientVersion = "";
	String channel = "";
	String osVersion = Build.VERSION.RELEASE;
	String deviceName = Build.DEVICE;
	String responseType = "JSON";

	{
		// Runs once per instance, before any constructor body, and needs the application to
		// already hold a back end server; the booking URL is its base URL with the booking path
		// appended.
		backEndServer = BritishGasApplication.getInstance().getBackEndServer();
		baseUrl = backEndServer.getBaseUrl().toString();
		smartMeterBookingUrl = baseUrl + "/mobile/api/SmartMeterBooking";
	}
	
	@Override
	protected void onCreateActivity(Bundle bundle) {
		super.onCreateActivity(bundle);
		// Finishing here comes before setContentView and before any bindService call. Both bound
		// flags therefore stay false, and onDestroyActivity unbinds nothing.
		if (getIntent() == null || getIntent().getExtras() == null) {
			TestLog.warning(TAG, "Missing Intent ");
			finish();
			return;
		}

		setContentView(R.layout.smart_meter_booking_eligibility_screen);
		try {
			prefs = PreferencesHelper.getInstance().getPreferences(SmartMeterBookingEligibilityActivity.this, getString(R.string.uaa_token));
			keyStore = CryptoHelper.getInstance();
			// From API level 23 (M) each token has its own AES key in the key store and an IV
			// saved beside its ciphertext, and both aliases must exist. Below that, one RSA key
			// unwraps a saved AES key, used without an IV. If the needed aliases are missing, both
			// tokens stay null, no exception is raised, and the booking service callback starts
			// nothing.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if (keyStore.hasAlias("uaaAccess") && keyStore.hasAlias("uaaRefresh")) {
					// A missing preference gives an empty string for the ciphertext or IV, which
					// reaches the decrypt call as it is.
					accessToken = CryptoHelper.decryptAesGcm(keyStore.getOrCreateAesKey("uaaAccess"),
							prefs.getString(getString(R.string.uaa_access_token), ""), prefs.getString(getString(R.string.uaa_access_token_iv), ""));
					refreshToken = CryptoHelper.decryptAesGcm(keyStore.getOrCreateAesKey("uaaRefresh"),
							prefs.getString(getString(R.string.uaa_refresh_token), ""), prefs.getString(getString(R.string.uaa_refresh_token_iv), ""));
				}
			} else {
				if (keyStore.hasAlias("uaaRSAAccessRefresh")) {
					// The wrapped AES key is unwrapped separately for each token, both times from
					// the same saved preference.
					accessToken = CryptoHelper.decryptAesEcb(
							CryptoHelper.decryptRsaToAesKey(keyStore.getPrivateKey("uaaRSAAccessRefresh"),
									prefs.getString(getString(R.string.uaa_random_aes), "")),
							prefs.getString(getString(R.string.uaa_access_token), ""));
					refreshToken = CryptoHelper.decryptAesEcb(
							CryptoHelper.decryptRsaToAesKey(keyStore.getPrivateKey("uaaRSAAccessRefresh"),
									prefs.getString(getString(R.string.uaa_random_aes), "")),
							prefs.getString(getString(R.string.uaa_refresh_token), ""));
				}
			}
		}
		catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e1) {
			// Any crypto or key store failure is caught, and the stack trace is printed only in
			// testing builds. The tokens keep whatever was assigned before the failure. If the
			// refresh token fails to decrypt, the access token may be set while the refresh token
			// is null. Without an access token, the ineligible popup is shown.
			if (BritishGasApplication.isTesting())
				e1.printStackTrace();
			if (accessToken == null) {
				PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), SmartMeterBookingEligibilityActivity.this, getString(R.string.smart_meters_eligibility_ineligible),
						null, SmartMeterBookingEligibilityActivity.this, false);
			}
		}

		// Binding happens even after a decryption failure; if accessToken is null the connection
		// callback then does nothing more.
		Intent intent = new Intent(this, SmartMeterBookingSvcImpl.class);
		intent.setAction("com.lantenex.android.britishgas.svc.SmartMeterBookingSvc");
		// bindService reports whether the binding was made; the flag gates both the callback's
		// work and the unbind in onDestroyActivity.
		smartMeterServiceBound = bindService(intent, smartMeterConnection, BIND_AUTO_CREATE);

	}

	/**
	 * Called only from EligibilityTask.finishProgress after a confirmed result; the token service
	 * connection then starts RefreshTokenTask.
	 */
	protected void bindRefreshTokenService() {
		Intent intent = new Intent(this, UAAOauthRefreshTokenSvcImpl.class);
		intent.setAction("com.lantenex.android.britishgas.svc.UAAOauthRefreshTokenSvc");
		refreshServiceBound = bindService(intent, refreshTokenConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroyActivity() {
		super.onDestroyActivity();
		// Each connection is unbound only if its own bind call succeeded, since unbinding a
		// connection that was never bound throws IllegalArgumentException.
		if (smartMeterConnection != null) {
			if (smartMeterServiceBound) {
				unbindService(smartMeterConnection);
			}
		}

		if (refreshTokenConnection != null) {
			if (refreshServiceBound) {
				unbindService(refreshTokenConnection);
			}
		}
	}

	private ServiceConnection smartMeterConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			smartMeterBookingSvc = (SmartMeterBookingSvc) service;

			// Keeps a reconnect from starting a second check while one is pending or running, and
			// requires a decrypted access token.
			if (smartMeterServiceBound && smartMeterConnection != null && (eligibilityTask == null
					|| eligibilityTask.isCancelled() || eligibilityTask.getStatus().equals(AsyncTask.Status.FINISHED))
					&& accessToken != null) {
				accountNumber = AccountHelper.getAccountNumber(SmartMeterBookingEligibilityActivity.this, accountId);
				Cursor contractCursor = AccountHelper.getContractAccountsCursor(SmartMeterBookingEligibilityActivity.this, accountId);
				// Stays null when the contract cursor has no rows; otherwise it comes from column
				// 6.
				contractAccountId = null;
				if (contractCursor.getCount() > 0) {
					contractAccountId = contractCursor.getString(6);
				}
				contractCursor.close();
				// The task copies the account number and contract id into its own fields, which
				// shadow the activity's.
				eligibilityTask = new EligibilityTask(SmartMeterBookingEligibilityActivity.this, "Loading account details...", accountNumber, contractAccountId);
				eligibilityTask.execute();
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			smartMeterBookingSvc = null;
		}

	};

	private ServiceConnection refreshTokenConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			refreshTokenSvc = (TokenSvc) service;
			if (refreshServiceBound && refreshTokenConnection != null && (refreshTask == null || refreshTask.isCancelled() || refreshTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
				// Without a refresh token the access token cannot be renewed, so the ineligible
				// popup is shown instead.
				if (refreshToken != null) {
					refreshTask = new RefreshTokenTask(SmartMeterBookingEligibilityActivity.this, "Loading account details...", refreshToken, "refresh_token");
					refreshTask.execute();
				} else {
					PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), SmartMeterBookingEligibilityActivity.this, getString(R.string.smart_meters_eligibility_ineligible),
							null, SmartMeterBookingEligibilityActivity.this, false);
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			refreshTokenSvc = null;
		}

	};

	/**
	 * Runs the eligibility call off the main thread, then picks the next step from two result
	 * flags on the main thread.
	 */
	private final class EligibilityTask extends ProgressDialogTask {
		private String accountNumber;
		private String contractAccountId;
		private SmartMeterBookingSvc.SMBEligibility eligibilityResult;
		/**
		 * Both default to false and are set only after a successful call, so a ServiceException
		 * leaves them false and finishProgress shows the ineligible popup.
		 */
		boolean confirmed;
		boolean hasCommsHub;

		public EligibilityTask(Context context, String msg, String accountNumber, String contractAccountId) {
			super(context, msg);
			this.accountNumber = accountNumber;
			this.contractAccountId = contractAccountId;
		}

		@Override
		protected Void doInBackground(Object... params) {
			try {

				// Reads the activity's current accessToken, so after RefreshTokenTask the new
				// token is sent. smartMeterBookingSvc is set in the connection callback before
				// this task is created.
				eligibilityResult = smartMeterBookingSvc.checkEligibility(accessToken, accountNumber, contractAccountId);
				confirmed = eligibilityResult.getConfirmed();
				hasCommsHub = eligibilityResult.getHasCommsHub();

			} catch (ServiceException e) {
				if (BritishGasApplication.isTesting())
					e.printStackTrace();

			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result arrives as an Object; it is cast to Void and passed to finishProgress,
			// which calls super first and then branches.
			finishProgress((Void) result);
		}

		@Override
		protected void finishProgress(Void result) {
			super.finishProgress(result);

			if (!confirmed) {
				if (hasCommsHub) {
					clientVersion = getResources().getString(R.string.clientVersion);
					channel = getResources().getString(R.string.channelName);
					// Title and surname come from columns 3 and 5 of the first row of all
					// accounts; with no rows they keep their earlier values, null on a first run.
					Cursor accountsCursor = AccountHelper.getAllAccountsCursor(SmartMeterBookingEligibilityActivity.this);
					if ( accountsCursor.moveToFirst() ) {
						customerTitle = accountsCursor.getString(3);
						customerSurname = accountsCursor.getString(5);
					}
					accountsCursor.close();
					// For account 123 this gives cid= followed by clientId, then
					// &accountNumber=123&clientVersion=..., with the remaining fields appended in
					// the order shown.
					String postData = "cid=" +clientId+ "&accountNumber=" +accountNumber + "&clientVersion=" + clientVersion
							+ "&channel="+channel + "&iOSVersion="+osVersion + "&deviceVersion=" + deviceName + "&responseType=" + responseType;
					final Intent smartMeterBookingWebViewIntent = new Intent(SmartMeterBookingEligibilityActivity.this, WebViewActivity.class);
					smartMeterBookingWebViewIntent.putExtra("MODULE_NAME", "SmartMeterBooking");
					smartMeterBookingWebViewIntent.putExtra("WebUrlString", smartMeterBookingUrl);
					smartMeterBookingWebViewIntent.putExtra("PostData",postData);
					smartMeterBookingWebViewIntent.putExtra("CustomerTitle",customerTitle);
					smartMeterBookingWebViewIntent.putExtra("CustomerSurname",customerSurname);
					// finish runs right after the launch, so going back from the web view does not
					// return to this screen.
					SmartMeterBookingEligibilityActivity.this.startActivityForResult(smartMeterBookingWebViewIntent, 1);
					SmartMeterBookingEligibilityActivity.this.finish();
				} else {
					PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), SmartMeterBookingEligibilityActivity.this, getString(R.string.smart_meters_eligibility_ineligible),
							null, SmartMeterBookingEligibilityActivity.this, false);
				}
			} else {
				// A confirmed result leads, through the token service connection, to a token
				// refresh followed by a fresh eligibility check.
				bindRefreshTokenService();
			}
		}

	}

	/**
	 * Exchanges the stored refresh token for a new access token, written straight into the
	 * activity's accessToken field.
	 */
	private final class RefreshTokenTask extends ProgressDialogTask {
		private String refreshToken;
		private String grantType;

		public RefreshTokenTask(Context context, String msg, String refreshToken, String grantType) {
			super(context, msg);
			this.refreshToken = refreshToken;
			this.grantType = grantType;
		}

		@Override
		protected Void doInBackground(Object... params) {
			try {
				// If requestToken throws a ServiceException, accessToken is cleared, and
				// finishProgress shows the ineligible popup.
				accessToken = refreshTokenSvc.requestToken(refreshToken, grantType, "refresh_token_test");
			} catch (ServiceException e) {
				accessToken = null;
				e.printStackTrace();
			} catch (InterruptedException e) {
				// An interrupt leaves accessToken as it was, so if an earlier token exists the
				// eligibility check runs again with that token.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			finishProgress((Void) result);
		}

		@Override
		protected void finishProgress(Void result) {
			super.finishProgress(result);
			if (accessToken != null) {
				// Repeats the account lookup from the booking service callback, so both paths send
				// the same account number and contract id.
				if (smartMeterServiceBound && smartMeterConnection != null && (eligibilityTask == null
						|| eligibilityTask.isCancelled() || eligibilityTask.getStatus().equals(AsyncTask.Status.FINISHED))
						&& accessToken != null) {
					accountNumber = AccountHelper.getAccountNumber(SmartMeterBookingEligibilityActivity.this, accountId);
					Cursor contractCursor = AccountHelper.getContractAccountsCursor(SmartMeterBookingEligibilityActivity.this, accountId);
					contractAccountId = null;
					if (contractCursor.getCount() > 0) {
						contractAccountId = contractCursor.getString(6);
					}
					contractCursor.close();
					eligibilityTask = new EligibilityTask(SmartMeterBookingEligibilityActivity.this, "Loading account details...", accountNumber, contractAccountId);
					eligibilityTask.execute();
				}
			} else {
				PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), SmartMeterBookingEligibilityActivity.this, getString(R.string.smart_meters_eligibility_ineligible), null,
						SmartMeterBookingEligibilityActivity.this, false);
			}
		}

	}
}
