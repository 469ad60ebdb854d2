/*
 * Collects a gift top-up recipient's title, first name, surname, postcode and email, plus a gas or
 * electricity choice, then starts a GiftTopupAccountTask lookup. onCreateActivity binds to the
 * gift top-up service, reads the preselected fuel from the launching intent and wires the views.
 * Text watchers and the title spinner call updateFindButtonState, which enables the find button
 * only when all four fields are non-empty and a real title is chosen. On click, validateDetails
 * checks the fields in order, and only if all of them pass are the values copied into the shared
 * request DTO and the task run with the service obtained from the binding.
 */
package com.lantenex.android.britishgas.prepay.topup.gift;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.async.GiftTopupAccountTask;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupDetailsRequestDto;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.svc.GiftTopupSvc;
import com.lantenex.android.britishgas.svc.impl.PrepayGiftTopupSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SpinnerAdapter;
import com.lantenex.android.britishgas.util.Validators;

import java.util.ArrayList;
import java.util.List;

public class GiftTopUpRecipientActivity extends BritishGasBaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * True means gas and false means electricity. onCreateActivity overwrites it from the
     * launching intent, where a missing extra gives false. radioCheckedListener changes it, and
     * FindMeterClickListener reads it at click time to pick the fuel label.
     */
    private boolean gasFlag = true;
    private RadioGroup fuelRadioGroup ;
    private RadioButton gasRadioButton,electricityRadioButton;
    private Spinner titleSpinner;
    private EditText firstNameField, surNameField,postCodeField,emailField;
    private LinearLayout haveSmartNumberLayout;
    private GiftTopupDetailsRequestDto requestDto;
    private Button findMeterButton;
    /**
     * Keeps gasFlag in step with the checked button. Choosing gas gives both buttons the left
     * selector background, and choosing electricity gives both the right one. Any other checked id
     * leaves the flag and the backgrounds unchanged.
     */
    RadioGroup.OnCheckedChangeListener radioCheckedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            if(checkedId == R.id.radioGas) {
                gasFlag = true;
                gasRadioButton.setBackgroundResource(R.drawable.ppmate_gift_topup_left_selector);
                electricityRadioButton.setBackgroundResource(R.drawable.ppmate_gift_topup_left_selector);
            } else if (checkedId == R.id.radioiElec) {
                gasFlag = false;
                gasRadioButton.setBackgroundResource(R.drawable.ppmate_gift_topup_right_selector);
                electricityRadioButton.setBackgroundResource(R.drawable.ppmate_gift_topup_right_selector);
            }
        }
    };

    /**
     * False while the spinner shows the position-0 placeholder. onItemSelected sets it, and it is
     * the fifth condition in updateFindButtonState.
     */
    private boolean titleSelected = false;
    /**
     * Closes this screen without setting a result, so the caller receives the default cancelled
     * result rather than RESULT_RETURN_HOME.
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            finish();
            
        }
    };

    /**
     * onTextChanged re-evaluates the button on every edit. afterTextChanged clears the error and
     * red border only when the whole text is letters and spaces, so "Ann2" keeps the error set by
     * validateDetails until the digit is removed.
     */
    TextWatcher firstNameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateFindButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text leaves any error shown.
            if(s.length()>0){
                if(firstNameField.getText().toString().matches("[a-zA-Z ]+")){
                    firstNameField.setError(null);
                    firstNameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                }
            }
        }
    };

    /**
     * Same rule as the first-name watcher: the error is cleared only once the surname is non-empty
     * and made only of letters and spaces.
     */
    TextWatcher surNameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateFindButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length()>0){
                if(surNameField.getText().toString().matches("[a-zA-Z ]+")){
                    surNameField.setError(null);
                    surNameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                }
            }
        }
    };

    /**
     * Unlike the name watchers, any edit clears the postcode error and border, whatever the new
     * text is.
     */
    TextWatcher postCodeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateFindButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            postCodeField.setError(null);
            postCodeField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        }
    };

    /**
     * Any edit clears the email error and border; the format is checked again only on the next
     * find click.
     */
    TextWatcher emailWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateFindButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            emailField.setError(null);
            emailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        }
    };

    /**
     * Null until onServiceConnected runs, and null again after a disconnect. The task receives
     * whatever value it holds at click time.
     */
    private GiftTopupSvc giftTopupService;
    /**
     * Result of bindService. onDestroy unbinds only when this is true.
     */
    private boolean bound;

    private Context context;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // Stored before binding because the service intent, bindService and the unbind in
        // onDestroy all go through it.
        context = this;
        TestLog.debug("GiftTopUpRecipientActivity", " bindService bindService bindService bindService bindService ");
        final Intent giftTopupServiceIntent = new Intent(context, PrepayGiftTopupSvcImpl.class);
        giftTopupServiceIntent.setAction("com.lantenex.android.britishgas.svc.PrepayGiftTopup");
        // Binding completes asynchronously, so giftTopupService is set later through
        // serviceConnection rather than by this call.
        bound = context.bindService(giftTopupServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Assumes the intent carries extras. A missing key falls back to false, so electricity is
        // preselected.
        gasFlag = getIntent().getExtras().getBoolean("fuel.type.selected.intent.param",false);
        OmnitureTracker.trackPage(context, this.getString(R.string.gift_topup_recipient_details_screen),
                GiftTopUpRecipientActivity.this.getString(R.string.prepay_smart_app_area));
        setContentView(R.layout.ppmate_gift_topup_recipient_layout);
        requestDto = new GiftTopupDetailsRequestDto();
        titleSpinner = (Spinner) findViewById(R.id.titleSpinner);
        firstNameField = (EditText)findViewById(R.id.editFirstName);
        surNameField = (EditText)findViewById(R.id.editSurName);
        postCodeField = (EditText)findViewById(R.id.editPostCode);
        // set to uppercase
        postCodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Caps the postcode at 9 characters. Together with the minimum of 6 in validateDetails,
        // accepted lengths are 6 to 9.
        postCodeField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(9)});
        emailField = (EditText)findViewById(R.id.editEmailAddress);
        findMeterButton = (Button)findViewById(R.id.findMeterButton);
        fuelRadioGroup = (RadioGroup)findViewById(R.id.radioGasElec);
        gasRadioButton = (RadioButton)findViewById(R.id.radioGas);
        electricityRadioButton = (RadioButton)findViewById(R.id.radioiElec);
        firstNameField.addTextChangedListener(firstNameWatcher);
        surNameField.addTextChangedListener(surNameWatcher);
        postCodeField.addTextChangedListener(postCodeWatcher);
        emailField.addTextChangedListener(emailWatcher);
        // The checked state is set before radioCheckedListener is attached below, so the listener
        // does not run for the initial state. The backgrounds are therefore set by hand here,
        // mirroring the listener.
        gasRadioButton.setChecked(gasFlag);
        electricityRadioButton.setChecked(!gasFlag);

        if(gasFlag){
            gasRadioButton.setBackgroundResource(R.drawable.ppmate_gift_topup_left_selector);
            electricityRadioButton.setBackgroundResource(R.drawable.ppmate_gift_topup_left_selector);
        }else{
            gasRadioButton.setBackgroundResource(R.drawable.ppmate_gift_topup_right_selector);
            electricityRadioButton.setBackgroundResource(R.drawable.ppmate_gift_topup_right_selector);
        }
        fuelRadioGroup.setOnCheckedChangeListener(radioCheckedListener);
        haveSmartNumberLayout = (LinearLayout)findViewById(R.id.havesmartnumber);
        c.a(haveSmartNumberLayout, closeClickListener);
        // All four fields start with the normal edit-box background, the same one the watchers
        // restore after an error.
        firstNameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        surNameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        postCodeField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        emailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        c.a(findMeterButton, new FindMeterClickListener());
        // Making the spinner focusable in touch mode and requesting focus puts the initial focus
        // on the title rather than on the first text field.
        titleSpinner.setFocusable(true);
        titleSpinner.setFocusableInTouchMode(true);
        titleSpinner.requestFocus();
        // setupTitleSpinner selects position 0. When the spinner reports that selection,
        // onItemSelected sets titleSelected to false, so the button starts disabled.
        setupTitleSpinner();
    }

    /**
     * Only emptiness is checked here; name characters, postcode length and email format are
     * checked on click by validateDetails. Before Marshmallow the one-argument getColor is used,
     * and from Marshmallow the overload that takes a theme, passed null.
     */
    @SuppressLint("NewApi")
    private void updateFindButtonState() {
        if(emailField.getText().length() > 0 && postCodeField.getText().length() > 0 && firstNameField.getText().length() > 0 && surNameField.getText().length() > 0
                && titleSelected){
            findMeterButton.setBackgroundResource(R.drawable.button_login_enable);
            findMeterButton.setTextColor(Color.WHITE);
            findMeterButton.setEnabled(true);
        } else {
            findMeterButton.setBackgroundResource(R.drawable.button_disable);
            if (CommonUtils.isPreMarshmallow()){
                findMeterButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
            } else {
                findMeterButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
            }

            findMeterButton.setEnabled(false);
        }
    }

    /**
     * Shows an info popup for the tapped info button
     *
     * @param btnClick
     */
    public void onInfoClick(View btnClick) {
        // Only the email info button is handled; taps from other views do nothing. The message
        // comes from ContentHelper under the key shown, with the string resource as the fallback
        // text.
        if (btnClick.getId() == R.id.emailInfo) {
            String emailInfoMessage= ContentHelper.getJsonValue(this, ContentHelper.Key.PrepayInfoMessages, "GiftTopUpRecipientEmailInfo", getString(R.string.gift_topup_recipient_email_info));
            PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title),
                    this, emailInfoMessage, null, null, false);
        }
    }

    /**
     * Populate title value on Spinner
     */
    private void setupTitleSpinner() {
        // The resource titles are copied into a list, and entry 0 is replaced by a "Please select"
        // placeholder, so position 0 always means no title. The array must have at least one
        // entry, or set(0) throws.
        CharSequence[] titles = getResources().getTextArray(R.array.register_title_picker);

        List<CharSequence> titlesList = new ArrayList<CharSequence>();
        for (int i = 0; i < titles.length; i++) {
            titlesList.add(titles[i].toString());
        }
        titlesList.set(0, "Please select");
        SpinnerAdapter<CharSequence> titleAdapter = new SpinnerAdapter<CharSequence>(this, titlesList);

        titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        titleSpinner.setAdapter(titleAdapter);
        // Default value - nothing selected
        titleSpinner.setSelection(0);
        // Hides the soft keyboard when the spinner is touched. Returning false lets the spinner
        // still handle the touch and open its list.
        titleSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        titleSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Position 0 is the placeholder from setupTitleSpinner; any other position counts as a chosen
     * title. Focus stays on the spinner either way.
     */
    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
        if (position == 0) {
            titleSpinner.requestFocus();
            titleSelected = false;
        } else {
            titleSpinner.requestFocus();
            titleSelected = true;
        }
        updateFindButtonState();
    }

    @Override
    public void onNothingSelected(AdapterView<?> spinner) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_RETURN_HOME from a later screen is passed up to this screen's caller, and this
        // screen closes too.
        if(resultCode == RESULT_RETURN_HOME) {
            setResult(RESULT_RETURN_HOME);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bound && serviceConnection != null) {
            if (bound)
                context.unbindService(serviceConnection);
        }
    }

    /**
     * The binder is cast directly to GiftTopupSvc, so the bound service must return a binder that
     * implements that interface in this process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            giftTopupService = (GiftTopupSvc)service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            giftTopupService = null;

        }
    };

    /**
     * Checks title, first name, surname, postcode and email in that order, stopping at the first
     * failure. A failing text field gets a red border, an error message and focus; a placeholder
     * title only gets focus. Names must be letters and spaces only, so "O'Neil" fails. The
     * postcode is checked by length alone: "SW1A1AA" (7) passes and "W1A1A" (5) fails. The email
     * is trimmed before Validators.isValidEmail. The method returns true only when every check
     * passes.
     */
    static boolean validateDetails(GiftTopUpRecipientActivity giftTopUpRecipientActivity) {
        if (giftTopUpRecipientActivity.titleSpinner.getSelectedItemPosition() == 0) {
            giftTopUpRecipientActivity.titleSpinner.requestFocus();
            return false;
        }
        if (giftTopUpRecipientActivity.firstNameField.getText().toString().length() != 0 && giftTopUpRecipientActivity.firstNameField.getText().toString().matches("[a-zA-Z ]+")) {

            if (giftTopUpRecipientActivity.surNameField.getText().toString().length() != 0 && giftTopUpRecipientActivity.surNameField.getText().toString().matches("[a-zA-Z ]+")) {

                if(giftTopUpRecipientActivity.postCodeField.getText().length() < 6){
                    giftTopUpRecipientActivity.postCodeField.setBackgroundResource(R.drawable.edit_text_red_border);
                    giftTopUpRecipientActivity.postCodeField.setError("Please enter a valid Post Code.");
                    giftTopUpRecipientActivity.postCodeField.requestFocus();
                    return false;
                }

                if (giftTopUpRecipientActivity.emailField.getText().toString().length() == 0 || !Validators.isValidEmail(giftTopUpRecipientActivity.emailField.getText().toString().trim())){
                    giftTopUpRecipientActivity.emailField.setBackgroundResource(R.drawable.edit_text_red_border);
                    giftTopUpRecipientActivity.emailField.setError("Please enter a valid email id.");
                    giftTopUpRecipientActivity.emailField.requestFocus();
                    return false;
                }
                return true;

            }else {
                giftTopUpRecipientActivity.surNameField.setBackgroundResource(R.drawable.edit_text_red_border);
                giftTopUpRecipientActivity.surNameField.setError("Please enter a valid surname.");
                giftTopUpRecipientActivity.surNameField.requestFocus();
                return false;
            }
        } else {

            giftTopUpRecipientActivity.firstNameField.setBackgroundResource(R.drawable.edit_text_red_border);
            giftTopUpRecipientActivity.firstNameField.setError("Please enter a valid first name.");
            giftTopUpRecipientActivity.firstNameField.requestFocus();
            return false;
        }
    }

    /**
     * For the find button with valid details, this records the fuel label, tracks a page named
     * with it, fills requestDto and runs GiftTopupAccountTask with accountId. The DTO fields carry
     * the form values by this mapping: amount holds the fuel, accountNumber the email, cardNumber
     * the title, expiryDate the first name, securityCode the surname and reference the postcode.
     * Whatever reads the DTO must use the same mapping.
     */
    private final class FindMeterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String fuelType;
            // This local context comes from the clicked view and shadows the activity's context
            // field.
            Context context = view.getContext();

            switch (view.getId()) {
            case R.id.findMeterButton:
                if (validateDetails(GiftTopUpRecipientActivity.this)) {
                    if (gasFlag) {
                        fuelType ="Gas";
                        requestDto.setAmount("Gas");

                    } else {
                        fuelType ="Electricity";
                        requestDto.setAmount("Electricity");
                    }

                    OmnitureTracker.trackPage(context, GiftTopUpRecipientActivity.this.getString(R.string.gift_topup_screen_topup_click)+" "+ fuelType +" - Click",
                            GiftTopUpRecipientActivity.this.getString(R.string.prepay_smart_app_area));

                    requestDto.setAccountNumber(emailField.getText().toString());
                    // for title spinner value
                    requestDto.setCardNumber(titleSpinner.getSelectedItem().toString());
                    requestDto.setExpiryDate(firstNameField.getText().toString());
                    requestDto.setSecurityCode(surNameField.getText().toString());
                    requestDto.setReference(postCodeField.getText().toString());
                    requestDto.setRecurring(false);
                    // The same requestDto instance is reused on every click, and each click
                    // overwrites all of the fields set above before the task starts.
                    new GiftTopupAccountTask(context, "Get gift top up account details with post code", giftTopupService, requestDto, accountId).execute();
                }
                break;
            default:
                break;
       }
    }
}
}
