/*
 * Second registration step: the user enters a customer reference number, and the screen asks the
 * bound registration service to match it with the name details already held in the
 * RegistrationSession from the launching intent. onCreateActivity wires the field so the verify
 * button is enabled only while text is present. nextClicked validates the number and starts
 * FindAccountTask, whose finishProgress routes the result. A match copies the details into the
 * session and opens step three, an already-registered result sends the user to login, and other
 * outcomes show an error popup.
 */
package com.lantenex.android.britishgas.register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.Validators;

/**
 * Account registration screen number 2
 *
 */
public class RegisterStepTwoWithCustomerNumber extends RegistrationBaseActivity {
    EditText customerNumberField;
    Button verifyButton;
    
    private TextView emailLabel;

    private RegistrationSession session;
    /**
     * Holds the task created in nextClicked; each valid click replaces it with a new task.
     */
    private FindAccountTask findAccountTask;
    private String email;
    
    private LinearLayout detailsLayout;

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.register_step_two_verify_details);
        // The previous screen must supply the session under this key, because it is dereferenced
        // below without a null check.
        this.session = getIntent().getParcelableExtra("RegistrationSession");
        this.detailsLayout = (LinearLayout) findViewById(R.id.layout2);
        this.detailsLayout.setVisibility(View.VISIBLE);
        this.customerNumberField = (EditText) findViewById(R.id.enterDetailsEditText);
        this.customerNumberField.setHint(getString(R.string.register_hint_customer_reference_number));
        // Caps input at 18 characters, so longer pasted text is cut by the filter.
        customerNumberField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(18)});
        // Runs on every edit, including the programmatic setText below, so it relies on
        // verifyButton being assigned before that call.
        this.customerNumberField.addTextChangedListener(new TextWatcher() {
            
            @Override
            @SuppressLint("NewApi")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                // Clears the red error border that nextClicked applies after a failed validation
                // as soon as the user edits again.
                customerNumberField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                if (customerNumberField.getText().length() > 0) {
                    verifyButton.setBackgroundResource(R.drawable.button_login_enable);
                    verifyButton.setTextColor(Color.WHITE);
                    verifyButton.setEnabled(true);
                } else {
                    verifyButton.setBackgroundResource(R.drawable.button_disable);
                    // From Marshmallow on, the theme-aware getColor overload is used, with a null
                    // theme; older releases only have the single-argument form.
                    if (!CommonUtils.isPreMarshmallow()) {
                        verifyButton.setTextColor(getResources().getColor(R.color.disable_button_text_color,null));
                    } else {
                        verifyButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                    }                    
                    verifyButton.setEnabled(false);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        // Must be found before the prefill below, since setText fires the watcher, which
        // dereferences verifyButton.
        this.verifyButton = (Button) findViewById(R.id.btnVerifyDetails);

        // Restores a number entered earlier, for example when coming back from step three, and
        // through the watcher this also enables the button.
        if (this.session.getCustomerNumber() != null) {
            this.customerNumberField.setText(this.session.getCustomerNumber());
        }

        this.verifyButton.setText(getString(R.string.register_continue_to_create_password));

        this.emailLabel = (TextView) findViewById(R.id.email_label);

        this.email = session.getUsername();

        this.emailLabel.setText(email);
        this.customerNumberField.requestFocus();
        customerNumberField.setOnKeyListener(new SoftKeyboardHider(customerNumberField));
    }

    @Override
    public final void trackScreen() {
        super.trackScreen();
        OmnitureTracker.trackPage(this, getString(R.string.registration_step_two_with_customer_number),
                getString(R.string.registration_area));
    }


    /**
     * Button handler. An invalid number gets a red border and no request. A valid one starts
     * FindAccountTask only when the base class recorded a successful bind and its connection
     * callback has delivered the service, so a click before onServiceConnected does nothing.
     */
    public void nextClicked(View view) {
        String buttonText = getString(R.string.register_continue_to_create_password);

        boolean validityOfField = true;
        if (!Validators.validateCustomerRef(customerNumberField, this)) {
            customerNumberField.setBackgroundResource(R.drawable.edit_text_red_border);
            validityOfField = false;
        }

        if (validityOfField && serviceBound && accountService != null) {
            // Title and names come from the session filled by the earlier step; only the customer
            // number is read from the field.
            this.findAccountTask = new FindAccountTask(this, "Finding account(s)",
                    session.getTitle(), session.getFirstName(), session.getSurname(),
                    customerNumberField.getText().toString());
            this.findAccountTask.execute();
        }

    }

    // async task
    private final class FindAccountTask extends ProgressDialogTask {
        private String title;
        private String firstName;
        private String surname;
        private String customerNumber;
        private Context context;

        private AccountRegistrationSvc.RegistrationResponse response;
        private Exception exception;

        public FindAccountTask(Context context, String text, String title, String firstName,
                String surname, String customerNumber) {
            super(context, text);
            this.title = title;
            this.firstName = firstName;
            this.surname = surname;
            this.customerNumber = customerNumber;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Any exception is stored rather than thrown, so finishProgress can report it together
            // with the response.
            try {
                response = accountService.submitAccountDetails(title, firstName, surname,
                        customerNumber, "account_registration_two");
                
            } catch (Exception e) {
                exception = e;
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Forwards to finishProgress, which lets the superclass end its progress display
            // before acting on the outcome.
            finishProgress((Void) result);
        }

        @Override
        protected final void finishProgress(final Void result) {
            super.finishProgress(result);
            // A result counts only with no exception and a non-null response; any other
            // combination goes to the general-failure popup in the else branch.
            if (exception == null && response != null) {
                Intent intent;
                
                switch (response.getStatus()) {
                    // Match found: the entered details, the temporary code as account token, the
                    // returned email as secondary contact and the cached flag as terms-accepted
                    // state go into the session, which is parcelled to step three.
                    case STEP_TWO_SUCCESS:
                        //go to create password
                        intent = new Intent(RegisterStepTwoWithCustomerNumber.this, RegisterStepThreeActivity.class);
                        session.setTitle(title);
                        session.setFirstName(firstName);
                        session.setSurname(surname);
                        session.setCustomerNumber(customerNumber);
                        session.setAccountToken(response.getTemporaryCode());
                        session.setSecondaryContact(response.getEmail());
                        session.setTermsAccepted(response.isCached());
                        intent.putExtra("RegistrationSession", session);
                        startActivityForResult(intent, 1);
                        break;
                    // The number already belongs to an online account: the returned reference is
                    // stored as the saved username, login opens with loginType 2, and this screen
                    // finishes with RESULT_RETURN_HOME.
                    case UCRN_ALREADY_REGISTERED_OAM:
                        OmnitureTracker.trackPage(context, getString(R.string.registration_already_registered_ucrn),
                                getString(R.string.registration_area));
                        
                        PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, response.getReference());
                        intent = new Intent(RegisterStepTwoWithCustomerNumber.this, LoginActivity.class);
                        intent.putExtra("loginType", 2);
                        startActivityForResult(intent, 1);
                        setResult(RESULT_RETURN_HOME);
                        finish();
                        break;
                    // Recoverable outcomes: the response's ucrn text is shown in a closable popup,
                    // and the user stays here to correct the number.
                    case UCRN_ALREADY_REGISTERED_FROZEN:
                    case UCRN_ALREADY_REGISTERED_SAINS:
                    case EMPTY_FIELDS:
                    case INVALID_FIELDS:
                    case NO_MATCH_IN_SIEBEL:
                    case NO_VALID_ACCOUNTS:
                        OmnitureTracker.trackDetailed(context, getString(R.string.registration_step_two_error),
                                getString(R.string.registration_area), response.getUcrn());
                        PopupDialogs.showPopupWithClose(
                                getString(R.string.popup_error_title_generic),
                                RegisterStepTwoWithCustomerNumber.this, response.getUcrn());
                        break;
                    // Any other status sets RESULT_RETURN_HOME before the popup, so the caller
                    // receives that result when this screen ends.
                    default:
                        OmnitureTracker.trackDetailed(context, getString(R.string.registration_step_two_error),
                                getString(R.string.registration_area), response.getUcrn());
                        setResult(RESULT_RETURN_HOME);
                        PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), 
                                RegisterStepTwoWithCustomerNumber.this,
                                response.getUcrn(), null, null, true);
                        break;
                }
            } else {
                // Exception or missing response: the general failure text is tracked and shown,
                // and RESULT_RETURN_HOME is set as well.
                OmnitureTracker.trackDetailed(context, getString(R.string.registration_step_two_error),
                        getString(R.string.registration_area), getString(R.string.registration_general_failure));
                setResult(RESULT_RETURN_HOME);
                PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), 
                        RegisterStepTwoWithCustomerNumber.this,
                        getString(R.string.registration_general_failure), null, null, true);
            }
        }
    }
}
