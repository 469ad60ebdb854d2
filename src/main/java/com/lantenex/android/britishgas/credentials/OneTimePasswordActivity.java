/*
 * Lets the user enter a new password twice, checks it on the UI thread, then asks the inherited
 * credentialsService for a one-time password on an AsyncTask, using the username stored in
 * properties. On SUCCESS, the task registers a ServiceStatusObserver for OAMAuthenticate and
 * starts OAMLoginSvcImpl with the stored username and the new password, so the login outcome
 * arrives through the observer's listener. The progress dialog is shown from submit until the task
 * or login outcome hides it, and cancelling it cancels the task. passwordTask, loginCall, handler
 * and resultMessage are shared between the activity and the task's callbacks.
 */
package com.lantenex.android.britishgas.credentials;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.UserCredentialsSvc;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.svc.impl.OAMLoginSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.Validators;

/**
 * Screen on which the user sets a new password and is then logged in with it.
 */
public class OneTimePasswordActivity extends UserCredentialsBaseActivity {

	/**
	 * Built in onCreateActivity, and rebuilt in submitClicked if null; it is only hidden, never
	 * dismissed, so each submit reuses the same dialog.
	 */
	private Dialog								progressDialog;
	/**
	 * Replaced on every valid submit; the dialog's cancel listener always cancels the current one.
	 */
	private OneTimePasswordActivity.OneTimePasswordTask	passwordTask;
	EditText									passwordField;
	EditText									confirmPasswordField;
	/**
	 * Assigned only when the one-time password request succeeds; every terminal callback of its
	 * listener unregisters it.
	 */
	ServiceStatusObserver						loginCall;
	private Handler								handler;
	/**
	 * Holds the service message from the one-time password result, so the later login SUCCESS
	 * callback can show it.
	 */
	String			resultMessage= "";


	/** Called when the activity is first created. */
	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		setContentView(R.layout.onetime_password);

		passwordField = (EditText) findViewById(R.id.password);
		confirmPasswordField = (EditText) findViewById(R.id.confirmPassword);

