/*
 * Collects either four single-digit bank account entries or a sales-order number and sends them to
 * the bound account service; the whatsnext flag from the launching Intent chooses which.
 * onCreateActivity turns the flag into RegistrationOptions, which decide which input, labels and
 * reference image show. linkDigitFields chains the digit boxes so focus moves on as each one
 * fills. nextClicked validates the input and starts FindAccountsSubTask, which calls
 * registerWithTemporaryCode with true for bank and false for sales. On STEP_TWO_SUCCESS the
 * temporary code becomes the session's account token and RegisterStepThreeActivity opens; other
 * statuses show popups or move the user to login.
 */
package com.lantenex.android.britishgas.register;

import android.content.Context;
import android.content.Intent;
import android.graphics.MaskFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.dd.DirectDebitHelper;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc.RegistrationResponse;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.Validators;

public class RegisterStepTwoFindAccountsSub extends RegistrationBaseActivity{

	private static final String TAG = "RegisterStepTwoFindAccountsSub";
	
	/**
	 * Read once in onCreateActivity and checked again in trackScreen, nextClicked and the task. A
	 * null value makes onCreateActivity throw at equalsIgnoreCase.
	 */
	private String whatsNext;
	private String postcode;

	private EditText salesOrderEditText;
	private LinearLayout bankAccountLayout;
	private EditText accountDigits1;
	private EditText accountDigits2;
	private EditText accountDigits3;
	private EditText accountDigits4;

	private TextView emailLabel;
	private TextView bankAccountLabel;
	private TextView findAccountsLabel;
	private TextView customerNumberLabel;
	private ImageView customerNumberImage;

	private FindAccountsSubTask findAccountsTask;

	private RegistrationSession session;
	private RegistrationResponse response;

	@Override
	public final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		session = getIntent().getParcelableExtra("RegistrationSession");
		response = getIntent().getParcelableExtra("registerStepTwo.withoutCustomerNumber.response");
		whatsNext = getIntent().getStringExtra("registerStepTwo.withoutCustomerNumber.whatsnext");
		postcode = getIntent().getStringExtra("registerStepTwo.withoutCustomerNumber.postcode");

		// For "bank" every flag is true. For "sales" only enabled is true, and title gets the
		// sales-order hint. Any other flag leaves RegistrationOptions at its own defaults.
		final RegistrationOptions options = new RegistrationOptions();

		if (whatsNext.equalsIgnoreCase("bank")) {

			options.enabled = true;
			options.required = true;
			options.visible = true;

			options.subtitle = getString(R.string.register_steptwo_findaccounts_sub_label1_bank);
		}
		else if (whatsNext.equalsIgnoreCase("sales")) {
			options.title = getString(R.string.register_findaccounts_salesorder_hint);
			options.enabled = true;

			options.subtitle = getString(R.string.register_steptwo_findaccounts_sub_label1_sales);
			options.required = false;
			options.visible = false;
		}

		// The options are worked out before the layout is inflated and applied only after every
		// view below has been looked up.
		setContentView(R.layout.register_step_two_find_accounts_2);

		emailLabel = (TextView) findViewById(R.id.email_label);
		emailLabel.setText(session.getUsername());

		findAccountsLabel = (TextView) findViewById(R.id.findAccountsLable1);

		bankAccountLabel = (TextView) findViewById(R.id.labelForBankAccountScreen);
		final MaskFilter filter = DirectDebitHelper.createEmbossFilter();
		DirectDebitHelper.useSoftwareLayer(bankAccountLabel);
		// The emboss filter is set on the label's Paint, so it changes how the label's text is
		// drawn.
		bankAccountLabel.getPaint().setMaskFilter(filter);

		salesOrderEditText = (EditText) findViewById(R.id.enterDetailsEditText);

		bankAccountLayout = (LinearLayout) findViewById(R.id.bankAccountEditTextLayout);
		accountDigits1 = (EditText) findViewById(R.id.bankAccountEditText1);
		accountDigits2 = (EditText) findViewById(R.id.bankAccountEditText2);
		accountDigits3 = (EditText) findViewById(R.id.bankAccountEditText3);
		accountDigits4 = (EditText) findViewById(R.id.bankAccountEditText4);
		customerNumberLabel = (TextView) findViewById(R.id.layout2Text);
		customerNumberImage = (ImageView) findViewById(R.id.layout2Image);


