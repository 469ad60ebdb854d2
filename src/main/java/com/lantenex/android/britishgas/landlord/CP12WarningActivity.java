/*
 * Shows a popup warning that the landlord's gas-safety (CP12) expiry clashes with booking, in one
 * of three layouts chosen by the warningState extra. It needs a breakdown DTO extra and closes
 * without one; a missing account id is only logged. The view set-up is posted to the title view,
 * so it runs on the main thread after onCreateActivity returns. The booking button hands off to
 * contact details and forwards that screen's result to this screen's caller. For NO_APPOINTMENTS
 * only, the other button returns RESULT_FIRST_USER; incoming RESULT_FIRST_USER results are relayed
 * upward.
 */
package com.lantenex.android.britishgas.landlord;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.asv.ContactDetailsActivity;
import com.lantenex.android.britishgas.breakdown.ASVBreakdownDto;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.DateFormatter;

public class CP12WarningActivity extends BritishGasBaseActivity
{
	/**
	 * NO_APPOINTMENTS shows only a Cancel button. FIRST_APPT_AFTER_EXPIRY shows only a
	 * choose-available button. CHOSEN_APPT_AFTER_EXPIRY shows both buttons and a different footer.
	 */
	public static enum WarningState
    {
	    NO_APPOINTMENTS,
		FIRST_APPT_AFTER_EXPIRY,
		CHOSEN_APPT_AFTER_EXPIRY
    }

	WarningState warningState;

	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		setContentView(R.layout.landlord_cp12_warning_popup);

		// The screen continues with an invalid id; the phone-number and expiry lookups below still
		// run with it.
		if (accountId <= 0) {
			TestLog.warning("CP12WarningActivity", "Missing account id");
		}

		breakdownDto = getIntent().getParcelableExtra("breakdown_dto");
		if (breakdownDto == null) {
			TestLog.warning("CP12WarningActivity", "Missing Breakdown DTO");
			finish();
			return;
		}

		// The extra must be present and must match a constant name exactly; otherwise valueOf
		// throws.
		warningState = WarningState.valueOf(getIntent().getStringExtra("warningState"));
		TestLog.debug("CP12WarningActivity", "Warning State: " + warningState);

