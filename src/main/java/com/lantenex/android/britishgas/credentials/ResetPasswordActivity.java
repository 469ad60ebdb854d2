/*
 * Collects an email address and sends a forgotten-password request through the inherited
 * credentialsService on a ProgressDialogTask. The reset button is enabled only while the field is
 * non-empty. The field is prefilled from the stored username when the launching intent's
 * isEmailAlreadyRegistered flag is true. submitForgottenPassword validates the address and keeps
 * at most one task unfinished at a time; finishProgress maps each exception or result status to a
 * tracking call and a popup built by showResultDialog. A listener attached to the
 * forgottenPassword view finishes this screen and opens RetrieveEmailActivity.
 */
package com.lantenex.android.britishgas.credentials;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.UserCredentialsSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.Validators;

public class ResetPasswordActivity extends UserCredentialsBaseActivity {

	/**
	 * Used only when logging a ServiceException through TestLog.
	 */
	private static final String	TAG	= "ResetPasswordActivity";

	/**
	 * Kept so that a new request is refused while the previous task has not reached FINISHED.
	 */
	private ResetPasswordActivity.ResetPasswordTask	resetTask;
	EditText										emailField;
	Button											resetButton;

	/** Called when the activity is first created. */
	@Override
	protected final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		
        Intent intent = getIntent();
        boolean emailAlreadyRegistered = intent.getBooleanExtra("isEmailAlreadyRegistered", false);

		setContentView(R.layout.reset_password);

		emailField = (EditText) findViewById(R.id.email);
		resetButton = (Button) findViewById(R.id.sendResetEmail);
		
		// The text is set before the watcher is attached, so this prefill does not change the
		// button; trackScreen applies that state from the field's contents.
		if(emailAlreadyRegistered){
			String email = PropertiesHelper.getProperty(Values.USERNAME,"");
			emailField.setText(email);
		}

