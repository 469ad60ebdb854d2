/*
 * Shows a prepay customer's contact preferences (email, mobile number, SMS alerts, half-hourly
 * meter reads and supply address) and lets the user change the SMS, meter read and mobile number
 * settings. On create it binds the top-up service and fills the screen from a preference cursor
 * keyed by the smart card number. Each setting has a baseline value ("previous" or "current") from
 * the database and a pending "updated" value set by the toggles and the number field, and save is
 * enabled when they differ. Save puts only the changed settings into a VendStatusFlags request,
 * confirming a meter read change in a dialog first. SavePreferenceTask sends the request through
 * the bound service off the UI thread, and applySaveResult then moves each baseline forward or
 * resets it, depending on the response.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.dto.VendStatusFlags;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionDetails;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.svc.impl.PrepayTopupSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.Locale;

/**
 * Display prepay personal preference
 */
public class PrepayPersonalPreferenceActivity extends BritishGasBaseActivity {

    /**
     * The number is shown read-only in mobileNumberText or for editing in mobileNumberEdit, and
     * save reads it from whichever is visible, checking the edit field first.
     */
    TextView mobileNumberText;
    EditText mobileNumberEdit;
    TextView mobileNumberEditButton;
    private TextView emailText;
    private TextView addressText;
    private ToggleButton smsToggleButton;
    private ToggleButton meterReadFrequencyToggle;
    private TextView meterFrequencyText;
    private LinearLayout meterReadFrequencyLayout;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until the
     * asynchronous bind completes; submitPreferences hands its current value to the save task.
     */
    TopUpSvc prepayTopupService;

    /**
     * Baselines for the two toggles. updateSmsToggle and updateMeterReadFrequency are the only
     * writers, so calling either one also makes its argument the new baseline.
     */
    private boolean previousSmsToggle;
    private boolean previousMeterReadToggle;
    private String currentMobileNumber;

    /**
     * Pending choices, compared against the baselines when saving; updatedMobileNumber also
     * carries the number that a successful save turns into currentMobileNumber.
     */
    String updatedMobileNumber;
    boolean updatedSmsToggle;
    private boolean updatedMeterReadToggle;
    private ImageView smsInfoIcon;
    private Button saveButton;

    /**
     * Read from the last cursor row in loadPreferences and put into every save request, whether or
     * not anything else changed.
     */
    private String cpNumber;
    /**
     * Written by the two update methods and joined into the page name tracked in loadPreferences,
     * e.g. "<screen> SMS On - Meter half hourly Off".
     */
    private String smsStatusText = "";
    private String meterReadStatusText = "";
    /**
     * Taken from the intent extra, used as the key for the preference cursor, and passed to the
     * service with each save.
     */
    String smartCardNumber;
    /**
     * Holds the activity itself, which is why submitPreferences can cast it to Activity for the
     * save task.
     */
    Context appContext;
    /**
     * The value bindService returned; onDestroy unbinds only when it is true.
     */
    private boolean isServiceBound;

    /**
     * Sets up the screen in a fixed order: validate the account, bind the service, inflate and
     * look up views, attach handlers, then load the stored preferences, which needs every view
     * found before it.
     */
    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // accountId comes from the base activity. Leaving here happens before bindService, so
        // isServiceBound stays false and onDestroy skips unbinding.
        if (accountId < 0) {
            // Force to have account, else leave
            TestLog.debug("PrepayPersonalPreferenceActivity", "Missing account id");
            finish();
            return;
        }

        // Without the extra, smartCardNumber stays null and that null becomes the cursor key.
        if (getIntent().getStringExtra("smart.card.number.intent.param") != null) {
            smartCardNumber = getIntent().getStringExtra("smart.card.number.intent.param");
        }

        appContext = this;