		// Posting defers this block until the title view's message queue runs it, after creation
		// has finished.
		findViewById(R.id.title).post(new Runnable() {
			@Override
			public final void run() {

				// Make Button Into Phonable Link
				final Button callButton = (Button) findViewById(R.id.numToCall);
				// Uses the landlord phone number if a landlord row exists, otherwise the account's
				// secondary reference.
				callButton.setText(LandlordHelper.getLandlordPhoneNumber(CP12WarningActivity.this, accountId));
				c.a(callButton, new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						// A device with telephony dials straight away. Without telephony,
						// Marshmallow and later show the permission popup, and earlier versions
						// show a plain "call not available" popup.
						if (CommonUtils.hasTelephony(CP12WarningActivity.this)) {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + callButton.getText())));
							OmnitureTracker.trackSection(view.getContext(), getString(R.string.book_an_engineer), getString(R.string.cp12_popup_call_clicked));
						}
						else if (!CommonUtils.isPreMarshmallow()) {
							PopupDialogs.showPermissionPopup(
									view.getContext().getString(R.string.permission_info_overlay_title),
									view.getContext(),
									view.getContext().getString(R.string.permission_info_overlay_message_call)
							);
						}
						else {
							PopupDialogs.showSimplePopup(
									CP12WarningActivity.this,
									getString(R.string.contact_us_message_details_title),
									getString(R.string.call_not_available),
									getString(R.string.popup_ok_button)
							);
						}
					}
				});

				// The chosen slot's date, formatted for the booking button label further down.
				final String dateText = DateFormatter.format(breakdownDto.getSlotDate());
				TestLog.debug("CP12WarningActivity", "Customising messages for warning state: " + warningState);

				final Button chooseAnotherButton = (Button) findViewById(R.id.chooseAnotherButton);
				final Button bookingButton = (Button) findViewById(R.id.bookingButton);
				// Both buttons are made visible first, so each case below only needs to hide what
				// it does not want.
				chooseAnotherButton.setVisibility(View.VISIBLE);
				bookingButton.setVisibility(View.VISIBLE);

				// footerText starts as the call-us message, and only CHOSEN_APPT_AFTER_EXPIRY
				// replaces it. headerText is set in every branch.
				int headerText, footerText = R.string.landlord_cp12_call_us;

				switch (warningState)
				{
					// The default branch covers NO_APPOINTMENTS, the only constant not listed.
					default:
					{
						bookingButton.setVisibility(View.GONE);
						chooseAnotherButton.setText(R.string.cancel);
						headerText = R.string.landlord_cp12_no_appointments;

						break;
					}

					case FIRST_APPT_AFTER_EXPIRY:
					{
						headerText = R.string.landlord_cp12_no_appointments_before_exp;
						chooseAnotherButton.setText(R.string.landlord_cp12_choose_available_appt);
						bookingButton.setVisibility(View.GONE);
						break;
					}

					case CHOSEN_APPT_AFTER_EXPIRY:
					{
						headerText = R.string.landlord_cp12_chosen_date_after_exp;
						footerText = R.string.landlord_cp12_choose_earlier_date_or_call;
						break;
					}
				}

				{
					final TextView header = (TextView) findViewById(R.id.header);
					final TextView message = (TextView) findViewById(R.id.message);

					// This is an empty string when no landlord row exists. It fills the header
					// string's format argument.
					String cp12Date = LandlordHelper.getCP12ExpiryDate(CP12WarningActivity.this, accountId);
					header.setText(getString(headerText, cp12Date));
					message.setText(footerText);
				}

				// Set Up Button 1
				{
					// The label embeds the slot date, but this button is only visible in the
					// CHOSEN_APPT_AFTER_EXPIRY state.
					final String buttonText = getString(R.string.landlord_cp12_warn_book_date, dateText);
					final Button button = (Button) findViewById(R.id.bookingButton);
					button.setText(buttonText);
					c.a(button, new View.OnClickListener() {
						@Override
						public final void onClick(View view) {
							final Intent intent = new Intent(CP12WarningActivity.this, ContactDetailsActivity.class);
							intent.putExtra("breakdown_dto", breakdownDto);
							intent.putExtra("account.id", accountId);
							// With FORWARD_RESULT, the contact-details screen's result goes to
							// whoever started this popup, and this popup finishes right away.
							intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							startActivity(intent);
							finish();
							OmnitureTracker.trackSection(view.getContext(), getString(R.string.book_an_engineer), getString(R.string.cp12_popup_book_now_clicked));
						}
					});
				}

				// Set Up Button 2
				{
					Button choosActButton = (Button) findViewById(R.id.chooseAnotherButton);
					c.a(choosActButton, new View.OnClickListener() {
						@Override
						public final void onClick(View view) {
							// Only NO_APPOINTMENTS sets RESULT_FIRST_USER. The two expiry states
							// finish without setting a result here.
							switch (warningState) {
								default:
									setResult(Activity.RESULT_FIRST_USER);
									break;
								case FIRST_APPT_AFTER_EXPIRY:
								case CHOSEN_APPT_AFTER_EXPIRY:
									break;
							}
							finish();
							OmnitureTracker.trackSection(view.getContext(), getString(R.string.book_an_engineer), getString(R.string.cp12_popup_book_another_clicked));
						}
					});
				}
			}
		});
	}

	ASVBreakdownDto breakdownDto;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Relays RESULT_FIRST_USER one level up and closes, so a chain of screens can unwind
		// together.
		if (resultCode == Activity.RESULT_FIRST_USER) {
			setResult(Activity.RESULT_FIRST_USER);
			finish();
		}
	}
}
