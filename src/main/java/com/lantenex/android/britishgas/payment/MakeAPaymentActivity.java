/*
 * Starts a card payment: the user enters an amount and picks a card type, then Next hands a
 * CardDetailsSession to CardDetailsActivity. onCreateActivity reads the intent extras, sets up the
 * amount field's filter and focus validation, and makes sure a session exists, seeding a new one
 * with the previous balance. onResumeActivity rebuilds the account header, reloads the session and
 * fills in the amount and card type. onClick validates the amount, copies both choices into the
 * session and starts the next screen for a result. A result code of 1 from a missing or expired
 * session, or from the child screen, finishes this screen with the same code, so the whole flow
 * closes together.
 */
package com.lantenex.android.britishgas.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.model.FlaggedValue;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.SpinnerAdapter;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.DecimalInputFilter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MakeAPaymentActivity extends BritishGasBaseActivity {
	/**
	 * Taken from the intent; -1 when the extra is absent.
	 */
	private double prepopulateBalance;
	/**
	 * Stays -1 until Next has parsed an amount. In one-and-done mode, onResumeActivity then shows
	 * this value instead of the balance.
	 */
	private double enteredAmount;
	/**
	 * Also read directly from the intent again in buildSession.
	 */
	private boolean hideFurtherPayment;
	private boolean energySmart;

	/**
	 * Entries whose flag is false are still listed but are rejected with a popup when picked.
	 */
	private List<FlaggedValue> cardTypes;
	/**
	 * Lower and upper bounds used by validateAmount, both loaded from ContentHelper.
	 */
	private double minAmount;
	private double maxAmount;

	private EditText amountField;
	private Spinner cardTypeSpinner;
	private Button nextButton;
	private View contentView;

	@Override
	public final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// finish() only schedules the close, so return straight after it.
		if (this.accountId == 0) {
			// An accountId of 0 means the account was not supplied.
			TestLog.warning("MakeAPaymentActivity", "Missing Account Number Parameter");
			this.finish();
			return;
		}

		// Check to see if we are doing 'one and done'
		this.hideFurtherPayment = this.getIntent().getBooleanExtra("hide.make.further.payment", false);
		// -1 marks "no balance given"; onResumeActivity later shows it as 0.
		this.prepopulateBalance = this.getIntent().getDoubleExtra("prepopulate.balance", -1D);
		this.energySmart = this.getIntent().getBooleanExtra("is_energy_smart", false);
		this.enteredAmount = -1D;

		this.setContentView(R.layout.payment_start);

		// Must be loaded here because populateCardTypes, called from onResumeActivity, iterates
		// this list.
		this.cardTypes = ContentHelper.getEntryList(this, ContentHelper.Key.CardTypes);
		this.minAmount = ContentHelper.getDoubleValue(this, ContentHelper.Key.MinimumPaymentAmount);
		this.maxAmount = ContentHelper.getDoubleValue(this, ContentHelper.Key.MaximumPaymentAmount);

		this.nextButton = (Button) this.findViewById(R.id.next);
		this.cardTypeSpinner = (Spinner) this.findViewById(R.id.cardType);
		this.amountField = (EditText) this.findViewById(R.id.amount);

		// Make sure the length of the edit box is the same as the max payment amount
		String tmpMaxPaymentSt = Integer.toString((int) maxAmount);
		int maxLength = tmpMaxPaymentSt.length();

		InputFilter[] amountFieldFilterArray = new InputFilter[1];
		amountFieldFilterArray[0] = new DecimalInputFilter(maxLength);
		this.amountField.setFilters(amountFieldFilterArray);

		this.amountField.setHintTextColor(null);

		this.amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint turns light grey only while the field has focus. Before Marshmallow the
				// one-argument getColor is used, because the themed overload needs API 23.
				if (hasFocus) {
					if (CommonUtils.isPreMarshmallow()) {
						MakeAPaymentActivity.this.amountField.setHintTextColor(amountField.getContext()
								.getResources().getColor(R.color.LightGray));
					} else {
						MakeAPaymentActivity.this.amountField.setHintTextColor(amountField.getContext()
								.getResources().getColor(R.color.LightGray, null));
					}
				}
				else {
					MakeAPaymentActivity.this.amountField.setHintTextColor(null);

					// On losing focus the spinner is disabled while the amount is validated. If
					// validation fails, the error popup's click listener re-enables it, so no card
					// type can be picked while the error is open.
					final View.OnClickListener onClick = new View.OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							MakeAPaymentActivity.this.cardTypeSpinner.setEnabled(true);
						}
					};

					// disable the spinner
					MakeAPaymentActivity.this.cardTypeSpinner.setEnabled(false);
					if (MakeAPaymentActivity.this.validateAmount(onClick)) {
						// enable the spinner
						MakeAPaymentActivity.this.cardTypeSpinner.setEnabled(true);
					}
				}				
			}
		});

		this.amountField.setOnKeyListener(new SoftKeyboardHider(this.amountField)); 
		// Re-check the next button whenever the layout changes
		this.getStandardView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				MakeAPaymentActivity.this.updateSubmitState();
			}
		});

		try {
			// Only checks that a session exists; the returned session is not used here.
			MakeAPaymentHelper.loadCardDetailsFromSession(this, false);
		} catch (final CardDetailsNotInSessionException e) {
			// No stored session yet, so a fresh one with a 30-minute deadline is created.
			final CardDetailsSession session = new CardDetailsSession();

			final int userID = this.accountId;
			double billAmount = 0;
			// if one and done then use pre-populated value
			if (this.hideFurtherPayment && !this.energySmart) {
				TestLog.debug("MakeAPaymentActivity", " Get preivous balance : in one and done : "
						+ this.prepopulateBalance);
				billAmount = this.prepopulateBalance;
			} else {
				final Cursor c = AccountHelper.getAccountCursorById(this, userID);
				// column 12 holds the previous balance
				billAmount = c.getDouble(12);
				c.close();
			}
			TestLog.debug("MakeAPaymentActivity", " *********** PREVIOUS BILL AMOUNT in on create ************* "
					+ billAmount);

			// Stored as text, for example 123.45 becomes "123.45".
			session.setPreviousBalance(String.valueOf(billAmount));

			// Saved so that the loads in onResumeActivity and buildSession find this session.
			MakeAPaymentHelper.saveCardDetailsToActivity(this, session);
		} catch (final CardDetailsExpiredException e) {
			// Result code 1 tells the caller that the session ran out.
			this.setResult(1);
			this.finish();
		}

		// Focus target used when the spinner is touched, pulling focus off the amount field.
		this.contentView = this.findViewById(R.id.view);
	}

	@Override
	public final void onResumeActivity() {
		super.onResumeActivity();

		// Create the top section
		final LinearLayout container = (LinearLayout) this.findViewById(R.id.list);
		// onResumeActivity runs on every return to this screen, so the header is cleared first to
		// avoid stacking duplicates.
		container.removeAllViews();
		final Cursors.AccountType accountType = AccountHelper.getAccountType(this, this.accountId);
		CellViews.addAccountInfo(this, this.accountId, container, accountType, false);

		this.updateSubmitState();

		// Use current card details to retrieve the balance required
		CardDetailsSession session = null;
		try {
			// A missing or expired session ends this screen with result 1.
			session = MakeAPaymentHelper.loadCardDetailsFromSession(this, false);
			TestLog.debug("MakeAPaymentActivity", " on resume previous balance from card details : "
					+ session.getPreviousBalance());
		} catch (final CardDetailsNotInSessionException e) {
			// No session yet - send result code 1
			this.setResult(1);
			this.finish();
			return;
		} catch (final CardDetailsExpiredException e) {
			this.setResult(1);
			this.finish();
			return;
		}

		final LinearLayout container1 = (LinearLayout) this.findViewById(R.id.list);
		// Goes into the same list container, below the account info added above.
		container1.addView(MakeAPaymentHelper.createAccountBalanceView(this, this.accountId, this.hideFurtherPayment,
				this.prepopulateBalance));

		final int userID = this.accountId;
		final EditText amountField = (EditText) this.findViewById(R.id.amount);
		double billAmount = this.prepopulateBalance;
		if (this.hideFurtherPayment) {
			// A negative balance, including the -1 given when the extra is absent, is shown as 0.
			if (this.prepopulateBalance < 0.0D) {
				billAmount = 0.0D;
			}
			TestLog.debug("MakeAPaymentActivity", "One and done prepopulating payment amount: " + billAmount);

			// "#.##" drops trailing zeros: 12.50 shows as "12.5" and 12.0 as "12".
			final DecimalFormat df = new DecimalFormat("#.##");
			// Once Next has been pressed, the user's own amount takes precedence over the balance.
			if (this.enteredAmount < 0.0D) {
				amountField.setText(df.format(billAmount));
			} else {
				amountField.setText(df.format(this.enteredAmount));
			}

		} else {
			final Cursor c = AccountHelper.getAccountCursorById(this, userID);
			// column 13 holds the bill amount
			billAmount = c.getDouble(13);
			c.close();
			if (AccountHelper.getServiceStatus(this, Service.Name.AccountSummary) == Service.Status.FAIL) {
				// Don't show a bill amount if the account summary failed.
				billAmount = 0;
			}

			String billAmountString = null;
			// A zero amount, including one from a failed summary, leaves the field unfilled.
			if (billAmount != 0D) {
				billAmountString = Formats.formatCurrencyMode(this, billAmount, false);
			}

			// Populate the the amount
			if (session.getAmount() != null) {
				amountField.setText(session.getAmount());
			} else if (billAmountString != null) {
				amountField.setText(billAmountString);
			}

		}

		this.populateCardTypes(session);
		OmnitureTracker.trackPage(this, this.getString(R.string.make_a_payment_card_type), this.getString(R.string.make_a_payment));
	}

	/**
	 * Populate the card type dropdown.
	 * 
	 * @param session
	 */
	private void populateCardTypes(final CardDetailsSession session) {
		final Spinner spinner = this.cardTypeSpinner;
		final List<String> cardTypeLabels = new ArrayList<String>();
		// Placeholder at index 0; updateSubmitState treats position 0 as "no card type chosen".
		cardTypeLabels.add("select");
		for (final FlaggedValue cardType : this.cardTypes) {
			cardTypeLabels.add(cardType.getValue());
		}

		final ArrayAdapter<String> adapter = new SpinnerAdapter<String>(this, cardTypeLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
					final long id) {
				OmnitureTracker.trackEvent(MakeAPaymentActivity.this, MakeAPaymentActivity.this.getString(R.string.make_a_payment), cardTypeLabels.get(position), null);
				for (final FlaggedValue cardType : MakeAPaymentActivity.this.cardTypes) {
					// Matches by label; an unsupported type (flag false) shows a popup and the
					// spinner returns to the placeholder.
					if (cardTypeLabels.get(position).equals(cardType.getValue()) && !cardType.isFlag()) {
						final String title = MakeAPaymentActivity.this.getString(R.string.popup_error_title_generic);
						final String body = String.format(
								MakeAPaymentActivity.this.getString(R.string.payment_card_type_not_supported),
								cardType.getValue());
						PopupDialogs.showPopup(title, MakeAPaymentActivity.this, body);
						spinner.setSelection(0);
					}
				}
				MakeAPaymentActivity.this.updateSubmitState();
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}
		});

		// Move focus away and hide the keyboard when the spinner is touched.
		spinner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Moving focus off the amount field fires its focus listener, so the amount is
				// validated before a card type can be picked.
				MakeAPaymentActivity.this.contentView.requestFocus();
				InputMethodManager mgr = (InputMethodManager)MakeAPaymentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(MakeAPaymentActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Returning false lets the spinner still handle the touch and open its list.
				return false;
			}
		});

		// Preselect the spinner if possible
		if (session.getCardType() != null) {
			for (int i = 0; i < cardTypeLabels.size(); i++) {
				// Matches on the label text saved by buildSession. Returning here skips the
				// fallback to the placeholder.
				if (cardTypeLabels.get(i).equals(session.getCardType())) {
					spinner.setSelection(i, false);
					return;
				}
			}
		}
		// otherwise set first item
		spinner.setSelection(0, false);
	}

	/**
	 * Update the status of the next button.
	 */
	public final void updateSubmitState() {
		// Next only needs non-empty text and a real card type; range checks happen in
		// validateAmount when Next is clicked.
		final boolean cardTypeSelected = this.cardTypeSpinner.getSelectedItemPosition() != 0;
		final boolean amountSet = this.amountField.getText().length() != 0;
		this.nextButton.setEnabled(amountSet && cardTypeSelected);
	}


	/**
	 * 
	 * Validation on payment amount edit box. Titles set to "Payment amount". Min/Max payment amounts come from
	 * ContentHelper.
	 * 
	 * @param onClick listener for the error dialog
	 * @return boolean value
	 */
	public final boolean validateAmount(final View.OnClickListener onClick) {
		final String title = this.getString(R.string.popup_error_title_generic);
		// first validate the amount field
		final String paymentTitle = this.getString(R.string.payment_amount);
		// Format is checked before bounds, so bad text never reaches the numeric comparison.
		if (!Formats.isValidAmount(this.amountField.getText().toString())) {
			PopupDialogs.showPopupWithClick(this, title,
					String.format(this.getString(R.string.payment_validation_failed_one), paymentTitle), onClick);
			return false;
		}

		// Check to see if the amount is within bounds
		if (Formats.parseDoubleOrZero(this.amountField.getText().toString()) < this.minAmount) {
			PopupDialogs.showPopupWithClick(this, title, this.getString(R.string.payment_validation_min_amount), onClick);
			return false;
		} else if (Formats.parseDoubleOrZero(this.amountField.getText().toString()) > this.maxAmount) {
			PopupDialogs.showPopupWithClick(this, title, this.getString(R.string.payment_validation_max_amount), onClick);
			return false;
		}
		return true;
	}

	public void onClick(final View v) {
		// Cancel just closes the screen; any other view is treated as Next.
		if (v.getId() == R.id.cancel) {
			this.finish();
		} else {
			// validate the amount
			final boolean validForm = this.validateAmount(null);

			if (!validForm) {
				return;
			}

			final double paymentAmount = Formats.parseDoubleOrZero(this.amountField.getText().toString());
			// Appropriately format the payment amount for display
			this.amountField.setText(String.format(Locale.UK, this.getString(R.string.currency_format_edit),
					paymentAmount));
			// Remembered so a one-and-done return to this screen shows this amount.
			this.enteredAmount = paymentAmount;

			// Build a session with the fields we've got so far
			final CardDetailsSession session = this.buildSession();
			if (session == null) {
				return;
			}

			// Put the session info into an intent and start a new activity
			// for card details
			final Intent intent = new Intent(this, CardDetailsActivity.class);
			// Copying the extras passes the account and one-and-done flags on to
			// CardDetailsActivity.
			intent.putExtras(this.getIntent());
			MakeAPaymentHelper.saveCardDetailsToIntent(intent, session);
			this.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Construct the card details session.
	 * 
	 * @return the session, or null if none could be loaded
	 */
	private CardDetailsSession buildSession() {
		CardDetailsSession session = null;
		try {
			session = MakeAPaymentHelper.loadCardDetailsFromSession(this, false);
		} catch (final CardDetailsNotInSessionException e) {
			this.setResult(1);
			this.finish();
			return null;
		} catch (final CardDetailsExpiredException e) {
			this.setResult(1);
			this.finish();
			return null;
		}
		session.setAmount(this.amountField.getText().toString());
		// The card type is stored as its label, which populateCardTypes matches on later to
		// restore the selection.
		session.setCardType((String) this.cardTypeSpinner.getItemAtPosition(this.cardTypeSpinner
				.getSelectedItemPosition()));

		// set stored card details switch to true if one and done
		if (this.getIntent().getBooleanExtra("hide.make.further.payment", false)) {
			TestLog.debug("MakeAPaymentActivity", "One and Done, setting hidden 'store card details' flag to True");
			session.setCardDetailsStored(true);
		}

		// Saved on the activity as well so the next onResumeActivity reloads these choices.
		MakeAPaymentHelper.saveCardDetailsToActivity(this, session);
		return session;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A result of 1 from the child screen is passed up and closes this screen too.
		if (resultCode == 1) {
			this.setResult(1);
			this.finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
