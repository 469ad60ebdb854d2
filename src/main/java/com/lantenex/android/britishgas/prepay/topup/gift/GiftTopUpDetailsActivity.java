/*
 * Shows a gift top-up recipient's details and lets the user choose an amount and start the top-up.
 * onCreateActivity binds the top-up service, reads the account details, cache flag and fuel type
 * from the intent, and then fills the screen in one of two ways: from those details directly, or
 * from a spinner of cached entries read through AccountHelper cursors. accountDetails, fuelType,
 * address and recipientEmail are shared state. Both display paths write them, and the top-up click
 * copies them into a TopUpRequestParamsDto, which it hands to TopUpAsyncTask together with the
 * bound service. A wheel popup edits the amount, and onDestroy releases the service binding.
 */
package com.lantenex.android.britishgas.prepay.topup.gift;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.async.TopUpAsyncTask;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupAccountDetailsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.quicktip.QuickTipActivity;
import com.lantenex.android.britishgas.quicktip.QuickTipModule;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.svc.impl.PrepayTopupSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

/**
 * Implements OnItemSelectedListener so that the cache spinner reports each selection back to this
 * activity, which then reloads the fields from the cache.
 */
public class GiftTopUpDetailsActivity extends BritishGasBaseActivity implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Static, so it is shared by every instance. onCreateActivity resets it to false whenever the
	 * tip flag is "true", which lets onResumeActivity launch the tip again.
	 */
	public static boolean quickTipShown;
	/**
	 * Set from the intent extra, or replaced with a new object by loadSelectedCard on each cached
	 * selection; the top-up click reads it.
	 */
	private GiftTopupAccountDetailsDto accountDetails;
	/**
	 * The top-up click sends recipientEmail as the request's mobile value and address as its
	 * merchant reference.
	 */
	private String fuelType, address, recipientEmail;
	private EditText amountInput;
	private TextView energyTypeText, smartCardText, addressText;
	private Button topUpButton;
	private Context context;

	LinearLayout incorrectDetailsLayout;
	private LinearLayout cardLayout, cacheLayout;
	private Spinner cacheSpinner;

	/**
	 * serviceBound keeps the result of bindService so that onDestroy unbinds only a binding that
	 * was actually made.
	 */
	private boolean cachedDetails = false, serviceBound;
	PopupWindow pickerWindow;
	private DecimalFormat amountFormat;

	@Override
	protected final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		// With no account the screen closes before binding or inflating anything, so serviceBound
		// stays false and onDestroy skips the unbind.
		if (accountId == 0) {
			TestLog.warning("GiftTopUpDetailsActivity",
					"Missing Account Parameter");
			finish();
			return;
		}
		context = this;
		TestLog.debug("GiftTopUpDetailsActivity",
				" bindService bindService bindService bindService bindService ");
		Intent serviceIntent = new Intent(context, PrepayTopupSvcImpl.class);
		serviceIntent
				.setAction("com.lantenex.android.britishgas.svc.PrepayTopup");
		serviceBound = context.bindService(serviceIntent, serviceConnection,
				BIND_AUTO_CREATE);

		// Assigned only when the extra is present; otherwise the field stays null until
		// loadSelectedCard builds one.
		if (getIntent().getExtras().getParcelable("accountDetailsDtoIntentParam") != null) {
			accountDetails = (GiftTopupAccountDetailsDto) getIntent()
					.getExtras()
					.getParcelable("accountDetailsDtoIntentParam");
		}

		// Defaults to false, which selects the path that shows the parcelable details directly.
		cachedDetails = getIntent().getExtras().getBoolean(
				"isCachedDetailsIntentParam", false);

		if (getIntent().getExtras().getString("fuelTypeIntentParam") != null) {
			fuelType = getIntent().getExtras().getString("fuelTypeIntentParam");
		}

		OmnitureTracker.trackPage(context,
				getString(R.string.gift_topup_address_confirmation_screen),
				getString(R.string.prepay_smart_app_area));
		setContentView(R.layout.ppmate_gift_topup_details_layout);
		amountInput = (EditText) findViewById(R.id.topUpEdittext);
		energyTypeText = (TextView) findViewById(R.id.txtEnergyType);
		smartCardText = (TextView) findViewById(R.id.txtSmartCardNo);
		addressText = (TextView) findViewById(R.id.txtAddress);
		topUpButton = (Button) findViewById(R.id.topupButton);
		incorrectDetailsLayout = (LinearLayout) findViewById(R.id.layoutIncorrectDetails);

		cardLayout = (LinearLayout) findViewById(R.id.scnLayout);
		cacheLayout = (LinearLayout) findViewById(R.id.scnCacheLayout);
		cacheSpinner = (Spinner) findViewById(R.id.scnCacheSpinner);

		amountFormat = new DecimalFormat(
				getString(R.string.prepay_decimal_format));

		// Cached mode hides the single-card layout and takes its values from the first spinner
		// entry; the other mode uses the intent details.
		if (cachedDetails) {
			showCachedCards();
		} else {
			cardLayout.setVisibility(LinearLayout.VISIBLE);
			cacheLayout.setVisibility(LinearLayout.GONE);

			// Locale.UK makes upper-casing independent of the device locale, e.g. "gas" becomes
			// "GAS".
			energyTypeText.setText(fuelType.toUpperCase(Locale.UK));
			// The DTO's town value is what appears in the smart-card text view.
			smartCardText.setText(accountDetails.getTown());
			// An empty first name leaves only the last name, so "Ann" with "Lee" gives "Ann Lee",
			// while "" with "Lee" gives "Lee".
			String nameStr = accountDetails.getFirstName();
			if (nameStr.length() > 0) {
				nameStr = nameStr + " " + accountDetails.getLastName();
			} else {
				nameStr = accountDetails.getLastName();
			}
			address = nameStr + "\n" + accountDetails.getAddressLine1() + "\n"
					+ accountDetails.getAddressLine2();
			addressText.setText(address);

			// Joins the raw first name, last name and both address lines with bare commas, so
			// parts A, B, C and D give "A,B,C,D"; an empty first name still leaves a leading
			// comma.
			recipientEmail = accountDetails.getFirstName() + ","
					+ accountDetails.getLastName() + ","
					+ accountDetails.getAddressLine1() + ","
					+ accountDetails.getAddressLine2();
		}

		c.a(topUpButton, topUpClickListener);
		c.a(amountInput, pickerClickListener);
		c.a(incorrectDetailsLayout, incorrectDetailsListener);
		amountInput.setLongClickable(false);
		// The amount field always carries a leading space before the formatted amount;
		// Float.parseFloat ignores surrounding whitespace, so later parsing still works.
		amountInput.setText(" "
				+ AccountHelper
						.formatAmount(getString(R.string.topup_default_dialer_amount)));

		// The null check must come first because equalsIgnoreCase is called on the fetched value;
		// "TRUE" matches as well as "true".
		if (ContentHelper.getRawValue(this,
				ContentHelper.Key.QuickTipGiftTopupDetailsScreen) != null
				&& ContentHelper
						.getRawValue(this,
								ContentHelper.Key.QuickTipGiftTopupDetailsScreen)
						.equalsIgnoreCase("true")) {
			quickTipShown = false;
		}

	}

	/**
	 * Fills the spinner with column 2 of each cached row for this account's UCRN, then loads the
	 * details of the first entry.
	 */
	private void showCachedCards() {
		cardLayout.setVisibility(LinearLayout.GONE);
		cacheLayout.setVisibility(LinearLayout.VISIBLE);

		Cursor cur = AccountHelper.getGiftCacheCursorBySender(context,
				AccountHelper.getAccountUcrn(context, accountId));

		List<String> list = new ArrayList<String>();
		if (cur.moveToFirst()) {
			do {
				// Rows are visited in order, so inserting at the cursor position appends:
				// positions 0, 1 and 2 fill list indexes 0, 1 and 2.
				list.add(cur.getPosition(), cur.getString(2));
			} while (cur.moveToNext());
		}
		// The strings are already copied into the list, so the cursor can be closed before the
		// adapter is built.
		cur.close();
		String[] cacheArray = list.toArray(new String[list.size()]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cacheArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cacheSpinner.setAdapter(adapter);
		cacheSpinner.setSelection(0);
		cacheSpinner.setOnItemSelectedListener(this);
		// Skipped when the cache is empty, because getSelectedItem would then return null and
		// loadSelectedCard calls toString on it.
		if (!list.isEmpty()) {
			loadSelectedCard();
		}
	}

	/**
	 * Looks up the selected spinner label with getGiftCacheCursor, copies the first matching row
	 * into the shared fields and a new accountDetails, and refreshes the visible text.
	 */
	private void loadSelectedCard() {
		TestLog.debug("GiftTopUpDetailsActivity",
				" Selected Scn : " + cacheSpinner.getSelectedItem().toString());
		String selectedSmartCardStr = cacheSpinner.getSelectedItem().toString();
		Cursor cur = AccountHelper.getGiftCacheCursor(context,
				selectedSmartCardStr);
		// The empty-string defaults mean that when the cursor has no row, the DTO setters receive
		// "" rather than null.
		String countyStr = "", postCodeStr = "", phoneStr = "", emailStr = "", mobileStr = "", amountStr = "";
		accountDetails = new GiftTopupAccountDetailsDto();
		if (cur.moveToFirst()) {
			fuelType = cur.getString(3);
			// Column 4 supplies both recipientEmail and the displayed address.
			recipientEmail = cur.getString(4);
			address = cur.getString(4);
			countyStr = cur.getString(7);
			postCodeStr = cur.getString(8);
			phoneStr = cur.getString(9);
			emailStr = cur.getString(10);
			mobileStr = cur.getString(6);
			amountStr = cur.getString(11);
		}
		cur.close();
		energyTypeText.setText(fuelType.toUpperCase(Locale.UK));
		addressText.setText(address);
		// The cached amount replaces whatever amount the field held before.
		amountInput.setText(" " + AccountHelper.formatAmount(amountStr));

		accountDetails.setTown(selectedSmartCardStr);
		accountDetails.setCounty(countyStr);
		accountDetails.setPostcode(postCodeStr);
		accountDetails.setPhone(phoneStr);
		accountDetails.setEmail(emailStr);
		accountDetails.setMobile(mobileStr);

	}

	@Override
	protected final void onResumeActivity() {
		// Starts the tip screen with request code 10 on every resume while the content flag reads
		// "true" and quickTipShown is false.
		super.onResumeActivity();
		if (ContentHelper.getRawValue(this,
				ContentHelper.Key.QuickTipGiftTopupDetailsScreen) != null
				&& ContentHelper
						.getRawValue(this,
								ContentHelper.Key.QuickTipGiftTopupDetailsScreen)
						.equalsIgnoreCase("true") && !quickTipShown) {

			Intent topUpIntent = new Intent(this, QuickTipActivity.class);
			topUpIntent.putExtra("quicktipKey",
					QuickTipModule.GIFT_TOP_UP_DETAILS_SCREEN);
			startActivityForResult(topUpIntent, 10);

		}

	}

	/**
	 * Holds the binder cast to TopUpSvc. The field is null until onServiceConnected runs, and
	 * becomes null again on disconnection.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			topUpService = (TopUpSvc) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			topUpService = null;
		}

	};

	private TopUpSvc topUpService;

	/**
	 * Builds the request from the shared fields and runs TopUpAsyncTask with whatever topUpService
	 * holds at click time, which is null before the connection completes.
	 */
	View.OnClickListener topUpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			OmnitureTracker
					.trackPage(
							context,
							getString(R.string.gift_topup_address_confirmation_screen_topup_click),
							getString(R.string.prepay_smart_app_area));

			TopUpRequestParamsDto topUpRequest = new TopUpRequestParamsDto();

			// Fields are copied only when accountDetails exists; otherwise the task still runs,
			// but with a request that has none of these values set.
			if (accountDetails != null) {
				topUpRequest.setAddressLine2(accountDetails.getCounty());
				topUpRequest.setAddressLine1(accountDetails.getTown());
				// parseFloat skips the leading space and the int cast truncates, so " 12.75" gives
				// a payment amount of 12.
				topUpRequest.setPaymentAmount((int) Float
						.parseFloat(amountInput.getText().toString().trim()));

				topUpRequest
						.setAccountNumber(AccountHelper.getAccountUcrn(
								view.getContext(), accountId));

				// fuelType, recipientEmail and address are sent as the customer id, mobile and
				// merchant reference respectively.
				topUpRequest.setCustomerId(fuelType);
				topUpRequest.setAutoRenew(true);
				topUpRequest.setMobile(recipientEmail);
				topUpRequest.setMerchantReference(address);
				// The DTO's postcode, phone, email and mobile values go into cardToken,
				// paymentType, description and postcode, in that order.
				topUpRequest.setCardToken(accountDetails.getPostcode());
				topUpRequest.setPaymentType(accountDetails.getPhone());
				topUpRequest.setDescription(accountDetails.getEmail());
				topUpRequest.setPostcode(accountDetails.getMobile());

				TestLog.debug("GiftTopUpDetailsActivity",
						" Recipient email : " + recipientEmail);
				TestLog.debug("GiftTopUpDetailsActivity",
						" Recipient email : " + accountDetails.getPostcode());
				TestLog.debug("GiftTopUpDetailsActivity",
						" Recipient email : " + accountDetails.getPhone());
				TestLog.debug("GiftTopUpDetailsActivity",
						" Recipient email : " + accountDetails.getEmail());
				TestLog.debug("GiftTopUpDetailsActivity",
						" Recipient email : " + accountDetails.getMobile());

			}

			new TopUpAsyncTask(
					view.getContext(),
					view.getContext().getString(R.string.get_card_details_loading),
					topUpService, topUpRequest, accountId,
					PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN.getIdentifierName())
					.execute();
		}
	};

	View.OnClickListener pickerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			showPoundPicker();
		}
	};
	/**
	 * Records the page and finishes without setting a result.
	 */
	View.OnClickListener incorrectDetailsListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// returning to old view
			OmnitureTracker
					.trackPage(
							context,
							getString(R.string.gift_topup_address_confirmation_screen_incorrect_details_click),
							getString(R.string.prepay_smart_app_area));
			GiftTopUpDetailsActivity.this.finish();
		}
	};

	/**
	 * 
	 * shows wheel picker, allowing user to select a top-up amount
	 * 
	 */
	public void showPoundPicker() {
		// Each call builds a new popup and stores it in pickerWindow, the field that both button
		// handlers dismiss.
		LayoutInflater inflater = (LayoutInflater) this
				.getLayoutInflater();
		View pickerLayout = inflater.inflate(R.layout.layout_pound_picker,
				null);
		pickerWindow = new PopupWindow(pickerLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		pickerWindow.setAnimationStyle(R.style.DialogSlideAnim);
		pickerWindow.showAtLocation(pickerLayout, Gravity.BOTTOM, 0, 0);

		final WheelView poundWheel = (WheelView) pickerLayout
				.findViewById(R.id.wheelPoundOne);

		// The wheel shows the values 5 to 99 as two digits, so an item's index equals the amount
		// minus 5.
		poundWheel.setViewAdapter(
				new kankan.wheel.widget.adapters.NumericWheelAdapter(GiftTopUpDetailsActivity.this, 5, 99,
						"%02d"));
		poundWheel.setCyclic(true);
		// the wheel's first item stands for 5
		if (Math.round(Float.parseFloat(amountInput.getText().toString())) == 0) {
			poundWheel.setCurrentItem(0);
		} else {
			poundWheel.setCurrentItem(Math.round(Float.parseFloat(amountInput.getText()
					.toString())) - 5);
		}

		Button setBtn = (Button) pickerLayout.findViewById(R.id.btnSet);
		c.a(setBtn, new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Converts the index back to pounds, so index 15 gives 20, and keeps the same
				// leading-space format as the other code that writes this field.
				amountInput.setText(" "
						+ AccountHelper.formatAmount(String
								.valueOf(poundWheel.getCurrentItem() + 5)));
				pickerWindow.dismiss();
			}
		});

		Button cancelBtn = (Button) pickerLayout.findViewById(R.id.btnCancel);
		c.a(cancelBtn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickerWindow.dismiss();

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// RESULT_RETURN_HOME propagates: this screen sets it and finishes, so the screen that
		// started it receives it as well.
		if (resultCode == RESULT_RETURN_HOME) {
			setResult(RESULT_RETURN_HOME);
			finish();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only when bindService succeeded; an early finish in onCreateActivity leaves
		// serviceBound false and context unset, so the unbind is skipped.
		if (serviceBound && serviceConnection != null) {
			if (serviceBound)
				context.unbindService(serviceConnection);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Each selection reloads the cached row, which overwrites accountDetails, fuelType,
		// recipientEmail, address and the amount field.
		cacheSpinner.requestFocus();
		loadSelectedCard();

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
