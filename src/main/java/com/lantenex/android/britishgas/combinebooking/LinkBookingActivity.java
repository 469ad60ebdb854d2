/*
 * Shows the account's stored address and then either sends the user to a legal page or returns
 * straight to the caller. onCreateActivity finishes early if the account id, the breakdown DTO or
 * the slots extra is missing, then builds two address lines. The continue button checks for stored
 * landlord details. With them, it forwards both extras and the account id and waits for a result.
 * Without them, it sets a static confirmation flag and closes with result 2000. Whatever the legal
 * page returns, onActivityResult closes this page with result 1.
 */
package com.lantenex.android.britishgas.combinebooking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.breakdown.ASVBreakdownDto;
import com.lantenex.android.britishgas.landlord.LandlordASVLegalActivity;
import com.lantenex.android.britishgas.landlord.LandlordHelper;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc.AppointmentAvailableSlots;
import com.lantenex.android.britishgas.testing.TestLog;

public class LinkBookingActivity extends BritishGasBaseActivity {
    /**
     * Static, so it outlives this activity and can be read elsewhere; this class only sets it to
     * true, in the no-landlord branch.
     */
    public static boolean bookingConfirmed = false;
    private ASVBreakdownDto breakdownDto;
    private AppointmentAvailableSlots availableSlots;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        if (accountId <= 0) {
            TestLog.warning("LinkBookingActivity", "Missing Account Id");
            finish();
            return;
        }

        this.breakdownDto = getIntent().getParcelableExtra("breakdown.dto");
        if (this.breakdownDto == null) {
            TestLog.warning("LinkBookingActivity", "Missing Breakdown DTO");
            finish();
            return;
        }
        this.availableSlots = getIntent().getParcelableExtra("available.slots");
        if (availableSlots == null) {
            TestLog.warning("LinkBookingActivity", "Available Slots is Null");
            finish();
            return;
        }

        setContentView(R.layout.link_booking_message);

        Button continueButton = (Button) findViewById(R.id.continueButton);
        c.a(continueButton, new OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (LandlordHelper.hasLandlordDetails(LinkBookingActivity.this, accountId)) {
                    Intent intent = new Intent(LinkBookingActivity.this, LandlordASVLegalActivity.class);
                    intent.putExtra("breakdown.dto", breakdownDto);
                    intent.putExtra("available.slots", availableSlots);
                    // Class.toString gives "class " followed by the fully qualified name, not the
                    // simple name.
                    intent.putExtra("callingActivity", LinkBookingActivity.class.toString());
                    intent.putExtra("account.id", accountId);
                    startActivityForResult(intent, 1);
                } else {
                    // Set before setResult and finish, so it is already true once this page closes
                    // with 2000.
                    bookingConfirmed = true;
                    setResult(2000);
                    finish();
                }
            }
        });

        TextView addressLine1Text = (TextView) findViewById(R.id.addressLine1Text);
        TextView addressLine2Text = (TextView) findViewById(R.id.addressLine2Text);
        StringBuilder line1 = new StringBuilder();
        StringBuilder line2 = new StringBuilder();
        AddressHelper.Address address = AddressHelper.getAddressByAccount(accountId);
        line1.append(address.getAddressLine1() == null ? "" : address.getAddressLine1() + ", ");
        line1.append(address.getAddressLine3() == null ? "" : address.getAddressLine3() + ", ");
        line1.append(address.getCounty() == null ? "" : address.getCounty() + ", ");
        line2.append(address.getCountry() == null ? "" : address.getCountry() + ", ");
        line2.append(address.getNotes() == null ? "" : address.getNotes());
        addressLine1Text.setText(line1);
        addressLine2Text.setText(line2);
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
        OmnitureTracker.trackPage(this, getString(R.string.link_booking_page), getString(R.string.book_an_engineer));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code from the legal page, including a cancel, is ignored; this page always
        // closes with result 1.
        setResult(1);
        finish();
    }

}