        TestLog.debug("PrepayPersonalPreferenceActivity", "Bind Prepay Service");
        // The intent names both the implementing class and an action. BIND_AUTO_CREATE starts the
        // service if it is not running, but the binder only arrives later through
        // serviceConnection.
        Intent serviceIntent = new Intent(this, PrepayTopupSvcImpl.class);
        serviceIntent.setAction("com.lantenex.android.britishgas.svc.PrepayTopup");
        isServiceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.prepay_personal_preference_layout);
        emailText = (TextView) findViewById(R.id.emailText);
        mobileNumberText = (TextView) findViewById(R.id.mobileNumberText);
        mobileNumberEdit = (EditText) findViewById(R.id.mobileNumberTextEdit);
        addressText = (TextView) findViewById(R.id.addressText);
        mobileNumberEditButton = (TextView) findViewById(R.id.mobileNumberEditButton);
        meterFrequencyText = (TextView) findViewById(R.id.existingMeterFrequency);
        meterReadFrequencyLayout = (LinearLayout) findViewById(R.id.meterReadFrequencyLayout);
        smsInfoIcon = (ImageView) findViewById(R.id.smsInfoIcon);
        smsToggleButton = (ToggleButton) findViewById(R.id.smsToggleButton);
        meterReadFrequencyToggle = (ToggleButton) findViewById(R.id.meterReadFrequencyToggleButton);
        saveButton = (Button) findViewById(R.id.saveButton);

        // Each view gets its own ClickHandler. The handler switches on the clicked view's id, so
        // one class serves all four controls.
        c.a(smsToggleButton, new ClickHandler());
        c.a(meterReadFrequencyToggle, new ClickHandler());
        c.a(saveButton, new ClickHandler());
        c.a(mobileNumberEditButton, new ClickHandler());
        // Every setText on the edit field from here on runs the watcher, including the prefill
        // done by the SMS toggle and the edit button.
        mobileNumberEdit.addTextChangedListener(mobileNumberWatcher);

        loadPreferences();
    }

    /**
     * Copies columns 3 to 8 of the preference cursor (email, mobile number, SMS flag, meter read
     * frequency text, meter read flag, CP number) into the views and fields. With several rows,
     * each row overwrites the previous one, so the last row's values stay. With no rows, the views
     * and fields keep their defaults and no tracking or address lookup runs.
     */
    private void loadPreferences() {

        Cursor cursor = AccountHelper.getPersonalPreferenceCursor(appContext, smartCardNumber);
        TestLog.debug("PrepayPersonalPreferenceActivity", " Count of cursor is : " + cursor.getCount());
        if (cursor.moveToFirst()) {

            String email = null;

            do {
                email = cursor.getString(3);
                emailText.setText(email);

                currentMobileNumber = cursor.getString(4);
                mobileNumberText.setText(currentMobileNumber);
                updatedMobileNumber = currentMobileNumber;

                // Set default sms Toggle settings from db
                boolean smsToggleStatus = cursor.getInt(5) > 0;
                // Any positive int counts as on (1 becomes true, 0 becomes false). The update call
                // both draws the state and sets the baseline, so copying the baseline into
                // updatedSmsToggle starts the screen with nothing pending.
                updateSmsToggle(smsToggleStatus);
                updatedSmsToggle = previousSmsToggle;

                // Set default meter read frequency settings from db
                String meterReadFrequency = cursor.getString(6);
                // The frequency name from the database is lowercased with the UK locale. When the
                // meter read flag below is on, updateMeterReadFrequency replaces this text with
                // the half-hourly string, so this order of steps matters.
                meterFrequencyText.setText(String.format(getString(R.string.personal_preference_info_brief),
                        meterReadFrequency.toLowerCase(Locale.UK)));

                // Set default meter read toggle frequency settings from db
                boolean meterReadFrequencyToggleStatus = cursor.getInt(7) > 0;
                updateMeterReadFrequency(meterReadFrequencyToggleStatus);
                updatedMeterReadToggle = previousMeterReadToggle;

                // Set default Cp number
                cpNumber = cursor.getString(8);

                TestLog.debug("PrepayPersonalPreferenceActivity", " email : " + email);
                TestLog.debug("PrepayPersonalPreferenceActivity", " currentMobileNumber : " + currentMobileNumber);
                TestLog.debug("PrepayPersonalPreferenceActivity", " smsToggleStatus : " + smsToggleStatus);
                TestLog.debug("PrepayPersonalPreferenceActivity",
                        " meterReadFrequencyToggleStatus : " + meterReadFrequencyToggleStatus);
                TestLog.debug("PrepayPersonalPreferenceActivity", " CP Number : " + cpNumber);

            } while (cursor.moveToNext());

            // Runs after the loop so the page name uses the status texts set by the last row's
            // update calls.
            OmnitureTracker.trackPage(this,
                    getString(R.string.personal_preference_screen) + " " + smsStatusText + " - " + meterReadStatusText,
                    getString(R.string.prepay_smart_app_area));

            AddressHelper.Address address = AddressHelper.getAddressByAccount(accountId);
            // An empty first address line drops it together with its comma. For example, lines "12
            // High St" and "Town" give "12 High St, Town", while an empty first line gives just
            // "Town"; country and notes then follow on their own lines.
            String addressToDisplay = (address.getAddressLine1().length() > 0) ? (address.getAddressLine1() + ", " + address
                    .getAddressLine3()) : (address.getAddressLine3());
            addressToDisplay = addressToDisplay + "\n" + address.getCountry() + "\n" + address.getNotes();
            addressText.setText(addressToDisplay);
        }
        // Closed whether or not any row was read.
        cursor.close();

    }

    /**
     * Uses the view's selected state, not a checked state, as the toggle value and records it as
     * the baseline. When on, the summary shows the half-hourly text and the frequency layout is
     * hidden; when off, the layout is shown and the summary keeps its text.
     */
    private void updateMeterReadFrequency(boolean meterReadFrequencyToggleStatus) {
        meterReadFrequencyToggle.setSelected(meterReadFrequencyToggleStatus);
        previousMeterReadToggle = meterReadFrequencyToggleStatus;

        if (meterReadFrequencyToggleStatus) {
            meterReadStatusText = "Meter half hourly On";
            meterFrequencyText.setText(String.format(getString(R.string.personal_preference_info_brief),
                    getString(R.string.meter_read_frequency_half_hourly)));
            meterReadFrequencyLayout.setVisibility(View.GONE);
        } else {
            meterReadStatusText = "Meter half hourly Off";
            meterReadFrequencyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the SMS section and records the baseline. Both branches return the number to its
     * read-only view, and the edit button is offered only while SMS is on, with the info icon
     * taking its place when SMS is off.
     */
    private void updateSmsToggle(boolean smsToggleStatus) {
        smsToggleButton.setSelected(smsToggleStatus);
        previousSmsToggle = smsToggleStatus;
        if (smsToggleStatus) {
            smsStatusText = "SMS On";
            smsInfoIcon.setVisibility(View.GONE);
            mobileNumberEditButton.setVisibility(View.VISIBLE);
            mobileNumberEdit.setVisibility(View.GONE);
            mobileNumberText.setVisibility(View.VISIBLE);
        } else {
            smsStatusText = "SMS Off";
            mobileNumberEditButton.setVisibility(View.GONE);
            smsInfoIcon.setVisibility(View.VISIBLE);
            mobileNumberEdit.setVisibility(View.GONE);
            mobileNumberText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the tapped view and picks a message by its id, looking it up by name in the
     * PrepayInfoMessages content with a bundled string passed as the default. Views with any other
     * id do nothing.
     */
    public void onInfoClick(final View view) {

        String dialogMessage;
        switch (view.getId()) {
        // Show info dialog
        case R.id.smsInfoIcon:
            dialogMessage = ContentHelper.getJsonValue(view.getContext(), ContentHelper.Key.PrepayInfoMessages,
                    "SMSPreferenceInfo",
                    view.getContext().getString(R.string.sms_preference_info));
            PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), view.getContext(),
                    dialogMessage, null, null, false);

            break;
        // Show info dialog
        case R.id.meterReadFrequencyInfoIcon:
            dialogMessage = ContentHelper.getJsonValue(view.getContext(), ContentHelper.Key.PrepayInfoMessages,
                    "HHMeterReadPreferenceInfo",
                    view.getContext().getString(R.string.hh_meter_read_frequency_info_default));
            PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), view.getContext(),
                    dialogMessage, null, null, false);

            break;
        default:
            break;
        }
    }

    /**
     * Sets colour, background and enabled state together so the button's look and its clickability
     * stay in step.
     */
    private void setSaveButtonState(int color, int drawableId, boolean enable) {
        saveButton.setTextColor(color);
        saveButton.setBackgroundResource(drawableId);
        saveButton.setEnabled(enable);
    }

    /**
     * Handles clicks for both toggles, the edit button and save. Toggle clicks flip the selected
     * state by hand and then re-evaluate the save button against the baselines.
     */
    private class ClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.meterReadFrequencyToggleButton:
                // Flips selected state and the pending value together, so updatedMeterReadToggle
                // always matches what the toggle shows.
                if (meterReadFrequencyToggle.isSelected()) {
                    meterReadFrequencyToggle.setSelected(false);
                    updatedMeterReadToggle = false;
                } else {
                    meterReadFrequencyToggle.setSelected(true);
                    updatedMeterReadToggle = true;
                }
                updateSaveButtonState(v.getContext());
                break;
            case R.id.smsToggleButton:
                // If sms toggle selected, set correspondent flag for alert
                if (smsToggleButton.isSelected()) {
                    // Turning SMS off hides the edit field and shows the read-only number, so save
                    // then reads the number from mobileNumberText and any unfinished edit is
                    // ignored.
                    smsToggleButton.setSelected(false);
                    updatedSmsToggle = false;
                    mobileNumberEditButton.setVisibility(View.GONE);
                    mobileNumberEdit.setVisibility(View.GONE);
                    mobileNumberText.setVisibility(View.VISIBLE);
                    smsInfoIcon.setVisibility(View.VISIBLE);

                } else {
                    // Turning SMS on prefills the edit field but leaves its visibility alone, so
                    // the field stays hidden until the edit button is tapped.
                    smsToggleButton.setSelected(true);
                    updatedSmsToggle = true;
                    smsInfoIcon.setVisibility(View.GONE);
                    mobileNumberEditButton.setVisibility(View.VISIBLE);
                    mobileNumberEdit.setText(mobileNumberText.getText());
                }
                updateSaveButtonState(v.getContext());
                break;

            // Swaps the read-only number for the prefilled edit field. The setText runs the
            // watcher; an unchanged number with unchanged toggles disables save.
            case R.id.mobileNumberEditButton:
                mobileNumberEdit.setVisibility(View.VISIBLE);
                mobileNumberEdit.setText(mobileNumberText.getText());
                mobileNumberText.setVisibility(View.GONE);
                break;

            case R.id.saveButton:
                // Only changed settings are written to the request; the CP number is always sent.
                VendStatusFlags vendStatusFlags = new VendStatusFlags();
                // Set before any checks, so even a request that changes nothing else carries the
                // CP number.
                vendStatusFlags.setCpNumber(cpNumber);

                //Retrieve mobile number from text or edit
                if (mobileNumberEdit.getVisibility() == View.VISIBLE) {
                    // If neither view is visible, updatedMobileNumber keeps whatever it held
                    // before.
                    updatedMobileNumber = mobileNumberEdit.getText().toString().trim();
                } else if (mobileNumberText.getVisibility() == View.VISIBLE) {
                    updatedMobileNumber = mobileNumberText.getText().toString().trim();
                }

                // A mobile number being edited must have 11 digits
                if (mobileNumberEdit.getVisibility() == View.VISIBLE) {
                    // The red border is the only feedback. No request is built, and
                    // afterTextChanged restores the normal background once the text reaches 11
                    // characters.
                    if (updatedMobileNumber.length() != 11) {
                        mobileNumberEdit.setBackgroundResource(R.drawable.edit_text_red_border);
                        return;
                    }
                }

                // The mobile number is set only when it differs, compared case-insensitively, from
                // the loaded one.
                if (!currentMobileNumber.equalsIgnoreCase(updatedMobileNumber)) {
                    // Otherwise the request carries no mobile number, and the service sees only
                    // the other changes.
                    vendStatusFlags.setMobileNumber(updatedMobileNumber);
                }
                TestLog.debug("", " previousSMSToggleStatus : "
                        + previousSmsToggle + " updatedSMSToggleStatus : " + updatedSmsToggle);
                // An SMS change is flagged as changed, with the new on/off value as smsOn.
                if (previousSmsToggle != updatedSmsToggle) {
                    vendStatusFlags.markSmsChanged();
                    vendStatusFlags.setSmsOn(updatedSmsToggle);
                }

                TestLog.debug("", " previousMRFToggleStatus : "
                        + previousMeterReadToggle + " updatedMRFToggleStatus : " + updatedMeterReadToggle);
                // A meter read change is sent only after the user accepts the confirmation dialog.
                // Without one, the request goes straight to submitPreferences.
                if (previousMeterReadToggle != updatedMeterReadToggle) {
                    vendStatusFlags.markMeterReadChanged();
                    vendStatusFlags.setHalfHourly(updatedMeterReadToggle);
                    showMeterReadAlert(PrepayPersonalPreferenceActivity.this, vendStatusFlags);
                } else {
                    submitPreferences(PrepayPersonalPreferenceActivity.this, vendStatusFlags);
                }
                break;
            default:
                break;
            }
        }

        /**
         * Enables save when either toggle's selected state differs from its baseline. For example,
         * with SMS on at load, switching it off enables save and switching it back disables it.
         * The mobile number is not checked here; the watcher handles it. Resources.getColor(int,
         * Theme) exists only from Marshmallow, hence the two branches.
         */
        @SuppressLint("NewApi")
        private void updateSaveButtonState(Context context) {
            if (previousMeterReadToggle == meterReadFrequencyToggle.isSelected()
                    && previousSmsToggle == smsToggleButton.isSelected()) {
                if (CommonUtils.isPreMarshmallow()) {
                    setSaveButtonState(context.getResources().getColor(R.color.disable_button_text_color),
                            R.drawable.button_disable, false);
                } else {
                    setSaveButtonState(context.getResources().getColor(R.color.disable_button_text_color, null),
                            R.drawable.button_disable, false);
                }
            }
            else {
                if (CommonUtils.isPreMarshmallow()) {
                    setSaveButtonState(context.getResources().getColor(R.color.white),
                            R.drawable.button_action, true);
                } else {
                    setSaveButtonState(context.getResources().getColor(R.color.white, null),
                            R.drawable.button_action, true);
                }
            }
        }
    }

    /**
     * Adds nothing to the base class behaviour.
     */
    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();

    }

    /**
     * Unbinding only after a successful bindService matters, because unbindService throws
     * IllegalArgumentException for a connection that was never bound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isServiceBound) {
            TestLog.debug("PrepayPersonalPreferenceActivity", "Unbind Prepay service");
            if (serviceConnection != null && isServiceBound) {
                // When activity finish, unbind service
                unbindService(serviceConnection);
                TestLog.debug("PrepayPersonalPreferenceActivity", "Unbind Prepay service");
            }
        }
    }

    /**
     * Created as a field initializer, so it exists before onCreateActivity passes it to
     * bindService. The cast requires the service's binder to implement TopUpSvc.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            prepayTopupService = (TopUpSvc) binder;
            TestLog.debug("PrepayPersonalPreferenceActivity", "Prepay Top up Service CONNECTED");
        }

        public void onServiceDisconnected(final ComponentName name) {
            prepayTopupService = null;
            TestLog.debug("PrepayPersonalPreferenceActivity", "Prepay Top up Service DISCONNECTED");
        }
    };

    /**
     * Enables save when the edit text is 11 characters long and differs, ignoring case, from
     * currentMobileNumber. It disables save only when the text equals the current number and
     * neither toggle is pending. Any other text, such as a 10-character number, leaves the button
     * as it was. The enabled look here uses a different drawable from updateSaveButtonState.
     */
    TextWatcher mobileNumberWatcher = new TextWatcher() {
        @SuppressLint("NewApi")
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            TestLog.debug("", " Edit text : " + mobileNumberEdit.getText().toString());
            TestLog.debug("", " Current mobile : " + currentMobileNumber);

            if (mobileNumberEdit.getText().length() == 11
                    && !mobileNumberEdit.getText().toString().equalsIgnoreCase(currentMobileNumber)) {
                TestLog.debug("", " Save enabled ");
                saveButton.setBackgroundResource(R.drawable.button_login_enable);
                saveButton.setTextColor(Color.WHITE);
                saveButton.setEnabled(true);
            } else if (mobileNumberEdit.getText().toString().equalsIgnoreCase(currentMobileNumber)
                    && previousSmsToggle == updatedSmsToggle && previousMeterReadToggle == updatedMeterReadToggle) {
                TestLog.debug("", " Save disabled ");
                saveButton.setBackgroundResource(R.drawable.button_disable);
                if (CommonUtils.isPreMarshmallow()) {
                    saveButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                } else {
                    saveButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
                }
                saveButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        // Only clears the error border. Shorter text keeps whatever background it already has.
        @Override
        public void afterTextChanged(Editable s) {
            // Check for valid mobile number
            if (s.length() == 11) {
                mobileNumberEdit.setBackgroundResource(android.R.drawable.editbox_background_normal);
            }

        }
    };

    /**
     * Static, so every view and field is reached through the activity argument. Because the dialog
     * cannot be cancelled, accept or decline is the only way to close it. Declining sends nothing
     * and leaves the pending meter read choice and toggle as they are.
     */
    private static void showMeterReadAlert(final PrepayPersonalPreferenceActivity activity, final VendStatusFlags vendStatusFlags) {

        OmnitureTracker.trackPage(activity,
                activity.getString(R.string.personal_preference_screen_meter_read_alert_overlay),
                activity.getString(R.string.prepay_smart_app_area));
        // Uses the shared custom_popup layout, whose title, content and button views are looked up
        // by id below.
        final Dialog mrfAlertDialog = new Dialog(activity, R.style.Theme_Popup);
        mrfAlertDialog.setContentView(R.layout.custom_popup);
        mrfAlertDialog.setCancelable(false);
        if (mrfAlertDialog.getWindow() != null && mrfAlertDialog.getWindow().getAttributes() != null) {
            WindowManager.LayoutParams lp = mrfAlertDialog.getWindow().getAttributes();
            lp.windowAnimations = R.style.Popup_Transition;
        }

        // The body text is looked up by name in the PrepayAlertMessages content, with a bundled
        // string passed as the default.
        String content = ContentHelper.getJsonValue(activity,
                ContentHelper.Key.PrepayAlertMessages,
                "HHMeterReadFreqAlert",
                activity.getString(R.string.meter_read_frequency_dialog_message));
        TextView contentTextView = (TextView) mrfAlertDialog.findViewById(R.id.content);
        contentTextView.setText(content);

        // Load title to display on dialog
        TextView titleTextView = (TextView) mrfAlertDialog.findViewById(R.id.title);
        titleTextView.setText(activity.getResources().getString(R.string.meter_read_frequency_dialog_title));

        // On accept, submit the changed preferences
        Button acceptButton = (Button) mrfAlertDialog.findViewById(R.id.call);
        // The layout's "call" button serves as accept here: it tracks the click and starts the
        // same submit path used when the meter read setting is unchanged.
        acceptButton.setText(activity.getResources().getString(R.string.meter_read_frequency_dialog_accept));
        c.a(acceptButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OmnitureTracker.trackPage(activity.appContext,
                        activity.getString(R.string.meter_read_alert_overlay_accept_click),
                        activity.getString(R.string.prepay_smart_app_area));

                submitPreferences(activity, vendStatusFlags);

                mrfAlertDialog.dismiss();
            }
        });

        // Decline only tracks the click and closes the dialog.
        Button cancelButton = (Button) mrfAlertDialog.findViewById(R.id.cancel);
        cancelButton.setText(activity.getResources().getString(R.string.meter_read_frequency_dialog_decline));
        c.a(cancelButton, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OmnitureTracker.trackPage(activity.appContext,
                        activity.getString(R.string.meter_read_alert_overlay_decline_click),
                        activity.getString(R.string.prepay_smart_app_area));
                mrfAlertDialog.dismiss();

            }
        });
        // The layout's third button is not used by this alert, so it is hidden.
        Button okButton = (Button) mrfAlertDialog.findViewById(R.id.ok);
        okButton.setVisibility(View.GONE);
        mrfAlertDialog.show();

    }

    /**
     * Checks the number, collects account numbers, then starts the save task. When SMS is being
     * turned on, the number must be 11 characters; otherwise the edit field is shown with a red
     * border and nothing is sent. This also catches a number that was never edited, e.g. an empty
     * stored number. The account list is the current account's number, plus a comma and the other
     * account's number when findOpenAccountId returns a positive id for the same alternate
     * reference, as in "A1,B2".
     */
    private static void submitPreferences(PrepayPersonalPreferenceActivity activity, VendStatusFlags vendStatusFlags) {

        if (vendStatusFlags.isSmsChanged() && activity.updatedSmsToggle
                && activity.updatedMobileNumber.length() != 11) {
            activity.mobileNumberText.setVisibility(View.GONE);
            activity.mobileNumberEditButton.setVisibility(View.VISIBLE);
            activity.mobileNumberEdit.setVisibility(View.VISIBLE);
            activity.mobileNumberEdit.setBackgroundResource(R.drawable.edit_text_red_border);
            return;
        }

        String accountNumbers = AccountHelper.getAccountNumber(activity.appContext, activity.accountId);
        String supplyAddress = AccountHelper.getAccountAlternateRef(activity, activity.accountId);
        int otherAccountId = AccountHelper.findOpenAccountId(activity, supplyAddress, activity.accountId);
        TestLog.debug("PrepayPersonalPreferenceActivity", " Supply address : " + supplyAddress);
        if (otherAccountId > 0) {
            accountNumbers = accountNumbers + "," + AccountHelper.getAccountNumber(activity.appContext, otherAccountId);
            TestLog.debug("PrepayPersonalPreferenceActivity", " Account Number : " + accountNumbers);
        }

        // A static method must create the inner task through an instance, hence activity.new. The
        // service reference is read at this moment and stays fixed for the task's lifetime.
        activity.new SavePreferenceTask(
                (Activity) activity.appContext,
                activity.appContext.getString(R.string.updating_personal_preference_loading),
                activity.prepayTopupService,
                vendStatusFlags,
                accountNumbers,
                activity.smartCardNumber).execute();
    }

    /**
     * With success true, the screen returns to the baselines: both toggles, the number and a
     * disabled save button. The pending changes are discarded and nothing moves forward. With
     * success false, each setting is judged by its own error text in the response.
     */
    private static void applySaveResult(PrepayPersonalPreferenceActivity activity, VendTransactionDetails response,
            boolean success) {

        if(success) {
            activity.updateSmsToggle(activity.previousSmsToggle);
            activity.updatedSmsToggle = activity.previousSmsToggle;
            activity.mobileNumberText.setText(activity.currentMobileNumber);
            activity.updatedMobileNumber = activity.currentMobileNumber;
            activity.updateMeterReadFrequency(activity.previousMeterReadToggle);
            activity.updatedMeterReadToggle = activity.previousMeterReadToggle;
            if (CommonUtils.isPreMarshmallow()) {
                activity.setSaveButtonState(activity.appContext.getResources().getColor(R.color.disable_button_text_color),
                        R.drawable.button_disable, false);
            } else {
                activity.setSaveButtonState(activity.appContext.getResources().getColor(R.color.disable_button_text_color, null),
                        R.drawable.button_disable, false);
            }
            return;
        }        

        // Error text per setting: smsErrorText for SMS, mobileNumberErrorText for the mobile number,
        // meterReadErrorText for the half-hourly flag. A non-empty text falls back to the
        // baseline; an empty one keeps the new value, and the update call makes it the new
        // baseline.
        if (response.getSmsErrorText() != null && response.getSmsErrorText().length() > 0) {
            // Resetting the pending value as well keeps a later save from resending the rejected
            // SMS change.
            activity.updateSmsToggle(activity.previousSmsToggle);
            activity.updatedSmsToggle = activity.previousSmsToggle;
        } else {
            activity.updateSmsToggle(activity.updatedSmsToggle);
            if (CommonUtils.isPreMarshmallow()) {
                activity.setSaveButtonState(activity.appContext.getResources().getColor(R.color.disable_button_text_color),
                        R.drawable.button_disable, false);
            } else {
                activity.setSaveButtonState(activity.appContext.getResources().getColor(R.color.disable_button_text_color, null),
                        R.drawable.button_disable, false);
            }
        }

        // When accepted, the new number is shown read-only and becomes currentMobileNumber.
        if (response.getMobileNumberErrorText() != null && response.getMobileNumberErrorText().length() > 0) {
            activity.mobileNumberText.setText(activity.currentMobileNumber);
            activity.updatedMobileNumber = activity.currentMobileNumber;
        } else {
            // The edit field is closed even if it was open, so the accepted number is shown
            // read-only.
            activity.mobileNumberEdit.setVisibility(View.GONE);
            activity.mobileNumberText.setVisibility(View.VISIBLE);
            activity.mobileNumberText.setText(activity.updatedMobileNumber);
            activity.currentMobileNumber = activity.updatedMobileNumber;
            if (CommonUtils.isPreMarshmallow()) {
                activity.setSaveButtonState(activity.appContext.getResources().getColor(R.color.disable_button_text_color),
                        R.drawable.button_disable, false);
            } else {
                activity.setSaveButtonState(activity.appContext.getResources().getColor(R.color.disable_button_text_color, null),
                        R.drawable.button_disable, false);
            }
        }

        // Same pattern as SMS: an error resets to the baseline, and no error makes the new value
        // the baseline through updateMeterReadFrequency.
        if (response.getMeterReadErrorText() != null && response.getMeterReadErrorText().length() > 0) {
            activity.updateMeterReadFrequency(activity.previousMeterReadToggle);
            activity.updatedMeterReadToggle = activity.previousMeterReadToggle;
        } else {
            activity.updateMeterReadFrequency(activity.updatedMeterReadToggle);
            if (CommonUtils.isPreMarshmallow()) {
                activity.setSaveButtonState(activity.appContext.getResources().getColor(R.color.disable_button_text_color),
                        R.drawable.button_disable, false);
            } else {
                activity.setSaveButtonState(activity.appContext.getResources().getColor(R.color.disable_button_text_color, null),
                        R.drawable.button_disable, false);
            }
        }
    }

    /**
     * Sends the request through TopUpSvc off the UI thread. doInBackground stores the response or
     * the exception in fields, and onPostExecute hands control to finishProgress on the UI thread,
     * which reads those fields to pick an error popup or applySaveResult.
     */
    private final class SavePreferenceTask extends ProgressDialogTask<Void, Void, Void> {

        private VendStatusFlags request;
        private VendTransactionDetails response;
        private Activity activity;
        private TopUpSvc service;
        private String accountNumbers;
        private String smartCardNumber;
        private ServiceException serviceError;
        private Exception exception;

        /**
         * The activity passed in is the same screen, which finishProgress uses for strings,
         * tracking and popups.
         */
        public SavePreferenceTask(final Activity activity, final String progressMessage,
                TopUpSvc service, VendStatusFlags request, String accountNumbers, String smartCardNumber) {
            super(activity, progressMessage);
            this.activity = activity;
            this.service = service;
            this.request = request;
            this.accountNumbers = accountNumbers;
            this.smartCardNumber = smartCardNumber;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return saveSettings();
        }

        @Override
        protected void onPostExecute(Void result) {
            finishProgress(result);
        }

        /**
         * ServiceException is caught before the general Exception, so each failure lands in its
         * own field. On success, only response is set.
         */
        private Void saveSettings() {
            try {
                response = service.requestTopUpReceipt(request, accountNumbers, smartCardNumber);
            } catch (ServiceException uce) {
                serviceError = uce;
            } catch (Exception e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected void finishProgress(Void result) {

            // Checks the outcomes in order: general exception, service error, then response. When
            // the service returns null without throwing, no popup appears and the screen is left
            // unchanged.
            try {
                super.finishProgress(result);
                // Generic failure text, used for tracking in every branch and as the last fallback
                // in the popup.
                String message = activity.getString(R.string.error_failed_to_save_personal_preference);

                if (exception != null) {
                    TestLog.debug("",
                            "Save prepay personal preference failed with Exception", exception);

                    OmnitureTracker.trackDetailed(activity,
                            activity.getString(
                                    R.string.save_personal_preference_failure),
                            activity.getString(R.string.prepay_smart_app_area),
                            message);

                    PopupDialogs.showPopupWithIntent(
                            activity.getString(R.string.popup_error_title_generic),
                            this.activity,
                            message, null, null, false);
                } else if (serviceError != null) {
                    TestLog.debug("",
                            "Save prepay personal preference failed with Service Exception", serviceError);

                    OmnitureTracker.trackDetailed(activity,
                            activity.getString(
                                    R.string.save_personal_preference_failure),
                            activity.getString(R.string.prepay_smart_app_area),
                            message);

                    PopupDialogs.showPopupWithIntent(
                            activity.getString(R.string.popup_error_title_generic),
                            this.activity,
                            message, null, null, false);
                } else if (response != null) {

                    // A negative status is a failure. Status -1001 also resets the screen to its
                    // baselines before the error popup; other negative statuses leave the pending
                    // values and toggles in place.
                    if (response.getStatus() < 0) {
                        int status = response.getStatus();
                        String errorMessageFromWebservice = response.getErrorText();

                        if(status == -1001){
                            applySaveResult(PrepayPersonalPreferenceActivity.this, response, true);
                        }
                        // Shown text: the error text first, then the SMS, mobile number or meter
                        // read error text, then the generic message.
                        String errorMessage = message;
                        // Only null is checked here, so a present but empty text is still chosen
                        // ahead of the later ones.
                        if (errorMessageFromWebservice != null) {
                            errorMessage = errorMessageFromWebservice;
                        } else if(response.getSmsErrorText()!=null) {
                            errorMessage = response.getSmsErrorText();
                        } else if(response.getMobileNumberErrorText()!=null) {
                            errorMessage = response.getMobileNumberErrorText();
                        } else if(response.getMeterReadErrorText()!=null){
                            errorMessage = response.getMeterReadErrorText();
                        }

                        OmnitureTracker.trackDetailed(activity,
                                activity.getString(R.string.save_personal_preference_failure),
                                activity.getString(R.string.prepay_smart_app_area),
                                message);

                        PopupDialogs.showPopupWithIntent(
                                activity.getString(R.string.popup_error_title_generic),
                                this.activity,
                                errorMessage, null, null, false);
                    }
                    else
                    {
                        // A status of zero or above counts as processed, and applySaveResult
                        // decides per setting from the individual error texts.
                        applySaveResult(PrepayPersonalPreferenceActivity.this, response, false);
                    }
                }

            } catch (IllegalArgumentException ie) {
                // Ignore
            } catch (Exception e) {
                // Ignore
            }
        }
    }
}
