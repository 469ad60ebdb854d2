/*
 * Collects a postcode from a registrant without a customer number and sends it, along with the
 * title, names and email held in the registration session, to the account registration service.
 * onCreateActivity reads the session from the intent, limits the field to 9 characters, and
 * enables the verify button only while the field has text. nextClicked checks the length and
 * starts FindAccountsTask only when the base class reports the service bound. The task saves the
 * service's response or exception in its own fields, and finishProgress reads them to open the
 * find-accounts screen, the login screen, or an error popup.
 */
package com.lantenex.android.britishgas.register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.Validators;

/**
 * @desc Activity class to handle Beginning Registration eas specific fields for step two registration
 * (Enter Postcode page with no account number)
 *  - Extends registration activity
 */
public class RegisterStepTwoEnterPostCode extends RegistrationBaseActivity
{
	private TextView emailLabel;
	private String email;
	private LinearLayout layout;
	/**
	 * Holds the most recently started lookup; each valid click with a bound service replaces it
	 * with a new task.
	 */
	private FindAccountsTask findAccountsTask;
	EditText postCodeField;
	Button verifyButton;

	/**
	 * Read from the intent in onCreateActivity and passed on unchanged to
	 * RegisterStepTwoFindAccounts on success.
	 */
	private RegistrationSession session;