		// A single watcher is shared by both fields, and any edit to either one resets both
		// backgrounds, which clears the red borders set by a failed length check.
		TextWatcher editTextChecker = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//Empty implementation is required.
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordField.setBackgroundResource(android.R.drawable.editbox_background_normal);
				confirmPasswordField.setBackgroundResource(android.R.drawable.editbox_background_normal);
			}

			@Override
			public void afterTextChanged(Editable s) {
				//Empty implementation is required.
			}
		};

		passwordField.addTextChangedListener(editTextChecker);
		confirmPasswordField.addTextChangedListener(editTextChecker);

		confirmPasswordField.setOnKeyListener(new SoftKeyboardHider(confirmPasswordField));

		// Built up front so the first submit only needs to show it.
		createProgressDialog();

		// Bound to the looper of the thread running onCreateActivity, and handed to the login
		// observer below.
		handler = new Handler();
	}

	@Override
	public final void trackScreen() {
		OmnitureTracker.trackPage(this, getString(R.string.one_time_password), getString(R.string.registration_area));
	}

	private void createProgressDialog() {
		progressDialog = new Dialog(this, R.style.Theme_Popup);
		progressDialog.setContentView(R.layout.custom_progress_bar);
		TextView title = (TextView) progressDialog.findViewById(R.id.title);
		title.setText(getString(R.string.credentials_onetime_pw_loading));
		progressDialog.setCanceledOnTouchOutside(false);
		// Touch outside is disabled above, so only a real cancel reaches this. The dialog is shown
		// in submitClicked just before passwordTask is assigned in the same UI pass, so a task
		// exists by the time a cancel event runs.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				passwordTask.cancel(true);
			}
		});
	}

	/**
	 * Hide the loading dialog.
	 */
	final void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
		}
	}
	
	public void backClicked(View view) {
		finish();
	}	

	/**
	 * This method does all the necessary client validation and calls service API to set the new
	 * password
	 * 
	 * @param view the clicked view
	 */
	public void submitClicked(View view) {
		boolean isFormValidated = true;

		// Validator password match
		String password = passwordField.getText().toString();
		String verifyPassword = confirmPasswordField.getText().toString();

		// The mismatch check runs first. On a mismatch the borders stay as they are, focus moves
		// to the confirmation field, and the length check is skipped.
		if (!password.equals(verifyPassword)) {
			OmnitureTracker.trackDetailed(this, getString(R.string.one_time_password), getString(R.string.registration_area), getString(R.string.register_password_doesnt_match));
			PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), this, getString(R.string.register_password_doesnt_match));
			// Move focus to the confirmation field
			confirmPasswordField.requestFocus();
			isFormValidated = false;
		}
		// The password has to be between 8 and 16 characters
		else if (!Validators.validateLength(getString(R.string.register_password_hint), passwordField, 8, 16, this)) {
			passwordField.setBackgroundResource(R.drawable.edit_text_red_border);
			confirmPasswordField.setBackgroundResource(R.drawable.edit_text_red_border);
			isFormValidated = false;
		}

		// With both checks passed, the dialog is shown and a new task is started; any earlier task
		// reference is overwritten.
		if (isFormValidated) {			

			// Show the loading dialog box.
			if (progressDialog == null) {
				createProgressDialog();
			}
			progressDialog.show();
			// The username comes from stored properties (empty string when unset), not from this
			// screen; the password is read again from the field.
			passwordTask = new OneTimePasswordTask(PropertiesHelper.getProperty(Values.USERNAME, ""), passwordField.getText().toString());
			passwordTask.execute();
		}
	}
	
	/**
	 * This class is responsible for calling the API in a worker thread. It also takes care of
	 * processing the response and handling it to UI thread
	 */
	private final class OneTimePasswordTask extends AsyncTask<Void, Void, Void> {
		private String password;
		private String username;
		private Exception exception;
		private UserCredentialsSvc.OneTimePasswordResult result;

		@Override
		protected Void doInBackground(Void... args) {
			return fetchOneTimePassword();
		}

		public OneTimePasswordTask(String email, String password) {
				this.password = password;
				this.username = email; 
		}

		/**
		 * Leaves either result or exception set for onPostExecute and always returns null; both
		 * catch blocks store the error the same way.
		 */
		private Void fetchOneTimePassword() {

			try {
					result = credentialsService.requestOneTimePassword(username, password);
			} catch (ServiceException e) {
				exception = e;
			} catch (Exception e) {
				exception = e;
			}

			return null;
		}
		
		/**
		 * This method cleans up the view and then checks whether there was any exception
		 * occurred during the processing.
		 * 
		 * Error message will be shown in the right scenario or the user is logged in if the
		 * services call succeeded.
		 */
		@Override
		protected void onPostExecute(Void ignored) {
			super.onPostExecute(ignored);

			// Any exception, a null result or a null status all fall into one generic error popup.
			// Test builds log the exception first when there is one.
			if (exception != null || result == null || result.getStatus() == null) {

				if (BritishGasApplication.isTesting() && exception != null)
					TestLog.error("OneTimePasswordActivity", "Failed to Register",exception);

				hideProgressDialog();
				OmnitureTracker.trackDetailed(OneTimePasswordActivity.this, getString(R.string.one_time_password), getString(R.string.registration_area), getString(R.string.credentials_one_time_pw_error));
				PopupDialogs.showPopupWithIntent(getString(R.string.credentials_onetime_pw_error_title), OneTimePasswordActivity.this, getString(R.string.credentials_one_time_pw_error), null, OneTimePasswordActivity.this, false);
			} else {

				// Non-null here, because the branch above handles a null status.
				UserCredentialsSvc.OneTimePasswordResult.OneTimePasswordStatus status = result.getStatus();
				resultMessage = result.getMessage();

				switch (status) {
				case SUCCESS:
					OmnitureTracker.trackSection(OneTimePasswordActivity.this, getString(R.string.registration_area), getString(R.string.one_time_password_success));

					// Reacts to the OAMAuthenticate status. SUCCESS and FAIL unregister loginCall
					// and hide the dialog before showing a popup; any other status falls to the
					// empty default and leaves the dialog up.
					ServiceStatusObserver.ServiceStatusListener listener = new ServiceStatusObserver.ServiceStatusListener() {
						@Override
						public void onStatusChanged(Service.Status status) {
							switch (status) {
							case SUCCESS:
								loginCall.unregister();
								hideProgressDialog();
								// The result code is set before the success popup, which shows the
								// message saved from the one-time password result.
								setResult(RESULT_RETURN_HOME);
								PopupDialogs.showPopupWithIntent(getString(R.string.credentials_onetime_pw_success_title), OneTimePasswordActivity.this, resultMessage, null, OneTimePasswordActivity.this, false);
								break;
							case FAIL:
								loginCall.unregister();
								hideProgressDialog();
								OmnitureTracker.trackDetailed(OneTimePasswordActivity.this, getString(R.string.one_time_password), getString(R.string.registration_area), getString(R.string.credentials_onetime_pw_login_fail));
								PopupDialogs.showPopupWithIntent(getString(R.string.credentials_onetime_pw_error_title), OneTimePasswordActivity.this, getString(R.string.credentials_onetime_pw_login_fail), null, OneTimePasswordActivity.this, false);
								break;
							default:
							}
						}

						@Override
						public void onCancelled() {
							loginCall.unregister();
							hideProgressDialog();
							OmnitureTracker.trackDetailed(OneTimePasswordActivity.this, getString(R.string.one_time_password), getString(R.string.registration_area), getString(R.string.credentials_onetime_pw_cancelled));
							PopupDialogs.showPopupWithIntent(getString(R.string.credentials_onetime_pw_error_title), OneTimePasswordActivity.this, getString(R.string.credentials_onetime_pw_cancelled), null, OneTimePasswordActivity.this, false);
						}
					};

					// Set to loading and registered before startService below, so the listener is
					// in place when the login service starts reporting.
					loginCall = new ServiceStatusObserver(OneTimePasswordActivity.this, handler, Service.Name.OAMAuthenticate, 0, null, false, listener);
					loginCall.setLoadingStatus();
					loginCall.register();
					
					PropertiesHelper.setProperty(Values.USERNAME, PropertiesHelper.getProperty(Values.USERNAME, ""));

					// The new password is saved as the stored PASSWORD property and is also sent
					// in the intent extras.
					PropertiesHelper.setProperty(Values.PASSWORD, passwordField.getText().toString());
					// Explicit intent to OAMLoginSvcImpl with the OAMLoginSummaries action,
					// uaa_auth set to true, and uaa_token and uaa_user_info set to false.
					Intent intent = new Intent(OneTimePasswordActivity.this, OAMLoginSvcImpl.class);
					intent.setAction("com.lantenex.android.britishgas.svc.OAMLoginSummaries");
					intent.putExtra("username", PropertiesHelper.getProperty(Values.USERNAME, ""));
					intent.putExtra("password", passwordField.getText().toString());
					intent.putExtra("uaa_auth", true);
					intent.putExtra("uaa_token", false);
					intent.putExtra("uaa_user_info", false);
					startService(intent);

					break;
				// For these two statuses the popup gets null as its fifth argument, where the
				// other error popups pass this activity, and the service's own message is shown.
				case EMPTY_FIELDS:
				case INVALID_FIELDS:

					hideProgressDialog();
					OmnitureTracker.trackDetailed(OneTimePasswordActivity.this, getString(R.string.one_time_password), getString(R.string.registration_area), result.getMessage());
					PopupDialogs.showPopupWithIntent(getString(R.string.credentials_onetime_pw_error_title), OneTimePasswordActivity.this, result.getMessage(), null, null, false);

					break;
				// Any other status hides the dialog and shows the service message, passing the
				// activity like the generic error path.
				default:

					hideProgressDialog();
					OmnitureTracker.trackDetailed(OneTimePasswordActivity.this, getString(R.string.one_time_password), getString(R.string.registration_area), result.getMessage());
					PopupDialogs.showPopupWithIntent(getString(R.string.credentials_onetime_pw_error_title), OneTimePasswordActivity.this, result.getMessage(), null, OneTimePasswordActivity.this, false);

					break;
				}
			}
		}
	}	
}
