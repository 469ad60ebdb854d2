/*
 * Collects a one-off payment amount for one account and validates it against the minimum and
 * maximum payment amounts from content. It then binds a payment-orders service that creates a
 * payment order using a stored OAuth access token. The usual sequence is onClick, which binds the
 * payment service; its connection callback runs startPaymentTask, and the PaymentTask result then
 * opens the card details or confirmation screen, or shows a popup. When no access token is known,
 * or the server asks for a refresh, the token service is bound and RefreshTokenTask fetches a new
 * access token before retrying startPaymentTask. Card details travel between screens in a
 * CardDetailsSession that MakeAPaymentHelper loads and saves.
 */
package com.lantenex.android.britishgas.payment;

import android.annotation.SuppressLint;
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
import android.text.InputFilter;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.model.FlaggedValue;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.PaymentOrdersSvc;
import com.lantenex.android.britishgas.svc.TokenSvc;
import com.lantenex.android.britishgas.svc.impl.PaymentOrdersSvcImpl;
import com.lantenex.android.britishgas.svc.impl.UAAOauthRefreshTokenSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.DecimalInputFilter;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WorldPayMakeAPaymentActivity extends BritishGasBaseActivity {

	private PaymentOrdersSvc paymentOrdersService;
	/**
	 * Loaded once in onCreateActivity; onClick rejects amounts outside this range, and the maximum
	 * also sets how many whole digits the amount field accepts.
	 */
	private double minimumAmount;
	private double maximumAmount;
	private List<FlaggedValue> cardTypes;
	private EditText amountField;
	/**
	 * Used as the request code for child activities and as this activity's own result code, so a
	 * finished child closes this screen too.
	 */
	static final int PAYMENT_COMPLETE = 1;
	private View rootView;
	private Button nextButton;
	private String accountNumber;
	/**
	 * Holds the return value of bindService; startPaymentTask and unbindServices check it before
	 * using or unbinding the connection.
	 */
	private boolean paymentServiceBound;
	private String meterPointNumber = "";
	private boolean oauthServiceBound;
	private TokenSvc oauthService;
	/**
	 * Read from an intent extra, where -1 means the extra was absent.
	 */
	private double prepopulatedBalance;
	PaymentTask paymentTask;
	RefreshTokenTask refreshTask;
	private String paymentType;
	CryptoHelper secureStore;
	/**
	 * Decrypted from preferences in onResumeActivity; RefreshTokenTask replaces accessToken from a
	 * background thread.
	 */
	private String accessToken, refreshToken;

	private double selectedAmount;
	SharedPreferences sharedPrefs;
	private boolean hideFurtherPayment;

	private boolean isEnergySmart;

	public WorldPayMakeAPaymentActivity() {
		accountNumber = "";
	}
	
	@Override
	public final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		// Zero means no account was passed in, so the screen closes before any view is built.
		if (accountId==0) {
			TestLog.warning("MakeAPaymentActivity", "Missing Account Number Parameter");
			finish();
			return;
		}

		// Only a "Gas" account type, in any letter case, gives "Gas Payment"; every other type
		// gives "Energy Payment". The string is later passed to createPaymentOrder.
		if (AccountHelper.getAccountType(this, accountId).getName().equalsIgnoreCase("Gas"))
			paymentType = "Gas Payment";
		else
			paymentType = "Energy Payment";

		hideFurtherPayment = getIntent().getBooleanExtra("hide.make.further.payment", false);
		prepopulatedBalance = getIntent().getDoubleExtra("prepopulate.balance", -1);
		isEnergySmart = getIntent().getBooleanExtra("is_energy_smart", false);
		
		
		selectedAmount = -1;
		setContentView(R.layout.activity_world_pay_make_apayment);
		cardTypes = ContentHelper.getEntryList(this, ContentHelper.Key.CardTypes);
		
		minimumAmount = ContentHelper.getDoubleValue(this, ContentHelper.Key.MinimumPaymentAmount);
		maximumAmount = ContentHelper.getDoubleValue(this, ContentHelper.Key.MaximumPaymentAmount);

		nextButton = (Button)findViewById(R.id.next);
		amountField = (EditText)findViewById(R.id.amount);

		// For example, a maximum of 999.99 is cast to 999, whose text "999" has length 3, and that
		// count is passed to DecimalInputFilter.
		int maximumAmountWholeDigitCount = Integer.toString((int) maximumAmount).length();
		InputFilter[] editFilters = new InputFilter[1];
		editFilters[0] = new DecimalInputFilter(maximumAmountWholeDigitCount);
		amountField.setFilters(editFilters);
		// A null hint colour restores the default; the focus listener switches the hint to light
		// grey while the field has focus and back to null when focus leaves.
		amountField.setHintTextColor(null);
	    com.appdynamics.eumagent.runtime.c.a(amountField, new View.OnFocusChangeListener() {
			

			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (hasFocus) {
		    		// Older releases use the single-argument getColor; newer ones use the
		    		// theme-aware overload with a null theme.
		    		if (CommonUtils.isPreMarshmallow())
		    			amountField.setHintTextColor(amountField.getContext().getResources().getColor(R.color.LightGray));
		    		else
		    			amountField.setHintTextColor(amountField.getContext().getResources().getColor(R.color.LightGray, null));
		    	}
				else {
		    		amountField.setHintTextColor(null);
		    		 View.OnClickListener listener = new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
				                // no functionality here
				            }
				        };
		    	}
			}
		
	    
	    });
		amountField.setOnKeyListener(new SoftKeyboardHider(amountField));
		
        // Recomputes the Next button state on every layout pass, so the button tracks whether the
        // amount field is empty.
        getStandardView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				updateNextButtonState();
			}
        	
        });
        
		// A missing session is the normal first-launch case; the catch builds a new session
		// holding only the previous balance and saves it, so later loads in onResumeActivity
		// succeed.
		try {
			MakeAPaymentHelper.loadCardDetailsFromSession(this, false);
		} catch (CardDetailsNotInSessionException e1) {
			// Expected for first launch, no need to log/report
			CardDetailsSession session = new CardDetailsSession();
			int accountId = this.accountId;
		// Get previous balance
			Cursor cursor = null;
			String previousBalance = null;
			double billAmount=0.0;


			// The intent's prepopulated balance is used only when further payment is hidden and
			// the account is not energy smart; otherwise the value comes from column 12 of the
			// account row. A missing extra would be stored as "-1.0".
			if (hideFurtherPayment&& !isEnergySmart) {
				// get amount from One and Done page
				TestLog.debug("MakeAPaymentActivity", " Get preivous balance : in one and done : "+prepopulatedBalance);
				billAmount = prepopulatedBalance;
			}
			else {
				cursor = AccountHelper.getAccountCursorById(this,accountId);
				billAmount = cursor.getDouble(12);
				cursor.close();
			}

			TestLog.debug("MakeAPaymentActivity", " *********** PREVIOUS BILL AMOUNT in on create ************* "+billAmount);
			previousBalance = String.valueOf(billAmount);
			session.setPreviousBalance(previousBalance);

			MakeAPaymentHelper.saveCardDetailsToActivity(this, session);
		} catch (CardDetailsExpiredException e1) {
			setResult(PAYMENT_COMPLETE);
			finish();
		}
		rootView = findViewById(R.id.view);
	}
	
	@Override
	public final void onResumeActivity() {
		super.onResumeActivity();
		//Initialise list
		LinearLayout list = (LinearLayout)findViewById(R.id.list);
		// This runs on every resume, so old rows are cleared first; without this the account info
		// and balance views would be added again each time.
		list.removeAllViews();
		Cursors.AccountType accountType = AccountHelper.getAccountType(this, accountId);
		CellViews.addAccountInfo(this, accountId, list, accountType, false);

		updateNextButtonState();

		CardDetailsSession session = null;
		// Both exceptions close the screen, since the later steps need a session.
		try {
			session = MakeAPaymentHelper.loadCardDetailsFromSession(this, false);
			TestLog.debug("MakeAPaymentActivity", " on resume previous balance from card details : "+session.getPreviousBalance());
		} catch (CardDetailsNotInSessionException e) {
			setResult(PAYMENT_COMPLETE);
			finish();
			return;
		} catch (CardDetailsExpiredException e) {
			setResult(PAYMENT_COMPLETE);
			finish();
			return;
		}

		// Create previous bill view

		LinearLayout merchantAccountInfoList = (LinearLayout)findViewById(R.id.list);
		Cursor cursor = AccountHelper.getAccountCursorById(this,accountId);
		double billAmount = cursor.getDouble(12);

		// The balance view is appended under the account info in the same list.
		View merchantAccountView = MakeAPaymentHelper.createAccountBalanceView(this, accountId, hideFurtherPayment, billAmount);

		merchantAccountInfoList.addView(merchantAccountView);

		if (cursor != null)
			cursor.close();

     // Prefill amount field
		int accountId = this.accountId;

		EditText currentBalance = (EditText)findViewById(R.id.amount);

		double balance = prepopulatedBalance;

		// The field is filled from column 12 of the account row using the "#.##" pattern, so
		// 45.678 shows "45.68", 45.5 shows "45.5" and 45.0 shows "45".
		if (hideFurtherPayment) {
			if(balance < 0){
				balance = 0;
			}
			TestLog.debug("MakeAPaymentActivity", "One and done prepopulating payment amount: " + balance);

			DecimalFormat precision = new DecimalFormat("#.##");
			// Format double to 2 DP
			cursor = AccountHelper.getAccountCursorById(this,accountId);
			billAmount = cursor.getDouble(12);
			cursor.close();
			currentBalance.setText(precision.format(billAmount));
		} else {
			// Column 13 is zeroed when the AccountSummary service has failed. The amount field
			// text itself comes from column 12 through formatCurrencyMode.
			double value = 0;
			cursor = AccountHelper.getAccountCursorById(this,accountId);
			value = cursor.getDouble(13);
			cursor.close();
			if (AccountHelper.getServiceStatus(this, Service.Name.AccountSummary) == Service.Status.FAIL)
				value = 0;
			if(value!=0){
				balance = value;
				Formats.formatCurrencyMode(this, balance, false);
			}

			DecimalFormat precision = new DecimalFormat("#.##");
			cursor = AccountHelper.getAccountCursorById(this,accountId);
			billAmount = cursor.getDouble(12);
			cursor.close();

			String formattedAmount = Formats.formatCurrencyMode(this, billAmount, false);

			// With a saved session amount, the field gets formattedAmount as is. With no saved
			// amount, the field is set only when formattedAmount is non-null.
			if(session.getAmount()!=null) {
				currentBalance.setText(formattedAmount);
			}else{
				if (formattedAmount!=null)
					currentBalance.setText(formattedAmount);
			}
		}


		OmnitureTracker.trackPage(this, getString(R.string.make_a_payment_card_type), getString(R.string.make_a_payment));


		// Load the stored OAuth tokens
		try 
		{
			
			// On API 23 and above, each token is decrypted with its own keystore AES-GCM key and a
			// stored IV. Below that, one RSA private key decrypts a stored AES key, which then
			// decrypts both tokens. If the aliases are missing, the tokens keep their earlier
			// values.
			sharedPrefs = PreferencesHelper.getInstance().getPreferences(this,getString(R.string.uaa_token));
			secureStore = CryptoHelper.getInstance();
			
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			{
				if (secureStore.hasAlias("uaaAccess") && secureStore.hasAlias("uaaRefresh")) 
				{
				
				
				accessToken = CryptoHelper.decryptAesGcm(secureStore.getOrCreateAesKey("uaaAccess") , sharedPrefs.getString(getString(R.string.uaa_access_token), ""),sharedPrefs.getString(getString(R.string.uaa_access_token_iv), ""));
				refreshToken=CryptoHelper.decryptAesGcm(secureStore.getOrCreateAesKey("uaaRefresh"),  sharedPrefs.getString(getString(R.string.uaa_refresh_token), ""), sharedPrefs.getString(getString(R.string.uaa_refresh_token_iv), ""));
				}
			}
			else if (secureStore.hasAlias("uaaRSAAccessRefresh")) 
			{
			accessToken = CryptoHelper.decryptAesEcb(CryptoHelper.decryptRsaToAesKey(secureStore.getPrivateKey("uaaRSAAccessRefresh") , sharedPrefs.getString(getString(R.string.uaa_random_aes), "")),  sharedPrefs.getString(getString(R.string.uaa_access_token), ""));
			refreshToken = CryptoHelper.decryptAesEcb(CryptoHelper.decryptRsaToAesKey(secureStore.getPrivateKey("uaaRSAAccessRefresh") , sharedPrefs.getString(getString(R.string.uaa_random_aes), "")),  sharedPrefs.getString(getString(R.string.uaa_refresh_token), ""));
			}
		} 
		catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException |
				InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException |
				IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e) {
			// Any crypto or keystore failure is swallowed here, leaving the tokens unset.
			// startPaymentTask then binds the token service, which shows the ineligible popup when
			// the refresh token is also null.
			if (BritishGasApplication.isTesting())
				e.printStackTrace();
		}
	}
	
	@Override
	protected final void onStartActivity() {
		super.onStartActivity();
		}

	@Override
	protected void onDestroy() {
		// Releases any bindings still held, for example when the user leaves before a payment task
		// completes.
		unbindServices();
		super.onDestroy();
	}
	
	 /**
	  * Bound from onClick once the amount is valid; the connect callback stores the binder as the
	  * service and immediately tries to start the payment.
	  */
	 private ServiceConnection paymentConnection = new ServiceConnection() {

			@Override
   			public final void onServiceConnected(final ComponentName className,
   					final IBinder binder) {
   				paymentOrdersService = ((PaymentOrdersSvc)binder);
   				startPaymentTask();
   			}

   			@Override
   			public final void onServiceDisconnected(final ComponentName className) {
   				paymentOrdersService = null;
   			}
   			};

   			private ServiceConnection oauthConnection = new ServiceConnection() {

   				@Override
   				public final void onServiceConnected(final ComponentName className,
   						final IBinder binder) {
   					oauthService = ((TokenSvc)binder);
   					// Starts a refresh only while the binding flag is set and no earlier
   					// RefreshTokenTask is still running, so repeated connections do not run
   					// parallel refreshes.
   					if (oauthServiceBound  && oauthConnection != null && (refreshTask == null || refreshTask.isCancelled() || refreshTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
   						
						if (refreshToken != null)
						{
							refreshTask = new RefreshTokenTask(WorldPayMakeAPaymentActivity.this, "Loading account details...", refreshToken,"refresh_token");
							refreshTask.execute();  
						}
						else
						{
							PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title),
									WorldPayMakeAPaymentActivity.this, getString(R.string.Payment_orders_ineligble), null,
									WorldPayMakeAPaymentActivity.this, false);
						}						
   					}
   				}

   				@Override
   				public final void onServiceDisconnected(final ComponentName className) {
   					oauthService = null;
   				}
   			};

   			// Starts the payment order request once the service is bound and an access token is known
   			private void startPaymentTask() {
   				// Starts a payment only when the service is bound, no earlier PaymentTask is still
   				// running, and an access token is known. With no access token the token service is
   				// bound, which refreshes it or shows the ineligible popup.
   				if (paymentServiceBound  && paymentConnection != null && (paymentTask == null || paymentTask.isCancelled() || paymentTask.getStatus().equals(AsyncTask.Status.FINISHED)) &&accessToken!=null) {
				    // The account number goes to createPaymentOrder in two argument positions.
				    accountNumber = AccountHelper.getAccountNumber(WorldPayMakeAPaymentActivity.this, WorldPayMakeAPaymentActivity.this.accountId);
					// The meter point is read from column 6 of the first contract account row.
					Cursor cursor = AccountHelper.getContractAccountsCursor(WorldPayMakeAPaymentActivity.this, accountId);
					String meterPoint = null;
					// The meter point number stays null when the account has no contract accounts.
					if (cursor.getCount()>0)
						meterPoint = cursor.getString(6);
					cursor.close();
					meterPointNumber = meterPoint;
					// The amount is read from the field at connection time, after onClick has
					// rewritten it in the edit currency format.
					paymentTask = new PaymentTask(WorldPayMakeAPaymentActivity.this, "Loading payment details...", amountField.getText().toString(), accountNumber, meterPointNumber);
			    	paymentTask.execute();
				} else if (paymentServiceBound && accessToken == null) {
					bindOauthService();
				}
   			}

   			/**
   			 * Clearing each flag after unbinding keeps a second call, for example from onDestroy,
   			 * from unbinding the same connection twice, which Android rejects with
   			 * IllegalArgumentException.
   			 */
   			private void unbindServices() {
   				TestLog.debug("MakeAPaymentActivity", "PaymentOrders service");
   				if (paymentConnection != null && paymentServiceBound) {
   					unbindService(paymentConnection);
   					paymentServiceBound = false;
   				}
   				if (oauthConnection != null && oauthServiceBound ) {
   					unbindService(oauthConnection);
   					oauthServiceBound = false;
   				}
   			}

   			/**
   			 * doInBackground sets the response and flags off the main thread, and finishProgress
   			 * reads them on the main thread after onPostExecute.
   			 */
   			private final class PaymentTask extends ProgressDialogTask<Void, Void, Void> {
   			
   				private PaymentOrdersSvc.PaymentOrdersResponse response;
   				private String meterPointNumber;
   				private String accountNumber;
   				boolean requiresRefresh;
   				private String amount;
   				boolean paymentExceeded;
   				boolean worldPayDown;
   				
	   			public PaymentTask(Context context, String message, String amount, String accountNumber, String meterPointNumber) {
					super(context, message);
					this.accountNumber = accountNumber;
					this.meterPointNumber = meterPointNumber;
					this.amount = amount;
					
				}

				@Override
				protected final void finishProgress(Void result) {
					super.finishProgress(result);
					// When the server asks for a token refresh, the OAuth service is bound and the
					// payment is retried from RefreshTokenTask. If createPaymentOrder threw,
					// worldPayDown is set, so the outage popup is shown.
					if (!requiresRefresh) {
						// Checked in order: payment exceeded, then outage, then a non-empty
						// redirect URL. If none holds, nothing happens and the services stay
						// bound.
						if (paymentExceeded)
						{
							Intent intent = new Intent(WorldPayMakeAPaymentActivity.this, WorldPayPaymentConfirmationActivity.class);
							// CLEAR_TOP brings an existing confirmation screen forward instead of
							// stacking another.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("status", "PaymentExceeded");
							startActivityForResult(intent, PAYMENT_COMPLETE);
							unbindServices();
						}
						else if (worldPayDown)
						{
							PopupDialogs.showPopupWithIntent(getString(R.string.app_name),
									WorldPayMakeAPaymentActivity.this, getString(R.string.worldpay_down_message), null, null,
									false);						
							unbindServices();
						}
						
						else if (response != null && response.getRedirectUrl() != null && response.getRedirectUrl().length() > 0) {
	   						// Stores the entered amount in the session before leaving, so the card
	   						// details screen receives it through the intent.
	   						CardDetailsSession session = saveCardDetailsSession();
	   						// A null session means the screen is already finishing with
	   						// PAYMENT_COMPLETE, so no card details screen is opened.
	   						if (session == null)
	   							return;
	   				     	Intent intent = new Intent(WorldPayMakeAPaymentActivity.this, WorldPayCardDetailsActivity.class);
	   						// Copies this activity's own extras, such as the account and
	   						// one-and-done flags, before adding the redirect URL and payment
	   						// reference.
	   						intent.putExtras(WorldPayMakeAPaymentActivity.this.getIntent());
	   						intent.putExtra("iFrameUrl", response.getRedirectUrl());
	   						intent.putExtra("paymentReferenceId", response.getReference());
	  						MakeAPaymentHelper.saveCardDetailsToIntent(intent, session);
	   						startActivityForResult(intent, PAYMENT_COMPLETE);
	   						unbindServices();
	   					}	
					}
					else{
						bindOauthService();
					}
				}

	   			@Override
	   			protected final Void doInBackground(Void... params) {
	   			
	   				try {
	   					
	   					response = paymentOrdersService.createPaymentOrder(accessToken, accountNumber, amount,"REME","1242717",paymentType,accountNumber,"energy-one-off","false",false,null);
							requiresRefresh = response.isAuthenticationRequired();
							paymentExceeded = response.isPaymentExceeded();
							worldPayDown = response.isWorldPayDown();
	   				} catch (ServiceException e) {
	   					// Any service failure is reported to the user as the payment outage popup,
	   					// and the other flags keep their defaults.
	   					worldPayDown = true;
	   					if (BritishGasApplication.isTesting())
	   						e.printStackTrace();
	   				}
	   				return null;
	   			}
   				
   				@Override
   				protected final void onPostExecute(final Void result) {
   					finishProgress(result);
				}
   				

   			}
	
   			/**
   			 * The flag records whether binding succeeded; the connection callback then starts the
   			 * refresh.
   			 */
   			protected final void bindOauthService() {
   				Intent intent = new Intent(this, UAAOauthRefreshTokenSvcImpl.class);
   				intent.setAction("com.lantenex.android.britishgas.svc.UAAOauthRefreshTokenSvc");
   				oauthServiceBound = bindService(intent, oauthConnection, Context.BIND_AUTO_CREATE);
   			}
   			
   		private final class RefreshTokenTask extends ProgressDialogTask<Void, Void, Void> {
				private ServiceException serviceError;
				private String tokenType;
				private Exception interruptedError;
				private String  token=null;
				public RefreshTokenTask(Context context, String message,
						String token, String tokenType) {
					super(context, message);
					this.token=token;
					this.tokenType=tokenType;
				}

				
				@Override
				protected final Void doInBackground(Void... params) {
					return refreshAccessToken();
				}
				
				@Override
				protected final void onPostExecute(final Void result) {
					finishProgress(result);
				}


				private Void refreshAccessToken() {
	   					try {
	   						 // Writes the activity's accessToken directly, which finishProgress
	   						 // reads after the task ends. On failure the exception is kept in a
	   						 // field instead of being thrown.
	   						 accessToken =  oauthService.requestToken(token,tokenType,"refresh_token_test");
						} catch (ServiceException e) {
							e.printStackTrace();
							
							serviceError = e;
						} catch (InterruptedException e) {
							e.printStackTrace();
							
							interruptedError = e;
						}
	   				return null;
	   			}

				@Override
				protected final void finishProgress(Void result) {
					super.finishProgress(result);
					// accessToken keeps its old value when requestToken throws, so a non-null
					// token does not prove the refresh worked; serviceError decides. A clean
					// refresh retries the payment. A service error, or no token at all, shows the
					// ineligible popup.
					if (accessToken != null) {
						if (serviceError == null)
						{
							startPaymentTask();
							return;
						}
					}
					PopupDialogs
					.showPopupWithIntent(getString(R.string.info_message_dialog_title),
						WorldPayMakeAPaymentActivity.this, getString(R.string.Payment_orders_ineligble), null,
							WorldPayMakeAPaymentActivity.this, false);
				}
   			}
	
	
	/**
	 * Cancel closes the screen. Any other click validates the amount in order: format, then
	 * minimum, then maximum. With a minimum of 5, an input of "3" passes the format check but
	 * shows the minimum popup.
	 */
	public void onClick(final View view) {
		
		if (view.getId() == R.id.cancel)
			finish();
		else {
			String errorTitle = getString(R.string.popup_error_title_generic);
			boolean dataOk = true;
			if (!Formats.isValidAmount(amountField.getText().toString()))
			{
				PopupDialogs.showPopupWithClick(this, errorTitle,
						String.format(getString(R.string.payment_validation_failed_one),
								getString(R.string.payment_amount))
						, null);
				dataOk = false;
			}
			else if (Formats.parseDoubleOrZero(amountField.getText().toString()) < minimumAmount) {
				PopupDialogs.showPopupWithClick(this, errorTitle, getString(R.string.payment_validation_min_amount), null);
				dataOk = false;
			}
			else if (Formats.parseDoubleOrZero(amountField.getText().toString()) > maximumAmount) {
				PopupDialogs.showPopupWithClick(this, errorTitle, getString(R.string.payment_validation_max_amount), null);
				dataOk = false;
			}
			
			if (dataOk)
			{
				double amount = Formats.parseDoubleOrZero(amountField.getText().toString());
				// UK locale keeps a point as the decimal separator whatever the device locale, and
				// the reformatted text is what PaymentTask sends.
				amountField.setText(String.format(Locale.UK, this.getString(R.string.currency_format_edit), amount));

				selectedAmount = amount;

				Intent intent = new Intent(this, PaymentOrdersSvcImpl.class);
				intent.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSvc");
				
				// Binding is asynchronous; the payment starts only when paymentConnection reports
				// the service as connected.
				paymentServiceBound = bindService(intent, paymentConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Reloads the session, records the entered amount and clears any card type, then saves it back
	 * to the activity. It returns null after finishing the screen when the session is missing or
	 * expired.
	 */
	private CardDetailsSession saveCardDetailsSession() {
		
		CardDetailsSession session;
		try {
			session = MakeAPaymentHelper.loadCardDetailsFromSession(WorldPayMakeAPaymentActivity.this, false);
		} catch (CardDetailsNotInSessionException e) {
			setResult(PAYMENT_COMPLETE);
			finish();
			return null;
		} catch (CardDetailsExpiredException e) {
			setResult(PAYMENT_COMPLETE);
			finish();
			return null;
		}
		session.setAmount(amountField.getText().toString());
		session.setCardType(null);
		// Reads the same intent extra as hideFurtherPayment; in that flow the session is marked as
		// having card details stored.
		if (getIntent().getBooleanExtra("hide.make.further.payment", false)) {
			TestLog.debug("MakeAPaymentActivity", "One and Done, setting hidden 'store card details' flag to True");
			session.setCardDetailsStored(true);
		}
		
		MakeAPaymentHelper.saveCardDetailsToActivity(WorldPayMakeAPaymentActivity.this, session);
		
		return session;
	}
	
	public final void updateNextButtonState() {
	    // Enabled only while the amount field holds at least one character; validation of the
	    // value waits for onClick.
	    boolean enabled = amountField.getText().length()!=0;
	    nextButton.setEnabled(enabled);  
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result for the PAYMENT_COMPLETE request closes this screen with the same code,
		// whatever result code the child returned, so completion travels back up the stack.
		if (requestCode == PAYMENT_COMPLETE)
		{
			setResult(PAYMENT_COMPLETE);
			finish();
		}
		else
			super.onActivityResult(requestCode, resultCode, intent);
	}
	
}