	/**
	 * Create Call for RegisterStepTwoEnterPostCode, Initialises Screen Controls And local variables
	 */
	@Override
	public final void onCreateActivity(Bundle savedInstanceState)
	{
		super.onCreateActivity(savedInstanceState);
		setContentView(R.layout.register_step_two_verify_details);
		
		// The caller must supply this extra, because session.getUsername() is called further down
		// without a null check.
		session = getIntent().getParcelableExtra("RegistrationSession");

		layout = (LinearLayout) findViewById(R.id.layout2);
		layout.setVisibility(View.GONE);

		postCodeField = (EditText) findViewById(R.id.enterDetailsEditText);

		postCodeField.setHint(getString(R.string.register_hint_your_post_code));
		// The capital-letters flag only asks the keyboard for capitals; it does not change the
		// case of text that is entered.
		postCodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

		// Adding a limit of 9 characters in the post code field.
		InputFilter[] FilterArray = new InputFilter[1];
		// The 9-character cap matches the upper bound of 9 in the validateLength call in
		// nextClicked, so in practice only an empty field can fail that check.
		FilterArray[0] = new InputFilter.LengthFilter(9);
		postCodeField.setFilters(FilterArray);

		verifyButton = (Button) findViewById(R.id.btnVerifyDetails);
		verifyButton.setText(getString(R.string.register_continue_onto_your_options));
		// Starts disabled because the watcher below runs only when the text changes, and the field
		// begins empty.
		verifyButton.setEnabled(false);

		TextWatcher textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			// Every edit also clears the red border that a failed validation in nextClicked may
			// have set.
			@SuppressLint("NewApi")
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				//set enable fields Background Style
				postCodeField.setBackgroundResource(android.R.drawable.editbox_background_normal);
				
				//set up button Background Style
				 if (postCodeField.getText().length() > 0)
				{
					 verifyButton.setBackgroundResource(R.drawable.button_login_enable);
					 verifyButton.setTextColor(Color.WHITE);
					 
					//set up button Enabled property
					 verifyButton.setEnabled(true);
				}
				 else
				 {
					 verifyButton.setBackgroundResource(R.drawable.button_disable);
					 
					 // The getColor overload that takes a Theme exists only from API 23, so older
					 // devices use the deprecated one-argument form.
					 if (CommonUtils.isPreMarshmallow()) {
						 verifyButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
					 } else {
						 verifyButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
					 }
					 
					 //set up button Enabled property
					 verifyButton.setEnabled(false);
				 }
			}
		};

		postCodeField.addTextChangedListener(textWatcher);

		emailLabel = (TextView) findViewById(R.id.email_label);
		email = session.getUsername();
		emailLabel.setText(email);

		postCodeField.requestFocus();
		postCodeField.setOnKeyListener(new SoftKeyboardHider(postCodeField));
	}

	/**
	 * For Omniture reporting
	 * 
	 * @see com.lantenex.android.britishgas.register.RegistrationBaseActivity#trackScreen()
	 */
	@Override
	public final void trackScreen()
	{
		super.trackScreen();
		OmnitureTracker.trackPage(this, getString(R.string.registration_step_two_enter_post_code), getString(R.string.registration_area));
	}

	/**
	 * Event handler for 'Continue' button pressed
	 * 
	 * @param v the view that was clicked for event handler.
	 */
	public void nextClicked(View v)
	{
		switch (v.getId()) {
			case R.id.btnVerifyDetails:
			{
				TestLog.debug("RegisterStepTwoEnterPostCode", " Continue onto your options ");
				String postCode = this.postCodeField.getText().toString();
				boolean validForm = true;
				// Requires 1 to 9 characters; on failure the field gets a red border and no
				// request is sent.
				if (!Validators.validateLength(getString(R.string.register_error_popup_message_post_code), this.postCodeField, 1, 9, this)) {
					this.postCodeField.setBackgroundResource(R.drawable.edit_text_red_border);
					validForm = false;
				}

				// Find account first
				if (validForm && serviceBound && accountService != null) {
					// The arguments come from where RegisterStepTwoActivity stored them: the title,
					// the first name and the surname.
					findAccountsTask = new FindAccountsTask(this, "Finding account(s)", session.getTitle(), session.getFirstName(), session.getSurname(),
							postCode, this.email);
					// Reached only when validation passed and accountService is bound and
					// non-null; if either service condition fails, the click does nothing visible.
					findAccountsTask.execute();
				}

			}
		}
	}

	/**
	 * Only delegates to the base class; marking it final stops subclasses from overriding it.
	 */
	@Override
	protected final void onStartActivity() {
		super.onStartActivity();
	}

	@Override
	protected final void onStopActivity() {
		super.onStopActivity();
	}

	/**
	 * Retrieves account details
	 */
	private final class FindAccountsTask extends ProgressDialogTask
	{
		private Context context;
		private String title;
		private String firstName;
		private String surname;
		private String postCode;
		private String email;
		/**
		 * Written on the background thread by findAccounts and read in finishProgress after the
		 * work completes.
		 */
		private AccountRegistrationSvc.RegistrationResponse response;
		/**
		 * Stays null unless submitRegistrationDetails throws; a null response with no exception is
		 * still treated as a failure.
		 */
		private Exception exception;

		/**
		 * Constructor used to set the fields for displaying progress dailog and submitting content request
		 */
		public FindAccountsTask(Context context, String waitMessage, String title, String firstName, String surname,
				String postCode, String email)
		{
			super(context, waitMessage);
			this.context = context;
			this.title = title;
			this.firstName = firstName;
			this.surname = surname;
			this.postCode = postCode;
			this.email = email;
		}

		/*
		 * (non-Javadoc)
		 * @see com.lantenex.android.britishgas.async.ProgressDialogTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			// findAccounts always returns null, so the result carries no data and the outcome
			// passes through the response and exception fields.
			return findAccounts();
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Casting the null result to Void cannot fail.
			finishProgress((Void) result);
		}

		/*
		 * (non-Javadoc)
		 * @see com.lantenex.android.britishgas.async.ProgressDialogTask#finishProgress(java.lang.Object)
		 */
		@Override
		protected final void finishProgress(Void result)
		{
			super.finishProgress(result);

			// A thrown exception or a missing response both lead to the same general-failure
			// popup, which is tracked as a step-two error.
			if (this.exception != null || this.response == null) {
				String errorMessage = getString(R.string.registration_general_failure);
				OmnitureTracker.trackDetailed(RegisterStepTwoEnterPostCode.this, getString(R.string.registration_step_two_error),
						getString(R.string.registration_area), errorMessage);
				PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepTwoEnterPostCode.this, errorMessage, null, null,
						true);
				return;
			}
			
			Intent intent;
			String errorMessage;
			
			switch (this.response.getStatus()) {
				case STEP_TWO_SUCCESS:
				// All four of these statuses lead to the same next screen as STEP_TWO_SUCCESS.
				case RESPONSE_CACHED_STATUS_CODE:
				case MULTIPLE_UCRN_RETURNED_STATUS_CODE:
				case BOTH_CACHED_AND_MULTIPLE_UCRN_STATUS_CODE:
					// Navigate to the continue without customer number page
					intent = new Intent(RegisterStepTwoEnterPostCode.this, RegisterStepTwoFindAccounts.class);
					intent.putExtra("RegistrationSession", session);
					intent.putExtra("registerStepTwo.withoutCustomerNumber.response", this.response);
					intent.putExtra("registerStepTwo.withoutCustomerNumber.postcode", this.postCode);
					// The extra named ucrn is filled from getTemporaryCode(), not from getUcrn().
					intent.putExtra("registerStepTwo.withoutCustomerNumber.ucrn",
							this.response.getTemporaryCode());
					startActivityForResult(intent, 1);
					break;
				case UCRN_ALREADY_REGISTERED_OAM:
					// User to use existing username and then capture this username on the login page.
					
					OmnitureTracker.trackPage(RegisterStepTwoEnterPostCode.this,
							getString(R.string.registration_already_registered_ucrn), getString(R.string.registration_area));
					// The response's reference is saved as the USERNAME property before
					// LoginActivity opens with loginType 2.
					PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, this.response.getReference());
					intent = new Intent(RegisterStepTwoEnterPostCode.this, LoginActivity.class);
					intent.putExtra("loginType", 2);
					startActivityForResult(intent, 1);
					// Returns RESULT_RETURN_HOME to the activity that started this one and then
					// finishes, so pressing Back from login does not come back to this screen.
					setResult(RESULT_RETURN_HOME);
					finish(); 
					break;
				case UCRN_ALREADY_REGISTERED_FROZEN:
				case UCRN_ALREADY_REGISTERED_SAINS:
				case EMPTY_FIELDS:
				case INVALID_FIELDS:
				case NO_MATCH_IN_SIEBEL:
				case NO_VALID_ACCOUNTS:
					// For these statuses, the popup text is whatever getUcrn() returns in the
					// response.
					errorMessage = this.response.getUcrn();
					OmnitureTracker.trackDetailed(RegisterStepTwoEnterPostCode.this, getString(R.string.registration_step_two_error),
							getString(R.string.registration_area), errorMessage);
					// These statuses use a popup with a close button, while the default case and
					// the failure branch use showPopupWithIntent with null arguments and true.
					PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), RegisterStepTwoEnterPostCode.this, errorMessage);
					break;
				default :
					errorMessage = this.response.getUcrn();
					OmnitureTracker.trackDetailed(RegisterStepTwoEnterPostCode.this, getString(R.string.registration_step_two_error),
							getString(R.string.registration_area), errorMessage);
					PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepTwoEnterPostCode.this, errorMessage, null,
							null, true);
					break;
			}
		}

		/**
		 * 
		 * @return null
		 */
		private Void findAccounts()
		{
			try {
				// The last argument is the fixed string "account_registration_two", sent with
				// every request from this screen.
				this.response = accountService.submitRegistrationDetails(this.title, this.firstName, this.surname,
						this.postCode, this.email,
						"account_registration_two");
			} catch (Exception e) {
				// Any exception is stored rather than rethrown, so finishProgress always runs and
				// shows the general failure popup.
				this.exception = e;
			}
			return null;
		}

	}
}
