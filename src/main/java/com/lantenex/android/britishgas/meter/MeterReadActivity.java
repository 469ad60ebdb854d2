/*
 * Walks the user through entering meter readings one step at a time on rows of digit dials. The
 * step list comes from the "meter-readings" extra when one is passed in, or else from
 * MeterReadHelper for the account. currentStepIndex selects the step, and populateDisplay redraws
 * the account info, dials, title and controls for it. Dial values are copied into the step on
 * Back, Next and configuration changes. After the last step, the whole list goes to
 * MeterReadSummaryActivity. A non-gas step with isGacDown triggers a one-time two-rate question,
 * whose answer replaces electricity steps. A RESULT_FIRST_USER from a launched screen ends this
 * one.
 */
package com.lantenex.android.britishgas.meter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.component.Dial;
import com.lantenex.android.britishgas.help.HelpSubItemActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.TorchButton;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main layout activity for the meter-reading screen
 */
public class MeterReadActivity extends BritishGasBaseActivity {

    /**
     * Index into meterReadSteps, kept between 0 and size-1 by onClickPrevious and onClickNext.
     */
    private int currentStepIndex = 0;
    private List<MeterReadStep> meterReadSteps;
    /**
     * Dial widgets for the current step in left-to-right order. showDials replaces the list on
     * each redraw, and getReadingText reads the dials in this order.
     */
    private List<Dial> dials = new ArrayList<>();

    /**
     * Set as soon as the two-rate popup is shown, before any answer, so it appears at most once
     * per activity instance.
     */
    private boolean economySevenAsked = false;

    /**
     * Stays -1 when the launching intent lacks the extra; it is passed on to MeterReadHelper.
     */
    private int selectedAccountId = -1;