		// visible picks the input: the four digit boxes for bank, otherwise the single sales-order
		// box. Focus starts in whichever input is shown. Only boxes 1 to 3 get a watcher, each one
		// handing focus to the next.
		if (options.visible) {
			salesOrderEditText.setVisibility(View.GONE);
			bankAccountLayout.setVisibility(View.VISIBLE);
			accountDigits1.requestFocus();
			linkDigitFields(accountDigits1, accountDigits2);
			linkDigitFields(accountDigits2, accountDigits3);
			linkDigitFields(accountDigits3, accountDigits4);
		}
		else {
			bankAccountLayout.setVisibility(View.GONE);
			salesOrderEditText.setVisibility(View.VISIBLE);
			salesOrderEditText.setHint(options.title);
			salesOrderEditText.requestFocus();

		}

		if (options.enabled) {
			findAccountsLabel.setVisibility(View.VISIBLE);
			findAccountsLabel.setText(options.subtitle);
		}
		else {
			findAccountsLabel.setVisibility(View.GONE);
		}

		// required swaps the help shown: the embossed bank label with the bank image, or the
		// customer-number text with its image. INVISIBLE keeps the bank label's space in the
		// layout, unlike GONE.
		if (options.required) {
			bankAccountLabel.setVisibility(View.VISIBLE);
			customerNumberLabel.setVisibility(View.GONE);
			customerNumberImage.setBackgroundResource(R.drawable.register_bank_ref);
		}
		else {
			bankAccountLabel.setVisibility(View.INVISIBLE);
			customerNumberLabel.setVisibility(View.VISIBLE);
			customerNumberImage.setBackgroundResource(R.drawable.register_customer_number_ref_halfborder);
		}

