/*
 * Shows the second registration step for a user without a customer number. The status of the
 * earlier RegistrationResponse decides which of three lookup buttons appear and which one is
 * styled as the main action; that response comes in the launching Intent with the session,
 * postcode and ucrn. nextClicked branches on the clicked view's id. It opens
 * RegisterStepTwoFindAccountsSub with a bank or sales-order flag, opens
 * RegisterStepNeedMoreOptions, or runs FindAccountsTask. The task sends this activity's email and
 * ucrn fields to the bound account service's completeRegistration. Its finishProgress then turns
 * the returned status into a success popup, a move to login, or an error popup.
 */
package com.lantenex.android.britishgas.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc.RegistrationResponse;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

public class RegisterStepTwoFindAccounts extends RegistrationBaseActivity{

	private static final String TAG = "RegisterStepTwoFindAccounts";

	/**
	 * Read from the Intent in onCreateActivity and never changed by this class. Its username fills
	 * the email label, its name fields feed FindAccountsTask, and it is handed to every screen
	 * started from here.
	 */
	private RegistrationSession session;

	private Button emailButton;
	private Button directDebitButton;
	private Button recentlyJoinedButton;
	private TextView emailLabel;
	/**
	 * Containers whose heights are re-weighted when the email button is hidden.
	 */
	private LinearLayout layout1;
	private LinearLayout layout2;

	/**
	 * Holds only the task started by the latest email-button click.
	 */
	private FindAccountsTask findAccountsTask;
	private RegistrationDisplayRules displayRules;

	/**
	 * Set from session.getUsername() in onCreateActivity. FindAccountsTask reads email and ucrn
	 * straight from this outer instance rather than taking them in its constructor, while postcode
	 * is passed in.
	 */
	private String email;
	private String postcode;
	private String ucrn;

	/**
	 * The earlier step's result. Its status picks the display rules, and it is forwarded both to
	 * the sub screen and to the task.
	 */
	private RegistrationResponse response;
	