		// On every edit, the red border is cleared and the button is enabled with white text when
		// the field is non-empty. Otherwise it is disabled, using the one-argument getColor before
		// Marshmallow and the theme-taking overload from Marshmallow on.
		TextWatcher editTextChecker = new TextWatcher() {

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@SuppressLint("NewApi")
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				emailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
				if (emailField.getText().length() > 0) {					
					resetButton.setBackgroundResource(R.drawable.button_login_enable);
					resetButton.setTextColor(Color.WHITE);
					resetButton.setEnabled(true);
				} else {					
					resetButton.setBackgroundResource(R.drawable.button_disable);
					if (CommonUtils.isPreMarshmallow()) {
						resetButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
					} else {
						resetButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
					}
					resetButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		};

		emailField.addTextChangedListener(editTextChecker);

		// Disabled at first even when prefilled; the watcher or trackScreen enables it once there
		// is text.
		resetButton.setEnabled(false);		
		emailField.requestFocus();
		
		// This listener finishes the screen and then starts RetrieveEmailActivity with request
		// code 1.
		c.a(findViewById(R.id.forgottenPassword), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				finish();
				Intent intent = new Intent(ResetPasswordActivity.this, RetrieveEmailActivity.class);
				startActivityForResult(intent, 1);	
			}
		});
		
		c.a(resetButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitForgottenPassword();
			}
		});
		
		emailField.setOnKeyListener(new SoftKeyboardHider(emailField));
	}

	@Override
	public final void trackScreen() {
		OmnitureTracker.trackPage(this, getString(R.string.forgotton_password), getString(R.string.forgotten_details_area));
		
		// Repeats the watcher's rule using the current text, so a prefilled address, for example,
		// enables the button without any edit.
		if (emailField.getText().length() > 0) {
			resetButton.setBackgroundResource(R.drawable.button_login_enable);
			resetButton.setTextColor(Color.WHITE);
			resetButton.setEnabled(true);
		} else {
			resetButton.setBackgroundResource(R.drawable.button_disable);
			if (CommonUtils.isPreMarshmallow()) {
				resetButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
			} else {
				resetButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
			}
			resetButton.setEnabled(false);
		}
	}
	
	/**
	 * This method does all the necessary client validation and calls service API for password
	 * recovery.
	 */
	public final void submitForgottenPassword() {

		String email = emailField.getText().toString();

		if (Validators.isValidEmail(email)) {
			// Taps are ignored while a task is PENDING or RUNNING; only a missing or FINISHED task
			// is replaced.
			if (resetTask == null || resetTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				resetTask = new ResetPasswordTask(this, email, getString(R.string.credentials_reset_pw_progress));
				resetTask.execute();
			}
		} else {
			String errorTitle = getString(R.string.credentials_reset_pw_error_dialog_title);
			String msg = getString(R.string.credentials_reset_pw_email_invalid);
			// An invalid address gets a red border, which the watcher clears on the next edit,
			// plus a popup with a close action.
			emailField.setBackgroundResource(R.drawable.edit_text_red_border);
			PopupDialogs.showPopupWithClose(errorTitle, this, msg);
		}
	}

	/**
	 * Runs performRequest off the UI thread and then handles the outcome in finishProgress, which
	 * this class overrides from ProgressDialogTask and calls super on first.
	 */
	private final class ResetPasswordTask extends ProgressDialogTask<Void, Void, Void> {
		private String email;
		private UserCredentialsSvc.ForgottenPasswordResult	result;
		private ServiceException							serviceException;
		private Exception									exception;
		private Context										context;

		public ResetPasswordTask(final Context context, final String email, final String progressMessage) {
			super(context, progressMessage);
			this.email = email;
			// Kept for the tracking calls in the error branches of finishProgress.
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... args) {
			return performRequest();
		}

		private Void performRequest() {

			try {
				// When the service is not bound or is null, no call is made and result stays null,
				// which finishProgress reports as a general error.
				if (bound && credentialsService != null) {
					result = credentialsService.forgottenPassword(email);
				}
			} catch (ServiceException e) {
				serviceException = e;
			} catch (Exception e) {

				exception = e;
			}
			return null;
		}

		@Override
		protected void finishProgress(Void ignored) {
			super.finishProgress(ignored);

			// Checks run in this order: a generic exception, or a null result with no service
			// exception (for example an unbound service), gives the general error. A
			// ServiceException is logged and then gets the same message. Only after both does the
			// status switch run, with a non-null result.
			if (exception != null || (serviceException == null && result == null)) {
				String errorMessage = getResources().getString(R.string.credentials_reset_pw_general_error);
				OmnitureTracker.trackDetailed(context, getString(R.string.forgotton_password), getString(R.string.forgotten_details_area), errorMessage);
				PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), ResetPasswordActivity.this, errorMessage);
				
			} else if (serviceException != null) {
				TestLog.error(TAG, "Failed to Retrieve password", serviceException);
				String errorMessage = getResources().getString(R.string.credentials_reset_pw_general_error);
				OmnitureTracker.trackDetailed(context, getString(R.string.forgotton_password), getString(R.string.forgotten_details_area), errorMessage);
				PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), ResetPasswordActivity.this, errorMessage);

			} else {
				switch (result.getStatus()) {

				// These validation failures show the service message, and the popup is built with
				// the finish flag set to false.
				case EMAIL_NOT_REGISTERED:
				case EMPTY_EMAIL:
				case INVALID_FIELDS:
					OmnitureTracker.trackDetailed(ResetPasswordActivity.this, getString(R.string.forgotton_password), getString(R.string.forgotten_details_area), result.getMessage());
					showResultDialog("Error", result.getMessage(), false);

					break;
				// Success is tracked as a section, and the popup is built with the finish flag set
				// to true.
				case SUCCESS:
					OmnitureTracker.trackSection(ResetPasswordActivity.this, getString(R.string.forgotten_details_area), getString(R.string.reset_password_success));
					showResultDialog("Reset password", result.getMessage(), true);
					break;
				case GENERAL_FAILURE:
				case UNKNOWN:
					// A null or empty service message is replaced with the general error text; for
					// example, an UNKNOWN status with an empty message shows that fallback.
					String message = result.getMessage();
					if (message == null || message.length() == 0) {
						message = getString(R.string.credentials_reset_pw_general_error);
					}
					showResultDialog("Error", message, true);
					break;
				}
			}
		}
	}

	/**
	 * Shows the given message in a popup.
	 */
	private void showResultDialog(final String title, final String message, final boolean shouldFinishActivity) {
		// Passes this activity as the fifth argument when shouldFinishActivity is true, and null
		// otherwise.
		PopupDialogs.showPopupWithIntent(title, ResetPasswordActivity.this, message, null, shouldFinishActivity ? this : null, false);
	}

}