    private ScrollView dialScroller;
    private LinearLayout dialsLayout;
    private TorchButton torchButton;
    private TextView lampTitle;
    private Button changeDialsButton;
    private Button ocrButton;
    private TextView messageView;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.meter_read);

        OmnitureTracker.trackPage(this, getString(R.string.submit_meter_read_old_reading), getString(R.string.submit_meter_read));

        dialsLayout = (LinearLayout) findViewById(R.id.meterDials);
        torchButton = (TorchButton) findViewById(R.id.mr_light_switch);
        lampTitle = (TextView) findViewById(R.id.mr_lamp_title);
        changeDialsButton = (Button) findViewById(R.id.changeDials);
        ocrButton = (Button) findViewById(R.id.OCRButton);
        messageView = (TextView) findViewById(R.id.message);
        dialScroller = (ScrollView) findViewById(R.id.meter_dial_scroller);

        // accountId comes from the base activity. A non-positive value ends the screen before the
        // step list is touched.
        if (accountId <= 0) {
            TestLog.warning("MeterReadActivity", "Missing Account ID");
            finish();
            return;
        }
        // A list passed in, with its readings, is reused as-is instead of being recomputed for the
        // account.
        meterReadSteps = getIntent().getParcelableArrayListExtra("meter-readings");
        selectedAccountId = getIntent().getIntExtra("selected_contract_account_id", -1);

        if (meterReadSteps == null) {
            TestLog.debug("MeterReadActivity", "Determining meter read requirements for account");
            meterReadSteps = MeterReadHelper.getMeterReadSteps(this, accountId, selectedAccountId);
        } else {
            TestLog.debug("MeterReadActivity", "We already have meter reads to review and retry.");
        }

        // Builds a bracketed, comma-separated list of step types for the log, for example
        // [GAS,ELECTRIC_DAY].
        StringBuffer analytics = new StringBuffer("[");
        boolean isFirst = true;
        for (MeterReadStep step : meterReadSteps) {
            if (isFirst) {
                isFirst = false;
            } else {
                analytics.append(",");
            }
            analytics.append(step.getReadType().name());
        }
        analytics.append("]");
        TestLog.debug("MeterReadAnalyticsHelper", "Start Meter Read Journey: " + analytics.toString());

        //No meter reads required
        if (meterReadSteps == null || meterReadSteps.size() == 0) {
            TestLog.warning("MeterReadActivity", "NO Meter Reads Required!");
            finish();
        } else {
            populateDisplay();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();

        TestLog.debug("MeterReadActivity", " on resume called ");

        // The torch and its label start hidden and only reappear through showTorch.
        torchButton.setVisibility(View.GONE);
        lampTitle.setVisibility(View.GONE);

        // Before Marshmallow no runtime check is needed. Later releases without camera permission
        // show the permission popup and return before the controls are re-enabled.
        if (CommonUtils.isPreMarshmallow()) {
            showTorch();
        } else {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                PopupDialogs.showPermissionPopup(getString(R.string.permission_info_overlay_title), this, getString(R.string.permission_info_overlay_message_camera));
                return;
            } else {
                showTorch();
            }
        }
        setControlsEnabled();
    }

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();
        // The torch state is only refreshed on devices that report a camera.
        if (CommonUtils.hasCamera(this)) {
            torchButton.updateTorchState(this);
        }
    }

    private void showTorch() {
        if (CommonUtils.hasCamera(this)) {
            //Check to see if Camera Flash is available
            TestLog.debug("MeterReadActivity", " Camera Flash is available in the device ");
            torchButton.setVisibility(View.VISIBLE);
            lampTitle.setVisibility(View.VISIBLE);
            enableTorch();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The current dial values are saved into the step first, because populateDisplay recreates
        // the dials and refills them from the step's stored reading.
        TestLog.debug("MeterReadActivity", " on configuration called getReading : "
                + getReadingText() + " currentStepIndex : " + currentStepIndex);
        currentStep().setReading(getReadingText());
        populateDisplay();
    }


    /**
     * Assumes a non-empty list; List.get throws if the index is out of range.
     */
    private MeterReadStep currentStep() {
        return meterReadSteps.get(currentStepIndex);
    }

    private void populateDisplay() {
        MeterReadStep currentStep = currentStep();

        TestLog.debug("MeterReadActivity", "Populating display for: " + currentStep.getReadType());

        MeterReadAnalytics.logEnterMeterRead(currentStep.getReadType());

        showAccountInfo();

        // The question is asked only once, only for non-gas steps, and only when the step reports
        // isGacDown.
        if (!economySevenAsked && !currentStep.getReadType().equals(MeterReadStep.MeterReadType.GAS) && currentStep.isGacDown()) {
            TestLog.debug("MeterReadActivity", "TODO: ASK ECONOMY SEVEN QUESTION");
            askEconomySeven();
            economySevenAsked = true;
        }

        // Only isGacDown steps offer the change-dials button.
        if (currentStep.isGacDown()) {
            changeDialsButton.setVisibility(View.VISIBLE);
        } else {
            changeDialsButton.setVisibility(View.GONE);
        }

        showDials(currentStep);

        updateTitle();

        setControlsEnabled();

        scrollToBottom();
    }


    /**
     * Asks whether the meter is two-rate (Economy 7) and rebuilds the remaining electricity
     * steps from the answer: a single-rate step, or a day and a night step.
     */
    private void askEconomySeven() {

        // "No" answer: removes steps from currentStepIndex onward and appends a single-rate
        // electricity step. For example, [GAS, ELECTRIC_DAY, ELECTRIC_NIGHT] at index 1 loses both
        // electricity steps, then gains ELEC_SINGLE at index 1. The loop re-checks the shrinking
        // size on each pass and stops after at most three removals.
        PopupDialogs.DialogSetup noSetup = new PopupDialogs.DialogSetup() {

            Dialog dialog;

            @Override
            public void configure(Dialog theDialog) {
                dialog = theDialog;
            }

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                TestLog.debug("MeterReadAnalyticsHelper", "Ask Economy 7 Question");

                //here we need to remove the next steps and add the new steps
                for (int i = 0; i < meterReadSteps.size() && i <= 2; i++) {
                    meterReadSteps.remove(currentStepIndex);
                }

                MeterReadStep step = new MeterReadStep(MeterReadStep.MeterReadType.ELEC_SINGLE, "", 6, true);
                meterReadSteps.add(step);

                populateDisplay();
                populateDisplay();
            }
        };

        // "Yes" answer: the same removal, then day and night electricity steps are appended in
        // that order.
        PopupDialogs.DialogSetup yesSetup = new PopupDialogs.DialogSetup() {

            Dialog dialog;

            @Override
            public void configure(Dialog theDialog) {
                dialog = theDialog;
            }

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                TestLog.debug("MeterReadAnalyticsHelper", "Ask Economy 7 Question");

                //here we need to remove the next steps and add the new steps
                for (int i = 0; i < meterReadSteps.size() && i <= 2; i++) {
                    meterReadSteps.remove(currentStepIndex);
                }

                MeterReadStep step = new MeterReadStep(MeterReadStep.MeterReadType.ELECTRIC_DAY, "", 6, true);
                MeterReadStep step2 = new MeterReadStep(MeterReadStep.MeterReadType.ELECTRIC_NIGHT, "", 6, true);

                meterReadSteps.add(step);
                meterReadSteps.add(step2);

                populateDisplay();
                populateDisplay();
            }
        };

        PopupDialogs.showTwoButtonPopup(this, getString(R.string.two_rate_popup_title), getString(R.string.two_rate_popup_description), "Yes", yesSetup, "No", noSetup);
    }

    private void updateTitle() {
        String fuelName = "Gas";
        int drawableId = 0;

        // Maps the step type to a title and icon. GAS keeps the defaults, and ELEC_SINGLE sets
        // only the name, so both show no icon because drawable id 0 means none.
        switch (currentStep().getReadType()) {
            case ELECTRIC_DAY:
                fuelName = "Electricity Day";
                drawableId = R.drawable.meter_read_day;
                break;
            case ELECTRIC_NIGHT:
                fuelName = "Electricity Night";
                drawableId = R.drawable.meter_read_night;
                break;
            case ELEC_SINGLE:
                fuelName = "Electricity";
            default:
                break;
        }

        TextView title = (TextView) findViewById(R.id.titleTextView);
        title.setText(fuelName);
        title.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);

        // For example, a night step reads "Enter your electricity night reading here".
        messageView.setText("Enter your " + fuelName.toLowerCase(Locale.UK) + " reading here");

        Button previous = (Button) findViewById(R.id.button_left);
        // The first step shows "Cancel" because onClickPrevious finishes the activity there.
        if (hasPreviousStep()) {
            previous.setText("Back");
        } else {
            previous.setText("Cancel");
        }
    }

    private void scrollToBottom() {
        // Posting defers the scroll until the newly added dials have been laid out.
        dialScroller.post(new Runnable() {
            @Override
            public void run() {
                dialScroller.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void enableTorch() {
        // When TorchButton.enableTorch returns false, only the button image is refreshed.
        if (!torchButton.enableTorch(this)) {
            torchButton.updateTorchImage();
        }
    }

    private void storeReading(String reading) {
        TestLog.debug("MeterReadActivity", "Storing meter reading: " + currentStep().getReadType() + " -> " + reading);
        currentStep().setReading(reading);
    }

    private boolean hasPreviousStep() {
        return (currentStepIndex > 0);
    }

    private void showAccountInfo() {
        MeterReadStep.MeterReadType type = currentStep().getReadType();

        TableLayout accountTable = (TableLayout) findViewById(R.id.accountInfo);
        accountTable.removeAllViews();
        // Gas steps show gas account details, and every other type shows electricity.
        Cursors.AccountType accountType = (type.equals(MeterReadStep.MeterReadType.GAS) ? Cursors.AccountType.GAS : Cursors.AccountType.ELECTRICITY);
        View infoView = CellViews.createAccountInfo(this, accountTable, accountId, accountType, false);
        infoView.setBackgroundResource(android.R.color.transparent);
        accountTable.addView(infoView);
    }

    private void showDials(MeterReadStep currentStep) {

        dialsLayout.removeAllViews();
        dials = new ArrayList<>();

        // Each dial gets 95% of an equal share of the screen width. For example, 1080 px and 5
        // dials gives 1080/5 = 216, then 205. A dial count of 0 skips the division, leaves the
        // width at 0 and creates no dials.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int requestedDialWidth = 0;
        if (currentStep().getDials() != 0) {
            requestedDialWidth = (int) (0.95 * (screenWidth / currentStep().getDials()));
        }

        for (int x = 0; x < currentStep.getDials(); x++) {
            Dial dial = new Dial(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            dial.setLayoutParams(params);
            dial.setTargetWidth(requestedDialWidth);
            dial.setWillNotDraw(false);
            dials.add(dial);
            dialsLayout.addView(dial);
        }

        dialsLayout.setPadding(0, 10, 0, 10);

        // The step's own reading takes priority. Failing that, the previous reading from
        // MeterReadHelper is used, and with neither the dials keep their defaults.
        String reading = currentStep.getReading();
        if (reading != null && reading.length() > 0) {
            fillDials(reading);
        } else {
            String oldReading = MeterReadHelper.getOldReading(this, accountId, currentStep);
            if (oldReading != null && oldReading.length() > 0) {
                fillDials(oldReading);
            }
        }
    }

    /**
     * Undoes the disabling done in onClickPrevious. populateDisplay calls it at the end of every
     * redraw.
     */
    private void setControlsEnabled() {

        Button previous = (Button) findViewById(R.id.button_left);
        Button next = (Button) findViewById(R.id.button_right);

        previous.setEnabled(true);
        next.setEnabled(true);
        torchButton.setEnabled(true);
        changeDialsButton.setEnabled(true);
        messageView.setEnabled(true);

        for (Dial dial : dials) {
            dial.setEnabled(true);
        }
    }

    /**
     * Disables every control so repeated taps can't act while the step changes. It then saves the
     * dials and either moves back one step or finishes on the first step. Also reached from
     * onBackPressed with a null view.
     */
    public void onClickPrevious(View v) {
        TestLog.debug("MeterReadActivity", "onClickPrevious()");

        Button previous = (Button) findViewById(R.id.button_left);
        Button next = (Button) findViewById(R.id.button_right);

        previous.setEnabled(false);
        next.setEnabled(false);
        torchButton.setEnabled(false);
        changeDialsButton.setEnabled(false);
        messageView.setEnabled(false);

        for (Dial dial : dials) {
            dial.setEnabled(false);
        }

        storeReading(getReadingText());

        if (currentStepIndex > 0) {
            if (hasPreviousStep()) {
                --currentStepIndex;
                populateDisplay();
                TestLog.debug("MeterReadAnalyticsHelper", "Previous Meter Read");
            } else {
                TestLog.debug("MeterReadAnalyticsHelper", "Cancel Meter Read");
                finish();
            }
        } else
            finish();


    }

    @Override
    public void onBackPressed() {
        onClickPrevious(null);
    }

    /**
     * Saves the dials, then either advances one step or, on the last step, opens the summary with
     * request code 1.
     */
    public void onClickNext(View v) {
        TestLog.debug("MeterReadActivity", "onClickNext()");
        storeReading(getReadingText());

        if (currentStepIndex == meterReadSteps.size() - 1) {
            if (BritishGasApplication.isTesting()) {
                for (MeterReadStep step : meterReadSteps) {
                    TestLog.debug("MeterReadActivity", "Meter Read Step: " + step);
                }
            }

            Intent summary = new Intent(MeterReadActivity.this, MeterReadSummaryActivity.class);
            // The original extras are copied first, and "meter-readings" is then overwritten so
            // the summary gets the current steps and readings.
            summary.putExtras(getIntent());

            TestLog.debug("MeterReadActivity", "Steps: " + meterReadSteps.toArray(new MeterReadStep[0]));
            summary.putParcelableArrayListExtra("meter-readings", (ArrayList<? extends Parcelable>) meterReadSteps);

            startActivityForResult(summary, 1);

        } else if (currentStepIndex < meterReadSteps.size() - 1) {
            ++currentStepIndex;
            populateDisplay();
            setControlsEnabled();
            TestLog.debug("MeterReadAnalyticsHelper", "Next Meter Read");
        }
    }

    public void onClickChangeDials(View v) {
        Intent startNumberOfDialsActivity = new Intent(MeterReadActivity.this, NumberOfDialsActivity.class);
        startNumberOfDialsActivity.putExtra("numDials", currentStep().getDials());
        // Request code 100 is matched in onActivityResult, and "numDials" carries the current dial
        // count.
        startActivityForResult(startNumberOfDialsActivity, 100);
    }

    public void onClickHelp(View view) {
        String meterFuel = "Gas";
        if (!currentStep().getReadType().equals(MeterReadStep.MeterReadType.GAS)) {
            meterFuel = "Electricity";
        }

        Intent meterHelpIntent = new Intent(this, HelpSubItemActivity.class);
        meterHelpIntent.putExtra("meter_read_fuel_param", meterFuel);
        meterHelpIntent.putExtra("login_page_tile_identifier", false);
        startActivity(meterHelpIntent);
    }

    /**
     * Truncates the reading to the dial count, then sets each dial from one digit. For example,
     * "0123456" on 5 dials becomes "01234", while "12" sets only the first two dials. A non-digit
     * character makes Integer.parseInt throw NumberFormatException.
     */
    private void fillDials(String reading) {

        if (TextUtils.isEmpty(reading)) {
            return;
        }

        //cut off end of reading if it is larger than number of dials
        if (reading.length() > dials.size()) {
            reading = reading.substring(0, dials.size());
        }

        for (int i = 0; i < reading.length(); i++) {
            int num = Integer.parseInt(String.valueOf(reading.charAt(i)));

            if (i <= dials.size()) {
                dials.get(i).setSelectedIndex(num);
            }
        }
    }

    /**
     * Concatenates each dial's selected index in order, so dials at 0, 4 and 7 give "047". With no
     * dials the result is "".
     */
    private String getReadingText() {
        StringBuffer buffer = new StringBuffer();
        for (Dial dial : dials) {
            buffer.append(dial.getSelectedIndex());
        }
        return buffer.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TestLog.debug("MeterReadActivity", "OnActivityResult");
        // A successful dial-count pick updates the step and rebuilds the dials, which refill from
        // the step's stored reading or the old reading. A RESULT_FIRST_USER from any other request
        // finishes this screen.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                int numDials = extras.getInt("numDialsPicked");
                TestLog.debug("MeterReadActivity", "Got: " + numDials + " dials");

                MeterReadStep currentStep = currentStep();
                currentStep.setDials(numDials);

                showDials(currentStep);
            }
        } else if (resultCode == RESULT_FIRST_USER) {
            TestLog.debug("MeterReadActivity", "Journey complete - finishing");
            finish();
        }
    }
}