		// Only the last digit box and the sales box get SoftKeyboardHider key listeners.
		accountDigits4.setOnKeyListener(new SoftKeyboardHider(accountDigits4));
		salesOrderEditText.setOnKeyListener(new SoftKeyboardHider(salesOrderEditText));
	}

	@Override
	public final void trackScreen() {
		super.trackScreen();
		// equals is case-sensitive here, unlike the equalsIgnoreCase in onCreateActivity. A flag
		// that differs only in case tracks no page.
		if (whatsNext.equals("bank")) {
			OmnitureTracker.trackPage(this, getString(R.string.registration_step_two_pay_by_direct_debit), getString(R.string.registration_area));
		}
		else if (whatsNext.equals("sales")) {
			OmnitureTracker.trackPage(this, getString(R.string.registration_step_two_recently_joined_british_gas), getString(R.string.registration_area));
		}
	}

	// Keeps one digit per field and moves focus to the next field once a digit is entered
	private void linkDigitFields(final EditText focusFrom, final EditText focusTo) {
		// Box 4 gets no watcher, since it is only ever passed as focusTo.
		focusFrom.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(final Editable text) {
				// When a second character arrives, the first is dropped and the rest kept. For
				// example, "3" followed by typing "7" gives "37", which becomes "7" with the
				// cursor after it. setText re-enters this method, so a pasted "123" becomes "23"
				// and then "3", stopping once the length is at most 1.
				if (text != null && text.length() > 1) {
					focusFrom.setText(text.subSequence(1, text.length()));
					focusFrom.setSelection(1);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// This runs on every change, including those made by setText above. Focus moves on
				// whenever this box ends up with exactly one character; deleting back to empty
				// leaves focus here.
				if (focusFrom.getText().toString().length() == 1) {
					focusTo.requestFocus();
				}
			}
		});
	}

	/**
	 * Only btnNextCreatePassword is handled. A case-sensitive check of the flag picks which input
	 * to validate, and a flag matching neither "bank" nor "sales" does nothing.
	 */
	public void nextClicked(final View v) {

		switch (v.getId())
		{
		// For Step Two Normal or Response Cached - Supply your bank account number OR For Step Two Normal or Response Cached
		// - Recently joined - Supply your sales order number
		case R.id.btnNextCreatePassword:

			// For Step Two Normal or Response Cached - Supply your bank account number :- Open Find Account Screen 2 for Bank
			// account number
			if (whatsNext.equals("bank")) {
				TestLog.debug(TAG, " For Step Two Normal or Response Cached - Supply your bank account number - Open Find Account Screen 2 for Bank account number ");

				boolean valid = true;

				// The boxes are joined in order, and only the total length is checked against 4.
				// For example, "1", "", "4", "5" join to "145": length 3 gives the invalid-number
				// message, while all boxes empty gives the zero-digits message.
				final StringBuilder builder = new StringBuilder();
				builder.append(accountDigits1.getText().toString());
				builder.append(accountDigits2.getText().toString());
				builder.append(accountDigits3.getText().toString());
				builder.append(accountDigits4.getText().toString());
				final String message;

				if (builder.toString().length() < 4) {

					if (builder.toString().length() == 0) {
						message = getResources().getString(R.string.register_findaccounts_bankaccount_invalid_zerodigits);
					}
					else {
						message = getResources().getString(R.string.register_findaccounts_bankaccount_invalid_number);
					}

					OmnitureTracker.trackDetailed(RegisterStepTwoFindAccountsSub.this, getString(R.string.registration_step_two_error), getString(R.string.registration_area), message);
					PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), RegisterStepTwoFindAccountsSub.this, message);

					// All four boxes are bordered red, whichever one is short.
					accountDigits1.setBackgroundResource(R.drawable.edit_text_red_border);
					accountDigits2.setBackgroundResource(R.drawable.edit_text_red_border);
					accountDigits3.setBackgroundResource(R.drawable.edit_text_red_border);
					accountDigits4.setBackgroundResource(R.drawable.edit_text_red_border);
					valid = false;
				}

				// A failed check stops the lookup. With the service unbound, a passing check also
				// starts nothing.
				if (valid && serviceBound && accountService!=null) {
					findAccountsTask = new FindAccountsSubTask(this, "Finding account(s)", session.getTitle(), session.getFirstName(), session.getSurname(), postcode,
					        builder.toString(), response);
					findAccountsTask.execute(new Void[0]);
				}
			}

			else if (whatsNext.equals("sales")) {

				boolean valid = true;

				salesOrderEditText.getText();

				// validateLength receives the message, the box, the bounds 1 and 20, and this
				// activity. If it returns false, the box is bordered red and no task starts.
				if (!Validators.validateLength(getResources().getString(R.string.register_steptwo_sales_order_number_validation_message), salesOrderEditText, 1, 20, RegisterStepTwoFindAccountsSub.this)) {
					salesOrderEditText.setBackgroundResource(R.drawable.edit_text_red_border);
					valid = false;
				}

				// The text read after validation becomes the task's account-or-order number.
				final CharSequence salesText = salesOrderEditText.getText();

				if (valid && serviceBound && accountService!=null) {
					findAccountsTask = new FindAccountsSubTask(this, "Finding account(s)", session.getTitle(), session.getFirstName(), session.getSurname(), postcode,
					        salesText.toString(), response);
					findAccountsTask.execute(new Void[0]);
				}
			}

			break;

			default:
				break;
		}
	}

	/**
	 * Being an inner class, the task reads whatsNext, accountService and session from the
	 * activity. Its constructor captures the names, the postcode and the entered number.
	 */
	private final class FindAccountsSubTask extends ProgressDialogTask
	{
		private String title, firstName, surname, postcode, accountOrOrderNumber;
		private RegistrationResponse initialResponse;

		private Exception exception;
		private RegistrationResponse result;

		public FindAccountsSubTask(final Context context, final String message, final String title, final String firstName, final String surname, final String postcode,
		        final String accountOrOrderNumber, final RegistrationResponse initialResponse)
		{
			super(context, message);

			this.title = title;
			this.firstName = firstName;
			this.surname = surname;
			this.postcode = postcode;
			this.accountOrOrderNumber = accountOrOrderNumber;
			this.initialResponse = initialResponse;
		}

		@Override
		protected Object doInBackground(final Object[] params) {
			return findAccounts();
		}

		@Override
		protected void onPostExecute(final Object unused) {
			// findAccounts always returns null, so the cast to Void cannot fail.
			finishProgress((Void) unused);
		}

		/**
		 * The boolean argument is true for bank and false for sales. If whatsNext matches neither,
		 * no call is made, result stays null, and finishProgress shows the general failure. Any
		 * Exception is stored rather than propagated.
		 */
		private Void findAccounts() {
			try {
				if (whatsNext.equals("bank")) {
					TestLog.debug(TAG, " ******** Step two normal do in background BANK ******** ");
					result = accountService.registerWithTemporaryCode(title, firstName, surname, postcode, accountOrOrderNumber, true, "account_registration_two");
				}
				else if (whatsNext.equals("sales")) {
					TestLog.debug(TAG, " Open Find Account Screen 2 for Sales order number ");
					result = accountService.registerWithTemporaryCode(title, firstName, surname, postcode, accountOrOrderNumber, false, "account_registration_two");
				}
			}
			catch (final Exception ex) {
				exception = ex;
			}

			return null;
		}

		@Override
		protected final void finishProgress(final Void unused) {
			super.finishProgress(unused);

			// The base class runs first. A stored exception or a null result both lead to the
			// general-failure popup, without any status being read.
			if (exception != null || result == null) {
				OmnitureTracker.trackDetailed(RegisterStepTwoFindAccountsSub.this, getString(R.string.registration_step_two_error), getString(R.string.registration_area), getString(R.string.registration_general_failure));
				// general failure
				PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepTwoFindAccountsSub.this, getString(R.string.registration_general_failure), null, null, true);
            }
			else {
				switch (result.getStatus()) {
					case STEP_TWO_SUCCESS:

						// This activity is not finished here, so it stays beneath step three and
						// receives its result under request code 1.
						final Intent intent = new Intent(RegisterStepTwoFindAccountsSub.this, RegisterStepThreeActivity.class);
						// title, firstName and surname were read from this session when the task was
						// created, so apart from any change made since, only the temporary code is
						// new to it.
						session.setTitle(title);
						session.setFirstName(firstName);
						session.setSurname(surname);
						session.setAccountToken(result.getTemporaryCode());

						intent.putExtra("RegistrationSession", session);
						startActivityForResult(intent, 1);
						break;

					case UCRN_ALREADY_REGISTERED_OAM:
						OmnitureTracker.trackPage(RegisterStepTwoFindAccountsSub.this, getString(R.string.registration_already_registered_ucrn), getString(R.string.registration_area));

						// The reference returned with this status is saved as the username
						// property before LoginActivity starts with loginType 2. The screen then
						// sets RESULT_RETURN_HOME and finishes.
						PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, result.getReference());

						// Named sub_intent because all switch cases share one block scope, where
						// the STEP_TWO_SUCCESS case has already declared intent.
						final Intent sub_intent = new Intent(RegisterStepTwoFindAccountsSub.this, LoginActivity.class);
						sub_intent.putExtra("loginType", 2);
						startActivityForResult(sub_intent, 1);
						setResult(RESULT_RETURN_HOME);
						RegisterStepTwoFindAccountsSub.this.finish();

						break;

					case UCRN_ALREADY_REGISTERED_FROZEN:
					case UCRN_ALREADY_REGISTERED_SAINS:
					case EMPTY_FIELDS:
					case INVALID_FIELDS:
					case NO_MATCH_IN_SIEBEL:
					case NO_VALID_ACCOUNTS:
						// For these statuses the popup text is result.getUcrn(), shown with
						// showPopup rather than the showPopupWithIntent used for unlisted
						// statuses.
						OmnitureTracker.trackDetailed(RegisterStepTwoFindAccountsSub.this, getString(R.string.registration_step_two_error), getString(R.string.registration_area), result.getUcrn());

						PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), RegisterStepTwoFindAccountsSub.this, result.getUcrn());
						break;

					default:
						OmnitureTracker.trackDetailed(RegisterStepTwoFindAccountsSub.this, getString(R.string.registration_step_two_error), getString(R.string.registration_area), result.getUcrn());

						PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepTwoFindAccountsSub.this, result.getUcrn(), null, null, true);

						break;
				}
			}
		}

	}

}
