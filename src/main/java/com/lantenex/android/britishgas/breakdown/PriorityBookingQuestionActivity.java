/*
 * Shows a yes-or-no priority question, with the header and question text supplied by the caller,
 * and returns the answer as an activity result. onCreateActivity reads the intent extras, fills
 * the two text views and records a page view chosen by business sector and by whether this is a
 * reschedule. onContinue maps the checked radio button to RESULT_CONTINUE or RESULT_EXIT. close
 * finishes without setting a result.
 */
package com.lantenex.android.britishgas.breakdown;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;

public class PriorityBookingQuestionActivity extends BritishGasBaseActivity {

    /**
     * Result codes that onContinue sends back to the caller.
     */
    public static final int RESULT_CONTINUE = 10001;
    public static final int RESULT_EXIT = 10002;

    /**
     * The work request number is only logged in this class.
     */
    private String workRequestNumber = null;
    private int businessSector = 0;
    private boolean isReschedule = false;
    private String header = null;
    private String question = null;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.priority_booking_question);

        Intent intent = getIntent();
        this.workRequestNumber = intent.getStringExtra("work.request.number");
        this.businessSector = intent.getIntExtra("business.sector", 0);
        this.header = intent.getStringExtra("header");
        this.question = intent.getStringExtra("question");
        this.isReschedule = intent.getBooleanExtra("is.reschedule", false);
        TestLog.debug("PriorityBookingQuestionActivity", "Work request: " + this.workRequestNumber);
        TestLog.debug("PriorityBookingQuestionActivity", "Sector: " + this.businessSector);
        TestLog.debug("PriorityBookingQuestionActivity", "Header: " + this.header);
        TestLog.debug("PriorityBookingQuestionActivity", "Question: " + this.question);
        TextView headerTextView = (TextView) findViewById(R.id.header);
        headerTextView.setText(this.header);
        TextView questionHeader = (TextView) findViewById(R.id.question);
        questionHeader.setText(this.question);

        // Sector 1 has its own page names. Every other value, including the default 0 when the
        // extra is missing, uses the sector 2 names.
        if (businessSector == 1) {
            if (isReschedule) {
                OmnitureTracker.trackPage(this,
                        getString(R.string.breakdown_booking_amend_priority_question_sector_1),
                        getString(R.string.book_an_engineer));// Adding Anlaytics Tag
            } else {
                OmnitureTracker.trackPage(this,
                        getString(R.string.breakdown_booking_priority_question_sector_1),
                        getString(R.string.book_an_engineer));// Adding Anlaytics Tag

            }
        } else {
            if (isReschedule) {
                OmnitureTracker.trackPage(this,
                        getString(R.string.breakdown_booking_amend_priority_question_sector_2),
                        getString(R.string.book_an_engineer));// Adding Anlaytics Tag
            } else {
                OmnitureTracker.trackPage(this,
                        getString(R.string.breakdown_booking_priority_question_sector_2),
                        getString(R.string.book_an_engineer));// Adding Anlaytics Tag

            }

        }

    }

    public void onContinue(View v) {

        RadioGroup choices = (RadioGroup) findViewById(R.id.choices);
        int id = choices.getCheckedRadioButtonId();
        // Any state other than the yes button counts as exit, including no selection (-1). The
        // launching intent is returned as result data, so the caller gets its own extras back.
        if (id == R.id.yes) {
            setResult(RESULT_CONTINUE, getIntent());
        } else {
            setResult(RESULT_EXIT, getIntent());
        }
        finish();
    }

    /**
     * Terminates the activity
     * 
     * @param view
     */
    public void close(View view) {

        // No result is set here, so the caller receives Android's default RESULT_CANCELED.
        finish();
    }

}