	@Override
	public final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.register_step_two_find_accounts_1);

        layout1 = (LinearLayout) findViewById(R.id.layout1);
        layout2 = (LinearLayout) findViewById(R.id.layout2);

        // Extras are read without null checks. A missing response extra makes the switch on
        // response.getStatus() below throw a NullPointerException.
        session = getIntent().getParcelableExtra("RegistrationSession");
        postcode = getIntent().getStringExtra("registerStepTwo.withoutCustomerNumber.postcode");
        response = getIntent().getParcelableExtra("registerStepTwo.withoutCustomerNumber.response");
        ucrn = getIntent().getStringExtra("registerStepTwo.withoutCustomerNumber.ucrn");

		displayRules = new RegistrationDisplayRules();
		// Each recognised status sets all three button flags. For example,
		// RESPONSE_CACHED_STATUS_CODE shows the email and recently-joined buttons but hides direct
		// debit. The default branch sets nothing, so the rules keep whatever values
		// RegistrationDisplayRules starts with.
		switch (response.getStatus()) {
		case STEP_TWO_SUCCESS:
			TestLog.debug("RegistrationDisplayRules", " STEP_TWO_SUCCESS ");
			displayRules.message = getString(R.string.register_button_email_me_temporary_code);
			displayRules.showEmailButton = true;
			displayRules.showDirectDebitButton = true;
			displayRules.showRecentlyJoinedButton = true;
			break;
		case RESPONSE_CACHED_STATUS_CODE:
			TestLog.debug("RegistrationDisplayRules", " RESPONSE_CACHED_STATUS_CODE ");
			displayRules.message = getString(R.string.register_button_email_me_temporary_code);
			displayRules.showEmailButton = true;
			displayRules.showDirectDebitButton = false;
			displayRules.showRecentlyJoinedButton = true;
			break;
		case MULTIPLE_UCRN_RETURNED_STATUS_CODE:
			TestLog.debug("RegistrationDisplayRules", " MULTIPLE_UCRN_RETURNED_STATUS_CODE ");
			displayRules.showEmailButton = false;
			displayRules.showDirectDebitButton = true;
			displayRules.showRecentlyJoinedButton = true;
			break;
		case BOTH_CACHED_AND_MULTIPLE_UCRN_STATUS_CODE:
			TestLog.debug("RegistrationDisplayRules", " BOTH_CACHED_AND_MULTIPLE_UCRN_STATUS_CODE ");
			displayRules.message = getString(R.string.register_button_email_me_temporary_code);
			displayRules.showEmailButton = false;
			displayRules.showDirectDebitButton = false;
			displayRules.showRecentlyJoinedButton = true;
			break;
		default:
			TestLog.debug("RegistrationDisplayRules", " UNRECOGNISED_STATUS_CODE ");
			break;
		}
		emailButton = (Button) findViewById(R.id.btnEmailMeTemporaryCode);
		directDebitButton = (Button) findViewById(R.id.btnIPayByDirectDebit);
		recentlyJoinedButton = (Button) findViewById(R.id.btnRecentlyJoinedBritishGas);
		emailLabel = (TextView) findViewById(R.id.email_label);

        // The same username is shown in the label and later sent by FindAccountsTask as the email
        // argument.
        email = session.getUsername();
        emailLabel.setText(email);

        // When the email button is hidden, at most one other button is promoted. Direct debit
        // takes precedence over recently joined, and a button is only promoted when its own flag
        // is true.
        if (displayRules.showEmailButton) {
			emailButton.setVisibility(View.VISIBLE);

		} else {
			emailButton.setVisibility(View.GONE);

			// Without the email button, the remaining primary option is highlighted and given more space
			if (displayRules.showDirectDebitButton) {
				// Height 0 with a weight lets the weights share the space in a vertical
				// LinearLayout. Here layout1 gets 0.66 and layout2 0.34, which is 66% and 34%
				// because the weights sum to 1.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.66f);
				layout1.setLayoutParams(params);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.34f);
				layout2.setLayoutParams(params);

				// Resources.getColor(int) is deprecated from API 23, where the overload taking a
				// Theme (null here) replaces it.
				if(CommonUtils.isPreMarshmallow()) {
					directDebitButton.setTextColor(getResources().getColor(R.color.white));
				} else {
					directDebitButton.setTextColor(getResources().getColor(R.color.white, null));
				}
				directDebitButton.setBackgroundResource(R.drawable.button_action);
			} else if (displayRules.showRecentlyJoinedButton) {
				// Promoting recently joined uses a milder split: 0.54 against 0.46.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.54f);
				layout1.setLayoutParams(params);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.46f);
				layout2.setLayoutParams(params);

				if(CommonUtils.isPreMarshmallow()) {
					recentlyJoinedButton.setTextColor(getResources().getColor(R.color.white));
				} else {
					recentlyJoinedButton.setTextColor(getResources().getColor(R.color.white, null));
				}
				recentlyJoinedButton.setBackgroundResource(R.drawable.button_action);
			}
		}

		// These visibility checks run after the styling block. A promoted button always has its
		// own flag true, so it is never hidden here.
		if (displayRules.showRecentlyJoinedButton) {
			recentlyJoinedButton.setVisibility(View.VISIBLE);
		} else {
			recentlyJoinedButton.setVisibility(View.GONE);
		}

		if (displayRules.showDirectDebitButton) {
			directDebitButton.setVisibility(View.VISIBLE);
		} else {
			directDebitButton.setVisibility(View.GONE);
		}
	}

	@Override
	public final void trackScreen() {
		super.trackScreen();
		OmnitureTracker.trackPage(this, getString(R.string.registration_step_two_find_accounts), getString(R.string.registration_area));
	}

	/**
	 * Each handled branch first reports the chosen option to OmnitureTracker and then acts. Ids
	 * not listed fall to the default and do nothing.
	 */
	public void nextClicked(final View v) {
		Intent intent;

		switch (v.getId())
		{
		// Email me temporary code OR Supply your bank account number
		case R.id.btnEmailMeTemporaryCode:
			OmnitureTracker.trackSection(RegisterStepTwoFindAccounts.this, getResources().getString(R.string.registration_area), getResources().getString(R.string.registration_step_two_find_accounts_prop_email_me));
			TestLog.debug(TAG, " Email me temporary code OR Supply your bank account number ");
			// If the account service is not bound, the click does nothing beyond the tracking call
			// above.
			if (serviceBound && accountService!=null) {
				// The task also reads this activity's email and ucrn fields when it runs, so
				// onCreateActivity must have set them first.
				findAccountsTask = new FindAccountsTask(this, "Finding account(s)", session.getTitle(), session.getFirstName(), session.getSurname(), postcode, response);
				findAccountsTask.execute(new Void[0]);
			}
			break;

			// I pay by direct debit
		case R.id.btnIPayByDirectDebit:
			OmnitureTracker.trackSection(RegisterStepTwoFindAccounts.this, getResources().getString(R.string.registration_area), getResources().getString(R.string.registration_step_two_find_accounts_prop_pay_by_direct_debit));
			TestLog.debug(TAG, " Bank account number ");
			// Both lookup options open the same sub screen and differ only in the flag string.
			// RegisterStepTwoFindAccountsSub compares that flag with "bank" and "sales", ignoring
			// case, when it sets up its fields.
			openSubScreen(response, getResources().getString(R.string.register_findaccounts_bank_account_flag));

			break;

			// Recently joined British Gas
		case R.id.btnRecentlyJoinedBritishGas:
			OmnitureTracker.trackSection(RegisterStepTwoFindAccounts.this, getResources().getString(R.string.registration_area), getResources().getString(R.string.registration_step_two_find_accounts_prop_recently_joined));
			TestLog.debug(TAG, " Sales order number ");
			openSubScreen(response, getResources().getString(R.string.register_findaccounts_sales_order_flag));

			break;

			// I need more options
		case R.id.btnINeedMoreOptions:
			OmnitureTracker.trackSection(RegisterStepTwoFindAccounts.this, getResources().getString(R.string.registration_area), getResources().getString(R.string.registration_step_two_find_accounts_prop_need_more_options));
			// Only the session is passed on here. Like the sub screen, it is started with request
			// code 1.
			intent = new Intent(this, RegisterStepNeedMoreOptions.class);
			intent.putExtra("RegistrationSession", session);
			startActivityForResult(intent, 1);
			break;
			
		default:
			break;
		}
	}

	/**
	 * The response parameter shadows the field, and both callers pass the field itself. The extras
	 * reuse the keys this activity reads in onCreateActivity, plus the whatsnext key.
	 */
	private void openSubScreen(final RegistrationResponse response, final String whatsNext){
		Intent intent;

		// Open Find Account Screen 2 for Sales order number OR Open Find Account Screen 2 for Bank account number
		intent = new Intent(this, RegisterStepTwoFindAccountsSub.class);
		intent.putExtra("RegistrationSession", session);
		intent.putExtra("registerStepTwo.withoutCustomerNumber.postcode", postcode);
		intent.putExtra("registerStepTwo.withoutCustomerNumber.whatsnext", whatsNext);
		intent.putExtra("registerStepTwo.withoutCustomerNumber.response", response);
		startActivityForResult(intent, 1);
	}

	@Override
	protected final void onStartActivity() {
		super.onStartActivity();
	}

	@Override
	protected final void onStopActivity() {
		super.onStopActivity();
	}

	/**
	 * Being an inner class, the task reads the activity's email, ucrn, accountService and TAG
	 * directly. Its constructor captures only the name fields and the postcode.
	 */
	private final class FindAccountsTask extends ProgressDialogTask
	{
		private String title;
		private String firstName;
		private String surname;
		private String postcode;
		private RegistrationResponse initialResponse;

		private Exception exception;
		private RegistrationResponse result;
		private Context context;

		public FindAccountsTask(final Context context, final String message, final String title, final String firstName, final String surname, final String postcode, final RegistrationResponse initialResponse)
		{
			super(context, message);

			this.context = context;
			this.title = title;
			this.firstName = firstName;
			this.surname = surname;
			this.postcode = postcode;
			this.initialResponse = initialResponse;
		}

		@Override
		protected Object doInBackground(final Object[] params) {
			// findAccounts always returns null; its real outputs are the result and exception
			// fields, which finishProgress reads.
			return findAccounts();
		}

		@Override
		protected void onPostExecute(final Object unused) {
			// The argument is always null, so the cast to Void cannot fail.
			finishProgress((Void) unused);
		}

		/**
		 * Any Exception from the service is stored in exception instead of propagating, so a
		 * failed call leaves result null. The last argument is a fixed string.
		 */
		private Void findAccounts() {
			try {
				TestLog.debug(TAG, " Email me temporary code ");
				result = accountService.completeRegistration(title, firstName, surname, email, postcode, ucrn, "account_registration_two");
			}
			catch (final Exception ex) {
				exception = ex;
			}

			return null;
		}

		@Override
		protected final void finishProgress(final Void unused) {
			// The base class runs first. A stored exception or a null result both count as a
			// general failure, and no status is examined in that case.
			super.finishProgress(unused);

			if (exception != null || result == null) {
				OmnitureTracker.trackDetailed(RegisterStepTwoFindAccounts.this, getString(R.string.registration_step_two_error), getString(R.string.registration_area), getString(R.string.registration_general_failure));
				// general failure
				PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepTwoFindAccounts.this, getString(R.string.registration_general_failure), null, null, true);
            }
			else {
				switch (result.getStatus()) {
					case STEP_TWO_SUCCESS_EMAILED_TEMPORARY_CODE:
						// RESULT_RETURN_HOME is set before the popup, so it is already the result
						// whenever this activity later finishes.
						setResult(RESULT_RETURN_HOME);
						PopupDialogs.showPopupWithIntent(getResources().getString(R.string.register_button_email_me_temporary_code_success_popup_header), 
								RegisterStepTwoFindAccounts.this, getResources().getString(R.string.register_button_email_me_temporary_code_success_popup_message),
								null, RegisterStepTwoFindAccounts.this, true);

						break;

					case UCRN_ALREADY_REGISTERED_OAM:
						OmnitureTracker.trackPage(RegisterStepTwoFindAccounts.this, getString(R.string.registration_already_registered_ucrn), getString(R.string.registration_area));

						// The reference returned with this status is saved as the username
						// property before LoginActivity starts with loginType 2. This screen then
						// sets RESULT_RETURN_HOME and finishes.
						PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, result.getReference());

						final Intent intent = new Intent(RegisterStepTwoFindAccounts.this, LoginActivity.class);
						intent.putExtra("loginType", 2);
						startActivityForResult(intent, 1);
						setResult(RESULT_RETURN_HOME);
						RegisterStepTwoFindAccounts.this.finish();

						break;

					case UCRN_ALREADY_REGISTERED_FROZEN:
					case UCRN_ALREADY_REGISTERED_SAINS:
					case EMPTY_FIELDS:
					case INVALID_FIELDS:
					case NO_MATCH_IN_SIEBEL:
					case NO_VALID_ACCOUNTS:
						// For these statuses the popup text is result.getUcrn(). They use
						// showPopup, while unlisted statuses use showPopupWithIntent with the same
						// text.
						OmnitureTracker.trackDetailed(RegisterStepTwoFindAccounts.this, getString(R.string.registration_step_two_error), getString(R.string.registration_area), result.getUcrn());
						PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), RegisterStepTwoFindAccounts.this, result.getUcrn());

						break;

					default:
						OmnitureTracker.trackDetailed(RegisterStepTwoFindAccounts.this, getString(R.string.registration_step_two_error), getString(R.string.registration_area), result.getUcrn());
						PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepTwoFindAccounts.this, result.getUcrn(), null, null, true);

						break;
				}
			}
		}

	}
}
