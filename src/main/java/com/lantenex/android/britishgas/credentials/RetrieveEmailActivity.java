/*
 * Lets a customer recover their account email by entering a title, first name, surname and
 * customer reference. nextClicked validates the fields in order and stops at the first failure,
 * marking that field with a red border; editing any field clears all the borders. When the
 * inherited credentials service is connected, a ForgottenEmailTask calls forgottenEmail off the UI
 * thread and stores either the result or the thrown exception, and finishProgress then picks the
 * outcome. A success sets result code 1 and shows the returned message, an unregistered reference
 * opens registration prefilled with the entered details, and every other case shows an error
 * popup.
 */
package com.lantenex.android.britishgas.credentials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.register.RegisterStepOneActivity;
import com.lantenex.android.britishgas.register.RegistrationSession;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.UserCredentialsSvc;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.SpinnerAdapter;
import com.lantenex.android.britishgas.util.Validators;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on UserCredentialsBaseActivity to bind the credentials service on start; the bound flag
 * and the credentialsService field used by nextClicked and the task come from there.
 */
public class RetrieveEmailActivity extends UserCredentialsBaseActivity {

    private Spinner titleSpinner;
    EditText customerReferenceInput;
    EditText firstNameInput;
    EditText surnameInput;
    /**
     * Holds the most recently started lookup; each valid tap on Next replaces it with a new task.
     */
    private ForgottenEmailTask retrieveTask;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.retrieve_email);

        titleSpinner = (Spinner) this.findViewById(R.id.title);
        // Spinners do not take focus in touch mode by default, so both flags are set to let
        // requestFocus, here and in nextClicked, actually move focus to the title picker.
        titleSpinner.setFocusable(true);
        titleSpinner.setFocusableInTouchMode(true);
        titleSpinner.requestFocus();


        customerReferenceInput = (EditText) this.findViewById(R.id.customerReferenceNumber);
        firstNameInput = (EditText) this.findViewById(R.id.firstName);
        surnameInput = (EditText) this.findViewById(R.id.surname);

        // One watcher is shared by all three text fields: any keystroke in any of them resets
        // every field to the normal edit box background, which removes the red border nextClicked
        // puts on a failing field.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // nothing to be done here
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to be done here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                firstNameInput.setBackgroundResource(
                        android.R.drawable.editbox_background_normal);
                surnameInput.setBackgroundResource(
                        android.R.drawable.editbox_background_normal);
                customerReferenceInput.setBackgroundResource(
                        android.R.drawable.editbox_background_normal);
            }
        };

        firstNameInput.addTextChangedListener(textWatcher);
        surnameInput.addTextChangedListener(textWatcher);
        customerReferenceInput.addTextChangedListener(textWatcher);
        customerReferenceInput.setOnKeyListener(new SoftKeyboardHider(customerReferenceInput));


        // Create an ArrayAdapter using the string array and a default spinner layout
        CharSequence[] stringArray = getResources().getTextArray(R.array.register_title_picker);
        // The resource array yields CharSequence items, so each is converted to String for the
        // SpinnerAdapter list, keeping the array order.
        List<String> arrayList = new ArrayList<>();
        for (int i = 0; i < stringArray.length; i++) {
            arrayList.add(stringArray[i].toString());
        }
        ArrayAdapter<String> adapter =
                new SpinnerAdapter<>(this, arrayList);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        titleSpinner.setAdapter(adapter);

        // Hides the soft keyboard whenever the title picker is touched, so the keyboard opened for
        // a text field does not stay over the drop-down.
        titleSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Returning false leaves the touch unconsumed, so the spinner still handles it and
                // opens its list.
                return false;
            }
        });
    }

    @Override
    public final void trackScreen() {
        OmnitureTracker.trackPage(this, this.getString(R.string.forgotton_email),
                this.getString(R.string.forgotten_details_area));
    }

    public void backClicked(View view) {
        finish();
    }

    /**
     * Runs on the Next button. The checks form an else-if chain, so at most one error is reported
     * per tap: with an empty first name and a bad reference, only the first name is flagged until
     * it is fixed.
     */
    public void nextClicked(View view) {

        // Starts true and is cleared by whichever check fails first; a selected item whose text is
        // "Title" counts as no title chosen.
        boolean fieldsValid = true;

        // validate fields
        if (titleSpinner.getSelectedItem().toString().equals("Title")) {
            OmnitureTracker.trackDetailed(this, this.getString(R.string.forgotton_email),
                    this.getString(R.string.forgotten_details_area),
                    getString(R.string.register_invalid_title));
            PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), this,
                    getString(R.string.register_invalid_title));
            titleSpinner.requestFocus();
            fieldsValid = false;
        } else if (!Validators.validateLength(getString(R.string.register_first_name),
                firstNameInput, 1, 40, this)) {
            // Validators checks the name length against the bounds 1 and 40; on failure only the
            // red border is added here.
            firstNameInput.setBackgroundResource(R.drawable.edit_text_red_border);
            fieldsValid = false;
        } else if (!Validators.validateLength(getString(R.string.register_surname),
                surnameInput, 1, 40, this)) {
            surnameInput.setBackgroundResource(R.drawable.edit_text_red_border);
            fieldsValid = false;
        } else if (!Validators
                .validateCustomerRef(customerReferenceInput, this)) {
            customerReferenceInput.setBackgroundResource(R.drawable.edit_text_red_border);
            fieldsValid = false;
        }

        if (!fieldsValid) {
            return;
        }
        // retrieve the email
        if (!bound || credentialsService == null) {
            // bound only records that bindService accepted the request; credentialsService is
            // filled in later by the connection callback, so a tap before it arrives lands here
            // and no request is sent.
            Toast.makeText(this, "Not bound", Toast.LENGTH_LONG).show();
        } else {
            // The field values are copied to strings now, so the background work never reads the
            // views; the same values later seed the registration session.
            retrieveTask = new ForgottenEmailTask(this, "Loading...",
                    titleSpinner.getSelectedItem().toString(), firstNameInput.getText()
                    .toString(), surnameInput.getText().toString(),
                    customerReferenceInput.getText().toString());
            retrieveTask.execute();
        }
    }

    public void helpClicked(View view) {
        PopupDialogs.showAccountNumberPopup(this);
    }

    /**
     * Runs the lookup behind a progress dialog. fetchForgottenEmail stores either result or error,
     * and finishProgress reads those fields to choose one of its branches.
     */
    private final class ForgottenEmailTask extends ProgressDialogTask<Void, Void, Void> {
        private String title;
        private String firstName;
        private String surname;
        private String customerReference;
        private Exception error;
        private UserCredentialsSvc.ForgottenEmailResult result;

        public ForgottenEmailTask(Context context, String dialogText, String title,
                                  String firstName, String surname, String customerReference) {
            super(context, dialogText);
            this.title = title;
            this.firstName = firstName;
            this.surname = surname;
            this.customerReference = customerReference;
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);
            // Order matters: a thrown exception is handled first, then a missing result, and only
            // then the status carried by the result.
            if (error != null) {

                OmnitureTracker.trackDetailed(RetrieveEmailActivity.this,
                        RetrieveEmailActivity.this.getString(R.string.forgotton_email), RetrieveEmailActivity.this.getString(R.string.forgotten_details_area), error.getMessage());
                PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
                        RetrieveEmailActivity.this, error.getMessage(), null,
                        RetrieveEmailActivity.this, true);
            } else if (this.result == null) {

                OmnitureTracker.trackDetailed(RetrieveEmailActivity.this,
                        RetrieveEmailActivity.this.getString(R.string.forgotton_email),
                        RetrieveEmailActivity.this.getString(R.string.forgotten_details_area),
                        RetrieveEmailActivity.this
                                .getString(R.string.credentials_forgotten_email_error));
                PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
                        RetrieveEmailActivity.this,
                        getString(R.string.credentials_forgotten_email_error), null,
                        RetrieveEmailActivity.this, true);
            } else {
                switch (this.result.getStatus()) {
                    case SUCCESS:

                        OmnitureTracker.trackSection(RetrieveEmailActivity.this,
                                RetrieveEmailActivity.this.getString(R.string.forgotten_details_area), RetrieveEmailActivity.this.getString(R.string.retrieve_email_success));
                        // Sets result code 1 for an activity that started this one for a result,
                        // before showing the message returned by the service.
                        setResult(1);
                        PopupDialogs.showPopupWithIntent(getString(
                                R.string.credentials_retrieve_email_success_popup_title),
                                RetrieveEmailActivity.this, this.result.getMessage(), null,
                                RetrieveEmailActivity.this, false);
                        break;

                    case UCRN_NOT_REGISTERED:
                        // add values into the registration session and display their information
                        // in next screen
                        RegistrationSession session = new RegistrationSession();
                        session.setTitle(title);
                        session.setFirstName(firstName);
                        session.setSurname(surname);
                        session.setCustomerNumber(customerReference);
                        Intent intent = new Intent(RetrieveEmailActivity.this,
                                RegisterStepOneActivity.class);
                        intent.putExtra("RegistrationSession", session);
                        // The service message is shown as a toast and registration starts; this
                        // screen is not finished, so Back returns to it.
                        Toast.makeText(RetrieveEmailActivity.this, this.result.getMessage(),
                                Toast.LENGTH_LONG).show();

                        startActivity(intent);
                        break;

                    // Any other status is treated as a failure: its message is both tracked and
                    // shown in an error popup.
                    default:
                        OmnitureTracker.trackDetailed(RetrieveEmailActivity.this,
                                RetrieveEmailActivity.this.getString(R.string.forgotton_email),
                                RetrieveEmailActivity.this.getString(R.string.forgotten_details_area),
                                this.result.getMessage());
                        PopupDialogs
                                .showPopupWithIntent(getString(R.string.popup_error_title_generic),
                                        RetrieveEmailActivity.this, this.result.getMessage(), null,
                                        RetrieveEmailActivity.this, true);
                        break;
                }
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            return fetchForgottenEmail();
        }

        /**
         * Every exception, ServiceException included, is kept in error instead of escaping the
         * background thread; result then stays null and finishProgress reports the exception's
         * message.
         */
        private Void fetchForgottenEmail() {
            try {

                // The argument order differs from the constructor: the customer reference comes
                // first here.
                this.result = credentialsService.forgottenEmail(customerReference, title,
                        firstName, surname);

            } catch (ServiceException e) {
                error = e;
            } catch (Exception e1) {
                error = e1;
            }
            // Always returns null because the task's result type is Void; the outcome travels
            // through the result and error fields.
            return null;
        }

    }

}
