/*
 * Builds the landlord legal-liability screen for booking a service visit, then launches the date
 * picker from its Next button. It inflates the layout by hand so that the bulleted item and
 * appliance lists can be filled before the view is shown. After that it hides the CP12 legals
 * title, the second message and the whole coverage section. It requires a positive account id, an
 * available-slots extra and a breakdown DTO extra, and closes if any one is missing. The call
 * button follows the same three-way telephony logic as the CP12 warning. RESULT_FIRST_USER from
 * the date picker is relayed upward.
 */
package com.lantenex.android.britishgas.landlord;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.asv.AsvHelper;
import com.lantenex.android.britishgas.breakdown.ASVBreakdownDto;
import com.lantenex.android.britishgas.combinebooking.LinkBookingActivity;
import com.lantenex.android.britishgas.datepicker.DatePickerActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.List;

public class LandlordASVLegalActivity extends BritishGasBaseActivity {

	private LinearLayout annualServiceCoverageList;
	private LinearLayout inspectionItemList;
	private Button standardButton;
	private Button nextButton;
	ASVBreakdownDto breakdownDto;

	GetAppointmentSlotsSvc.AppointmentAvailableSlots availableSlots;

	/**
	 * Holds the caller's Class.toString() form. It is compared against LinkBookingActivity's on
	 * each Next click.
	 */
	String callingActivity;
	boolean isLinking;

	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		LayoutInflater inflater = this.getLayoutInflater();
		// Inflated without a parent so that the lists can be filled through this view before
		// setContentView.
		final View layout = inflater.inflate(R.layout.landlord_asv_legal, null);

		annualServiceCoverageList = (LinearLayout) layout.findViewById(R.id.annualServiceCoverageList);
		inspectionItemList = (LinearLayout) layout.findViewById(R.id.inspectionItemList);

		standardButton = (Button) layout.findViewById(R.id.standardButton);
		nextButton = (Button) layout.findViewById(R.id.nextButton);

		c.a(nextButton, new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// Reset on every click. It becomes true only when the caller string equals
				// LinkBookingActivity.class.toString(), and that case also sets
				// LinkBookingActivity's static bookingConfirmed flag.
				isLinking = false;
				if (callingActivity.equals(LinkBookingActivity.class.toString())) {
					LinkBookingActivity.bookingConfirmed = true;
					isLinking = true;
				}

				final Intent intent = new Intent(LandlordASVLegalActivity.this, DatePickerActivity.class);
				intent.putExtra("breakdown_dto", breakdownDto);
				intent.putExtra("available.slots", availableSlots);
				intent.putExtra("account.id", accountId);
				intent.putExtra("isLinking", isLinking);
				// Request code 1 is not checked in onActivityResult; only the result code is.
				LandlordASVLegalActivity.this.startActivityForResult(intent, 1);
			}
		});

		// Looked up once at creation and captured by the listener, so later changes to landlord
		// data are not reflected.
		final String standardText = LandlordHelper.getLandlordPhoneNumber(this, accountId);
		standardButton.setText(standardText);
		c.a(standardButton, new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (CommonUtils.hasTelephony(LandlordASVLegalActivity.this)) {
					startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + standardText)));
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
							LandlordASVLegalActivity.this,
							getString(R.string.contact_us_message_details_title),
							getString(R.string.call_not_available),
							getString(R.string.popup_ok_button)
					);
				}

			}
		});

		//show items for fields

		final List<String> items = AsvHelper.getItemNames(this,accountId);
		final Drawable bullet;
		// API 22 and later use the two-argument getDrawable with a null theme. Older versions use
		// the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			bullet = getResources().getDrawable(R.drawable.bullet, null);
		}
		else{
			bullet = getResources().getDrawable(R.drawable.bullet);
		}

		// Each name becomes one TextView with the bullet on its left and a leading space. An empty
		// list adds nothing.
		for (String item: items) {
			TextView itemText = new TextView(this);
			// getColor(id, theme) exists only from Marshmallow, so earlier versions fall back to
			// the one-argument call.
			if (CommonUtils.isPreMarshmallow()) {
				itemText.setTextColor(getResources().getColor(R.color.TextColour));
			}
			else {
				itemText.setTextColor(getResources().getColor(R.color.TextColour, null));
			}
			itemText.setCompoundDrawablesWithIntrinsicBounds(bullet, null, null, null);
			itemText.setText(" "+item);
			annualServiceCoverageList.addView(itemText);
		}

		// Appliance names go into the inspection list, which stays visible. The coverage list
		// filled above is hidden below.
		final List<String> appliances = AsvHelper.getApplianceNames(this,accountId);
		for (String item: appliances) {
			TextView itemText = new TextView(this);
			if (CommonUtils.isPreMarshmallow()) {
				itemText.setTextColor(getResources().getColor(R.color.TextColour));
			}
			else {
				itemText.setTextColor(getResources().getColor(R.color.TextColour, null));
			}
			itemText.setCompoundDrawablesWithIntrinsicBounds(bullet, null, null, null);
			itemText.setText(" "+item);
			inspectionItemList.addView(itemText);
		}

		// From here on, findViewById searches the inflated layout, since it is now the content
		// view.
		setContentView(layout);
		
		{
			TestLog.debug("LandlordASVLegalActivity", "Removing Landlord CP12 Legals Title and landlordAnnualServiceMessage2");
			findViewById(R.id.landlordCP12LegalsTitle).setVisibility(View.GONE);
			findViewById(R.id.landlordAnnualServiceMessage2).setVisibility(View.GONE);
			findViewById(R.id.temporaryLayoutForMargin).setVisibility(View.VISIBLE);
		}
		
		{
			TestLog.debug("LandlordASVLegalActivity", "Removing ASV Coverage List");
			// Hides the coverage title, list, footer and shadow together, leaving only the
			// inspection list on screen.
			findViewById(R.id.asv_cover_title).setVisibility(View.GONE);
			findViewById(R.id.annualServiceCoverageList).setVisibility(View.GONE);
			findViewById(R.id.asv_cover_footer).setVisibility(View.GONE);
			findViewById(R.id.landlord_asv_shadow).setVisibility(View.GONE);
		}

		// These checks run after the layout is built, so a missing value closes a screen that is
		// already set up. They are checked in order: account id, slots, then DTO.
		if (accountId <= 0) {
			TestLog.warning("LandlordASVLegalActivity", "Missing Account ID");
			finish();
			return;
		}

		availableSlots = getIntent().getParcelableExtra("available.slots");
		if (availableSlots == null) {
			TestLog.warning("LandlordASVLegalActivity", "Missing Available Slots");
			finish();
			return;
		}

		breakdownDto = getIntent().getParcelableExtra("breakdown.dto");
		if (breakdownDto == null) {
			TestLog.warning("LandlordASVLegalActivity", "Missing Breakdown Dto");
			finish();
			return;
		}

		// Read last, and used only when Next is clicked.
		callingActivity = getIntent().getStringExtra("callingActivity");
	}

    @Override
    protected final void trackScreen() {
        super.trackScreen();
        // Records the liability page name under the book-an-engineer section.
        OmnitureTracker.trackPage(this, getString(R.string.asv_landlord_liability_page), getString(R.string.book_an_engineer));
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes RESULT_FIRST_USER from the date picker on to this screen's caller and closes,
	    // unwinding the booking chain.
	    if (resultCode == Activity.RESULT_FIRST_USER) {
	    	setResult(Activity.RESULT_FIRST_USER);
	    	finish();
	    }
	}
}
