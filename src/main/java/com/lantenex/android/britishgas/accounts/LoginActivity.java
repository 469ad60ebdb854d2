/*
 * Drives the sign-in screen: it picks a layout from the "loginType" extra, seeds default content
 * flags, checks the entered email and password, and starts the OAM login service with them. A
 * ServiceStatusObserver registered in onCreateActivity watches the OAMAuthenticate status and
 * calls onLoginSuccess or onLoginFailure. On success the home page matrix task runs once, and
 * onMatrixLoaded relaunches the app's launch activity. On failure the stored LoginStatus picks one
 * outcome: a one-time password screen, an error popup, a forced download dialog or an error
 * report. The ViewSwitcher moves to its loading child when a login starts and back to the form on
 * failure, and the start time saved in onClick feeds the timing event logged by both outcome
 * handlers.
 */
package com.lantenex.android.britishgas.accounts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.credentials.ForgottenCredentialsPopup;
import com.lantenex.android.britishgas.credentials.OneTimePasswordActivity;
import com.lantenex.android.britishgas.credentials.ResetPasswordActivity;
import com.lantenex.android.britishgas.menu.Refreshable;
import com.lantenex.android.britishgas.motd.MessageOfTheDayChecker;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.register.RegisterStepOneActivity;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.svc.impl.ContentHeadSvcImpl;
import com.lantenex.android.britishgas.svc.impl.ErrorReportSvcImpl;
import com.lantenex.android.britishgas.svc.impl.OAMLoginSvcImpl;
import com.lantenex.android.britishgas.svc.messaging.LoginStatus;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.ChatConfig;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.ScreenNameStore;
import com.lantenex.android.britishgas.util.Validators;
import com.lantenex.android.britishgas.view.LoginCustomGridView;
import com.lantenex.android.britishgas.view.TileAdapter;
import com.lantenex.android.britishgas.view.cells.HomePageMatrixTask;
import com.lantenex.android.britishgas.view.cells.MatrixListener;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LoginActivity extends BritishGasBaseActivity
		implements View.OnClickListener, Refreshable, MatrixListener {

	public static String loginTag = "login";
	/**
	 * Taken from the launching intent's "exit_intent" extra when extras exist; otherwise it stays
	 * null.
	 */
	private Intent exitIntent = null;

	private ChatConfig chatConfig;
	/**
	 * Created and registered in onCreateActivity. It is unregistered just before the matrix task
	 * runs, and again in onDestroy.
	 */
	private ServiceStatusObserver loginService = null;
	private ViewSwitcher switcher;
	private Handler handler;
	EditText usernameField;
	EditText passwordField;
	private ImageView loadingImage;
	private Button registerButton;
	private TileAdapter iconGridAdapter;
	private HomePageMatrixTask loginTask;
	/**
	 * True for loginType 1 or 2. The forgotten-credentials link uses it to choose between the
	 * reset-password screen and the forgotten-credentials popup.
	 */
	boolean emailAlreadyRegistered  = false;
    /**
     * Shared by onClick and both outcome handlers. Only the minute and second of the start are
     * kept, so the logged duration wraps every hour.
     */
    Calendar loginCalendar;
	int startMinute;
	int startSecond;
	String loginStartTime;
	private ScreenNameStore loginTracker;
	@Override
	protected final void onResumeActivity() {
		super.onResumeActivity();
	}

	@Override
	protected final void onPauseActivity() {
		super.onPauseActivity();
	}

	Dialog popupDialog;

	@Override
	public final void onCreateActivity(Bundle savedInstance) {
		// Sets the home page matrix status to NOT_REQUESTED each time the screen is created;
		// onMatrixLoaded later records SUCCESS for it.
		AccountHelper.recordServiceStatusWithMessage(this, Service.Name.GetHomePageMatrix, Service.Status.NOT_REQUESTED, "");
		// A missing QuickTipTopUpScreen entry triggers writing "true" for every quick-tip screen
		// flag and for QuickTipMaster. Each screen flag is deleted before it is written.
		if (ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipTopUpScreen) == null) {

			ContentHelper.deleteValue(this, ContentHelper.Key.QuickTipTopUpScreen);
			ContentHelper.deleteValue(this, ContentHelper.Key.QuickTipTopUpScreen);
			ContentHelper.putValue(this, ContentHelper.Key.QuickTipTopUpScreen, "true");
			ContentHelper.deleteValue(this, ContentHelper.Key.QuickTipDefaultCardScreen);
			ContentHelper.putValue(this, ContentHelper.Key.QuickTipDefaultCardScreen, "true");
			ContentHelper.deleteValue(this, ContentHelper.Key.QuickTipSavedCardScreen);
			ContentHelper.putValue(this, ContentHelper.Key.QuickTipSavedCardScreen, "true");
			ContentHelper.deleteValue(this, ContentHelper.Key.QuickTipAddCardScreen);
			ContentHelper.putValue(this, ContentHelper.Key.QuickTipAddCardScreen, "true");
			ContentHelper.deleteValue(this, ContentHelper.Key.QuickTipGiftTopupFuelTypeScreen);
			ContentHelper.putValue(this, ContentHelper.Key.QuickTipGiftTopupFuelTypeScreen, "true");
			ContentHelper.deleteValue(this, ContentHelper.Key.QuickTipGiftTopupDetailsScreen);
			ContentHelper.putValue(this, ContentHelper.Key.QuickTipGiftTopupDetailsScreen, "true");
			ContentHelper.putValue(this, ContentHelper.Key.QuickTipMaster, "true");
		}
		// The rating and what's-new flags default to "true" only when absent, so a stored value of
		// any kind is left alone.
		if (ContentHelper.getRawValue(this, ContentHelper.Key.AppRatingPopupShow) == null) {
			ContentHelper.putValue(this, ContentHelper.Key.AppRatingPopupShow, "true");
		}
		if (ContentHelper.getRawValue(this, ContentHelper.Key.WhatsNewPopup) == null) {
			ContentHelper.putValue(this, ContentHelper.Key.WhatsNewPopup, "true");
		}
		// One task per activity instance. An AsyncTask can execute only once, which is why
		// onLoginSuccess checks for PENDING before running it.
		loginTask = new HomePageMatrixTask(this);

		// Built up front but filled in and shown only on the FORCE_APP_DOWNLOAD_CODE failure path.
		popupDialog = new Dialog(this, R.style.Theme_Popup);
		popupDialog.setContentView(R.layout.custom_popup);

		Intent intent = getIntent();
		iconGridAdapter = new TileAdapter(this, (byte) 0);


		// Set the view content depending on our login type
		switch (intent.getIntExtra("loginType", 0)) {
			// Types 1 and 2 share a layout. They differ only in the second switch below, where
			// type 2 also fills in the already-registered message.
			case 1:
				setContentView(R.layout.login_email_already_registered);
				break;
			case 2:
				setContentView(R.layout.login_email_already_registered);
				break;
			case 0:
			default:
				setContentView(R.layout.login);
				break;

		}

		chatConfig = CommonUtils.createChatConfig(this);

		// A failure in the migration popup is logged and swallowed, so the rest of the screen
		// setup still runs.
		try {
			PopupDialogs.showMigrationPopup(this, this);
		} catch (Exception e1) {
				TestLog.error("LoginActivity", "Exception occurred at show migration popup method is " + e1.getMessage());
		}

		// Set up login service; its status changes reach the listener on this thread
		handler = new Handler();
		loginService =
				new ServiceStatusObserver(this, handler, Service.Name.OAMAuthenticate, 0, null, false,
						new ServiceStatusObserver.ServiceStatusListener() {

							@Override
							public void onCancelled() {
								onLoginFailure();
							}

							@Override
							public final void onStatusChanged(final Service.Status newStatus) {
								// Only SUCCESS and FAIL reach a handler, and any other status is
								// ignored. A cancel is handled the same way as FAIL.
								switch (newStatus) {
									case SUCCESS:
										onLoginSuccess();
										break;
									case FAIL:
										onLoginFailure();
										break;
								}
							}

						});
		if (loginService != null) {
			loginService.register();
		}
		// The same extra is read again with the same default of 0, so both switches always agree
		// on the case.
		int loginType = getIntent().getIntExtra("loginType", 0);
		switch(loginType){
		case 1:
			emailAlreadyRegistered = true;
			break;
		case 2:
			emailAlreadyRegistered = true;
			// Formats the stored username, or an empty string if none is stored, into the HTML
			// message string and shows it as spannable text.
			TextView alreadyRegistered = (TextView) findViewById(R.id.alreadyRegistered);
			String userName =
					PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, "");
			alreadyRegistered.setText(Html.fromHtml(String.format(
					getString(R.string.youve_already_registered_different_email), userName)),
					TextView.BufferType.SPANNABLE);
			break;
		case 0:
		default:
			// The register button is looked up only for the standard layout, and the null check
			// covers a layout without it.
			registerButton = (Button) findViewById(R.id.btnRegister);
			emailAlreadyRegistered = false;
			if (registerButton != null) {
				c.a(registerButton, this);
			}
			break;
		}
		// Suggestions from the testAccounts array are attached only when the username view is an
		// AutoCompleteTextView; a plain EditText gets none.
		View view = findViewById(R.id.login);
		if (view instanceof AutoCompleteTextView) {
			AutoCompleteTextView textView = (AutoCompleteTextView) view;
			String[] users = getResources().getStringArray(R.array.testAccounts);
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, users);
			textView.setAdapter(adapter);
		}

		// The status is set to NOT_REQUESTED after the observer is registered. That value falls
		// outside the listener's switch, so it triggers neither handler.
		AccountHelper.recordServiceStatus(this, Service.Name.OAMAuthenticate, Service.Status.NOT_REQUESTED);

		final Button button = (Button)findViewById(R.id.btnLogin);
		c.a(button, this);
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		usernameField = (EditText) findViewById(R.id.login);
		passwordField = (EditText) findViewById(R.id.password);
		loadingImage = (ImageView) findViewById(R.id.lodingimg);
		// The spinner animation starts at creation on the loading image, which the switcher shows
		// once a login is under way.
		final Animation rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progress_anim);
		if (rotateAnimation != null & loadingImage != null)
			loadingImage.startAnimation(rotateAnimation);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		// The username field is prefilled from the stored property. The text is set before the
		// watcher is attached, so this prefill does not run the watcher, and the login button
		// keeps its layout state until the next edit.
		String userName = PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, "");
		usernameField.setText(userName);
		// Shared by both fields. Any edit clears red error borders and enables login only when
		// both fields are non-empty; for example, username "a" with an empty password leaves the
		// button disabled.
		TextWatcher valueTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			usernameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
			passwordField.setBackgroundResource(android.R.drawable.editbox_background_normal);
				if (usernameField.getText().length() > 0 && passwordField.getText().length() > 0) {
					button.setBackgroundResource(R.drawable.button_login_enable);
					button.setTextColor(Color.WHITE);
					button.setEnabled(true);

				} else {
					button.setBackgroundResource(R.drawable.button_disable);
					// The two-argument getColor that takes a theme is used on newer platforms, and
					// the older one-argument form before that.
					if(!CommonUtils.isPreMarshmallow()){
						button.setTextColor(getResources().getColor(R.color.disable_button_text_color,null));
					}else{
						button.setTextColor(getResources().getColor(R.color.disable_button_text_color));
					}
					button.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		usernameField.addTextChangedListener(valueTextWatcher);
		passwordField.addTextChangedListener(valueTextWatcher);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			exitIntent = (Intent) extras.get("exit_intent");
		}

		TextView forgotCredentialTextHyperLink = (TextView) findViewById(R.id.forgottenCredentials);

		// Both targets get the emailAlreadyRegistered flag as an extra and are started with
		// request code 1.
		c.a(forgotCredentialTextHyperLink, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=null;
				if(emailAlreadyRegistered)
					intent = new Intent(LoginActivity.this,ResetPasswordActivity.class);
				else
					intent = new Intent(LoginActivity.this, ForgottenCredentialsPopup.class);

					intent.putExtra("isEmailAlreadyRegistered",emailAlreadyRegistered );
					startActivityForResult(intent, 1);
				}
		});
		usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Pressing Done on the username field moves focus to the password field. Returning
				// false leaves the default editor handling in place.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					usernameField.clearFocus();
					passwordField.requestFocus();
				}
				return false;
			}
		});
	}

	@Override
	public final void populate() {
		// Clears any red borders left by an earlier failure. The icon grid, page tracking, content
		// head service and message-of-the-day check are then set up each time the screen is
		// populated.
		usernameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
		passwordField.setBackgroundResource(android.R.drawable.editbox_background_normal);
		LoginCustomGridView iconGrid = (LoginCustomGridView) findViewById(R.id.icons);
		if (iconGrid != null) {
			iconGrid.enableFullHeight();
			iconGrid.setAdapter(iconGridAdapter);
			iconGridAdapter.notifyDataSetChanged();
		}

		OmnitureTracker.trackPage(this, getString(R.string.login),
				getString(R.string.loginscreen));

		Intent intent = new Intent(LoginActivity.this, ContentHeadSvcImpl.class);
		intent.setAction("com.lantenex.android.britishgas.svc.ContentHeadSvc");
		startService(intent);

        MessageOfTheDayChecker.checkAndStart(this);
	}


	@Override
	public void onClick(View view) {
		setRequestedOrientation(getResources().getConfiguration().orientation);

		if (view.getId() == R.id.btnLogin) {
			InputMethodManager imm =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
			// Delete the exception that was saved from the last login request
			CommonUtils.deleteStoredFile(this, "LoginExceptionFile");
			CommonUtils.deleteStoredFile(this, "LoginExceptionPasskeyFile");

			if (!getIntent().getBooleanExtra("ReLogin", false)) {
				// Delete any old accounts unless we are re-authenticating
				AccountHelper.deleteBusinessAccounts(this);
			}

			String username = usernameField.getText().toString().trim();
			String password = passwordField.getText().toString().trim();

			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				OmnitureTracker.trackDetailed(this, getString(R.string.log_in), getString(R.string.home_screen),
						getString(R.string.login_activity_validation_password_and_username_required));
				PopupDialogs.showPopup(getString(R.string.popup_error_title_login_screen), this,
						getString(R.string.login_activity_validation_password_and_username_required));
				return;
			}
			// Only the username is checked for email format. Its red border stays until the next
			// edit, when the watcher resets it.
			if (!Validators.isValidEmail(username)) {
				usernameField.setBackgroundResource(R.drawable.edit_text_red_border);
				OmnitureTracker.trackDetailed(this, getString(R.string.log_in), getString(R.string.home_screen),
						getString(R.string.login_activity_validation_invalid_email));
				PopupDialogs.showPopup(getString(R.string.popup_error_title_login_screen), this,
						getString(R.string.login_activity_validation_invalid_email));

				return;
			}


			// Required data present so kick off the login
            SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
            // startMinute and startSecond feed the elapsed-time arithmetic in the outcome
            // handlers. The full timestamp uses a 12-hour clock because of the "hh" pattern.
            loginCalendar = Calendar.getInstance();
            startMinute = loginCalendar.get(Calendar.MINUTE);
            startSecond = loginCalendar.get(Calendar.SECOND);
            loginStartTime = dateformat.format(loginCalendar.getTime());
			// The credentials and the auth option flags go to the login service as intent extras.
			// The result comes back through the OAMAuthenticate status watched by loginService.
			Intent intent = new Intent(LoginActivity.this, OAMLoginSvcImpl.class);
			intent.setAction("com.lantenex.android.britishgas.svc.OAMLoginSummaries");
			intent.putExtra("password", password);
			intent.putExtra("username", username);
			intent.putExtra("first_time_login", true);
			intent.putExtra("uaa_auth", true);
			intent.putExtra("uaa_token", true);
			intent.putExtra("uaa_user_info", false);
			startService(intent);
			// The username is stored here; the default failure path later reads it back for the
			// error report.
			PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, username);
			PropertiesHelper.setProperty(Cursors.Properties.Values.PASSWORD, password);
			Crashlytics.setUserEmail(username);

			// Shows the loading child, index 1. Every failure branch checks for child 1 before
			// calling showPrevious.
			switcher.showNext();

			TextView textView = (TextView) findViewById(R.id.titleTextView);
			textView.setText(getString(R.string.login_screen_logging_ing_title));
		} else if (view.getId() == R.id.btnRegister) {
			Intent intent = new Intent(LoginActivity.this, RegisterStepOneActivity.class);
			startActivityForResult(intent, 1);
		}
	}


	@Override
	public void onBackPressed() {
		// ReLogin is the same extra that stops onClick from deleting business accounts.
		if (getIntent().getBooleanExtra("ReLogin", false)) {
			// Re-authenticating: go back instead of closing
			goBack();
		} else {
			// Report the cancelled login to the parent activity
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	protected final void onLoginSuccess() {
		PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.LOGGED_IN, true);
        SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        loginCalendar = Calendar.getInstance();
        int endMinute = loginCalendar.get(Calendar.MINUTE);
        int endSecond = loginCalendar.get(Calendar.SECOND);
        // Adding 3600 before the modulo keeps the result non-negative across an hour boundary. For
        // example, a start at 59:50 and an end at 00:10 give (0-59)*60 + 10 - 50 + 3600 = 20
        // seconds, logged as "0:20". Seconds are not zero-padded, so 65 seconds logs as "1:5".
        int totalSec = ((endMinute - startMinute) * 60 + endSecond - startSecond + 3600) % 3600;
        int finalMin = totalSec / 60;
        int finalSec = totalSec % 60;
        Answers.getInstance().logCustom(new CustomEvent("Capture Login Time")
            .putCustomAttribute("Login Start Time(MM/dd/yyyy hh:mm:ss)",loginStartTime)
            .putCustomAttribute("Login End Time(MM/dd/yyyy hh:mm:ss)",dateformat.format(loginCalendar.getTime()))
            .putCustomAttribute("Total Login Time(mm:ss)",Math.abs(finalMin)+":"+Math.abs(finalSec))
            .putCustomAttribute("Login Success","true"));

		OmnitureTracker.trackEvent(this, getString(R.string.login_successful),
				getString(R.string.loginscreen), getString(R.string.log_in_successfull_confirmation));

		// Records "Login" as the screen name through ScreenNameStore after a successful sign-in.
		loginTracker = new ScreenNameStore();
		loginTracker.setScreenName("Login", this);

		// Delete the exception that was saved from the last login request
		CommonUtils.deleteStoredFile(this, "LoginExceptionFile");
		CommonUtils.deleteStoredFile(this, "LoginExceptionPasskeyFile");

		// The matrix task runs only while it is still PENDING, so repeated success callbacks
		// cannot start it twice. The login observer is unregistered just before it executes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (loginTask != null) {
					if (loginTask.getStatus() != AsyncTask.Status.RUNNING) {
						// Start the matrix task only if it has not been started yet
						if (loginTask.getStatus() == AsyncTask.Status.PENDING) {
							if (loginService != null) {
								loginService.unregister();
							}
							loginTask.execute();
						}


					}
				}
			}
		});




	}

	protected final void onLoginFailure() {

        // Uses the same timing arithmetic as onLoginSuccess, but logs "Login Success" as "false".
        SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        loginCalendar = Calendar.getInstance();
        int endMinute = loginCalendar.get(Calendar.MINUTE);
        int endSecond = loginCalendar.get(Calendar.SECOND);
        int totalSec = ((endMinute - startMinute) * 60 + endSecond - startSecond + 3600) % 3600;
        int finalMin = totalSec / 60;
        int finalSec = totalSec % 60;
        Answers.getInstance().logCustom(new CustomEvent("Capture Login Time")
                .putCustomAttribute("Login Start Time(MM/dd/yyyy hh:mm:ss)",loginStartTime)
                .putCustomAttribute("Login End Time(MM/dd/yyyy hh:mm:ss)",dateformat.format(loginCalendar.getTime()))
                .putCustomAttribute("Total Login Time(mm:ss)",Math.abs(finalMin)+":"+Math.abs(finalSec))
                .putCustomAttribute("Login Success","false"));
		// The OAMAuthenticate service's label supplies the message text for most failure popups
		// below.
		Service service = AccountHelper.getService(this, Service.Name.OAMAuthenticate);
		// The LoginStatus stored in properties decides which failure branch runs.
		LoginStatus status = PropertiesHelper.getLoginStatus();
		switch (status) {
			// Saves the trimmed username, then opens the one-time password screen with request
			// code 1 and returns the switcher to the form.
			case ONE_TIME_PASSWORD:
				// Launch the one-time password entry screen
				Intent intent = new Intent(LoginActivity.this, OneTimePasswordActivity.class);
				PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, usernameField.getText().toString().trim());
				startActivityForResult(intent, 1);
				// Switcher changes are posted to the standard view's queue rather than made
				// directly in this handler.
				if (switcher.getDisplayedChild() == 1) {
					getStandardView().post(new Runnable() {
						@Override
						public void run() {
							switcher.showPrevious();
						}
					});
				}
				break;

			// Both codes show the service label in a popup and reset the header title, then return
			// to the form.
			case PREPAY_DUMB_CUSTOMER_CODE:
			case EMAIL_PASSWORD_INCORRECT_CODE:
				getStandardView().post(new Runnable() {
					@Override
					public void run() {
						getStandardView().setHeaderTitle(getString(R.string.login_screen_login_title));
						PopupDialogs.showPopup(
								getString(R.string.popup_error_title_login_screen), LoginActivity.this,
								service.getLabel());
					}
				});

				if (switcher.getDisplayedChild() == 1) {
					getStandardView().post(new Runnable() {
						@Override
						public void run() {
							switcher.showPrevious();
						}
					});
				}
				break;

			// The dialog cannot be cancelled. Download and Cancel both dismiss it and finish this
			// activity, and the OK button is hidden.
			case FORCE_APP_DOWNLOAD_CODE:
				// Ask the user to download the latest version from the app store
					getStandardView().post(new Runnable() {
						@Override
						public void run() {
							popupDialog.setCancelable(false);
							if (popupDialog.getWindow() != null && popupDialog.getWindow().getAttributes() != null)
								popupDialog.getWindow().getAttributes().windowAnimations =R.style.Popup_Transition;
							TextView textView = (TextView) popupDialog.findViewById(R.id.content);
							textView.setText(service.getLabel());

							TextView titleTextView = (TextView) popupDialog.findViewById(R.id.title);
							titleTextView.setText(getResources().getString(R.string.force_download_title));

							Button downloadButton = (Button) popupDialog.findViewById(R.id.call);
							downloadButton.setText(getResources().getString(R.string.force_download_dialog_button_download));
							c.a(downloadButton, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Opens the app store address from resources in a new task
									// before the dialog is dismissed and the activity finishes.
									Intent appUrlIntent = new Intent(Intent.ACTION_VIEW,
											Uri.parse(getResources().getString(R.string.appStoreUrl)));
									appUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(appUrlIntent);
									popupDialog.dismiss();
									LoginActivity.this.finish();
								}
							});

							Button cancel = (Button) popupDialog.findViewById(R.id.cancel);
							cancel.setText("Cancel");
							c.a(cancel, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popupDialog.dismiss();
									LoginActivity.this.finish();
								}
							});

							Button ok = (Button) popupDialog.findViewById(R.id.ok);
							ok.setVisibility(View.GONE);

							popupDialog.show();

						}
					});
					if (switcher.getDisplayedChild() == 1) {
						getStandardView().post(new Runnable() {
							@Override
							public void run() {
								switcher.showPrevious();
							}
						});
					}

				break;

			// Marks both fields red and returns to the form. It also builds an error-report intent
			// for the "Login" journey with the stored username, and hands it to the popup instead
			// of starting it here.
			default:
				getStandardView().post(new Runnable() {


					@Override
					public void run() {
						usernameField.setBackgroundResource(R.drawable.edit_text_red_border);
						passwordField.setBackgroundResource(R.drawable.edit_text_red_border);
						getStandardView().setHeaderTitle(getString(R.string.login_screen_login_title));
						if (switcher.getDisplayedChild() == 1)
							switcher.showPrevious();
						Intent intent = new Intent(LoginActivity.this, ErrorReportSvcImpl.class);
						intent.setAction("com.lantenex.android.britishgas.svc.ErrorReportSvc");
						intent.putExtra("journeyNameParam", "Login");
						intent.putExtra("username", PropertiesHelper
								.getProperty(Cursors.Properties.Values.USERNAME, ""));

						if (service.getLabel() != null && (service.getLabel().length() > 0)) {
							// A label that exactly matches the locked-account message gets the
							// popup variant with a reset option; any other label gets the plain
							// error-report popup. Both are skipped while the activity is
							// finishing.
							if(service.getLabel().toString().equals("Your account has been temporarily locked. To unlock, please use I\u2019ve forgotten my email or password option on Login screen and follow the instructions.")){
								if (!(LoginActivity.this).isFinishing()) {
									PopupDialogs.showErrorReportWithReset(LoginActivity.this, getString(R.string.popup_error_title_login_screen), service.getLabel(), intent);
									OmnitureTracker.trackDetailed(LoginActivity.this, getString(R.string.login_failed_dialog), getString(R.string.login), service.getLabel());
								}
							}
							else {
								if (!(LoginActivity.this).isFinishing()) {
									PopupDialogs.showErrorReportPopup(LoginActivity.this, getString(R.string.popup_error_title_login_screen), service.getLabel(), intent);
									OmnitureTracker.trackDetailed(LoginActivity.this, getString(R.string.login_failed_dialog), getString(R.string.login), service.getLabel());
								}
							}
						}else{
							// A null or empty label falls back to the generic error message. This
							// path has no isFinishing check.
							OmnitureTracker.trackDetailed(LoginActivity.this, getString(R.string.login_failed_dialog), getString(R.string.login), getString(R.string.login_screen_generic_error_message));
							PopupDialogs.showErrorReportPopup(LoginActivity.this, getString(R.string.popup_error_title_login_screen),
									getString(R.string.login_screen_generic_error_message), intent);
						}
					}
				});
				break;
		}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The observer is unregistered again here in case the success path never ran.
		if (loginService != null) {
			loginService.unregister();
		}
	}

	@Override
	public final void onMatrixLoaded() {

		// Records matrix success, relaunches the app's launch intent with NEW_TASK and CLEAR_TOP,
		// and then finishes this screen.
		AccountHelper.recordServiceStatusWithMessage(this, Service.Name.GetHomePageMatrix, Service.Status.SUCCESS,"");
		Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void refresh() {}
}
