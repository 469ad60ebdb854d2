/*
 * Shows the date and times of a slot taken from the intent and lets the user either continue to
 * contact details or go back to choose another appointment. onCreateActivity needs an account id,
 * a breakdown DTO and a slot extra, and finishes early if any is missing. It then wires both
 * buttons and rebuilds the DTO from the slot. The continue listener reads the breakdownDto field
 * only when clicked, so it sends the rebuilt DTO. onActivityResult decides whether this page
 * closes once contact details returns.
 */
package com.lantenex.android.britishgas.combinebooking;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.asv.ContactDetailsActivity;
import com.lantenex.android.britishgas.breakdown.ASVBreakdownDto;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc.AppointmentAvailableSlots;
import com.lantenex.android.britishgas.testing.TestLog;

public class CombineBookingActivity extends BritishGasBaseActivity {

    /**
     * Replaced near the end of onCreateActivity by a DTO built from the slot; the intent's copy
     * only has to be present for the page to open.
     */
    private ASVBreakdownDto breakdownDto;
    private AppointmentAvailableSlots availableSlots;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        if (accountId <= 0) {
            TestLog.warning("CombineBookingActivity", "Missing Account Id");
            finish();
            return;
        }

        this.breakdownDto = getIntent().getParcelableExtra("breakdown_dto");
        if (this.breakdownDto == null) {
            TestLog.warning("CombineBookingActivity", "Missing Breakdown DTO");
            finish();
            return;
        }
        this.availableSlots = getIntent().getParcelableExtra("combinable.work.request");
        if (availableSlots == null) {
            TestLog.warning("CombineBookingActivity", "Available Slots is Null");
            finish();
            return;
        }

        setContentView(R.layout.combine_booking);
        // Get the reference to the button view
        Button combineButton = (Button) findViewById(R.id.combineButton);
        c.a(combineButton, new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Launch the contact details page
                Intent intent = new Intent(CombineBookingActivity.this, ContactDetailsActivity.class);
                intent.putExtra("breakdown_dto", breakdownDto);
                intent.putExtra("account.id", accountId);
                // Request code 10 is not checked in onActivityResult; only the result code matters
                // there.
                startActivityForResult(intent, 10);
            }
        });

        // Get the reference to the button view
        Button chooseAnotherButton = (Button) findViewById(R.id.chooseAnotherButton);
        c.a(chooseAnotherButton, new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Return to the caller so another appointment can be chosen
                setResult(1500);
                // Result 1500 goes back with no data intent, so the code alone carries this
                // choice.
                finish();
            }
        });

        // Build the breakdown DTO from the selected slot
        AppointmentAvailableSlots selectedSlot = this.getIntent().getParcelableExtra("combinable.work.request");
        // A fresh DTO, so only the fields set below reach the contact details page; nothing else
        // from the incoming DTO is carried over.
        this.breakdownDto = new ASVBreakdownDto();
        this.breakdownDto.setWorkRequestNumber(selectedSlot.getSlotId());

        TextView dateText = (TextView) this.findViewById(R.id.dateText);

        this.breakdownDto.setSlotDate(selectedSlot.getAppointmentDate());
        // The pattern gives a two-digit day, the full month name and a four-digit year.
        CharSequence dateCharSeq = DateFormat.format("dd MMMM yyyy", this.breakdownDto.getSlotDate());

        this.breakdownDto.setStartTime(selectedSlot.getStartTime());
        this.breakdownDto.setEndTime(selectedSlot.getEndTime());
        this.breakdownDto.setSlotCode(selectedSlot.getTimeSlot());
        this.breakdownDto.setFaultCodes(selectedSlot.getFaultCodes());
        // The format string takes the formatted date, then the start time, then the end time.
        dateText.setText(String.format(getString(R.string.combine_appt_selected_appt_format), dateCharSeq, selectedSlot.getStartTime(),
                selectedSlot.getEndTime()));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backing out of the contact details page (RESULT_CANCELED) leaves this page open.
        if (resultCode != RESULT_CANCELED) {
            // Any result other than cancelled closes this page
            finish();
        }
    }
}
