/*
 * First registration screen. It takes an email address, keeps the next button enabled only while
 * the field holds text, and checks the address when the button is tapped. A valid address starts a
 * background task that calls the account service's startRegistration. The task keeps either the
 * response or the thrown exception and acts on it back on the UI thread: on step-one success it
 * opens step two with a RegistrationSession holding the email, for an already-registered email it
 * opens the login screen, and otherwise it shows an error popup. A session passed in the launching
 * intent switches the headings to not-yet-registered wording, and that same object is passed on.
 */
package com.lantenex.android.britishgas.register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.Validators;

public class RegisterStepOneActivity extends RegistrationBaseActivity {

    /**
     * Read from the launching intent under the RegistrationSession key. It is null when none was
     * passed, and then one is created only on step-one success.
     */
    private RegistrationSession session;
    /**
     * Replaced by a new task on every valid tap of next.
     */
    private RegisterStepOneTask registerTask;
    Button nextButton;
    EditText emailField;
    // Rejects surrogate characters and other symbols (e.g. emoji) in the input
    public static InputFilter invalidCharFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                int dend) {
            // Scans only the inserted range source[start, end). A single surrogate half or
            // OTHER_SYMBOL char anywhere in it rejects the whole insertion by returning an empty
            // replacement, so a paste of two letters plus an emoji inserts nothing at all.
            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            // Null tells the framework to keep the inserted text as it is.
            return null;
        }
    };

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.register_step_one);

        // The key must match the one the caller used. A non-null session changes the title, label
        // and description texts below.
        session = getIntent().getParcelableExtra("RegistrationSession");
        if (session != null) {
            getSupportActionBar().setTitle(R.string.register_not_yet_reg_title);
            ((TextView) findViewById(R.id.email_label)).setText(R.string.register_not_yet_header);
            ((TextView) findViewById(R.id.descriptionLabel)).setText(R.string.register_not_yet_description);
        }
        emailField = (EditText) findViewById(R.id.email);
        // setFilters replaces the field's filter array, so after this the field has this filter
        // and no other.
        emailField.setFilters(new InputFilter[] { invalidCharFilter });

        nextButton = (Button) findViewById(R.id.next);
        // The watcher only reacts to later edits, so the button's starting state has to be set
        // here.
        nextButton.setEnabled(false);
        emailField.requestFocus();
        emailField.addTextChangedListener(new TextWatcher() {
            @SuppressLint("NewApi")
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit removes the red error border that nextClicked may have applied.
                emailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                if (emailField.getText().length() > 0) {
                    nextButton.setBackgroundResource(R.drawable.button_login_enable);
                    nextButton.setTextColor(Color.WHITE);
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setBackgroundResource(R.drawable.button_disable);
                    // On Marshmallow and later the getColor(int, Theme) overload is used. Older
                    // releases use the one-argument form.
                    if (!CommonUtils.isPreMarshmallow()) {
                        nextButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
                    } else {
                        nextButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                    }
                    nextButton.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });
        emailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        emailField.setOnKeyListener(new SoftKeyboardHider(emailField));
    }

    @Override
    public void trackScreen() {
        OmnitureTracker.trackPage(this, getString(R.string.registration_step_one), getString(R.string.registration_area));
    }

    public void backClicked(View v) {
        finish();
    }

    /**
     * Called when the next button is clicked.
     * 
     * @param v
     *            The next button that has been clicked.
     */
    public void nextClicked(View v) {
        // Starts false, and only the branch with a valid, non-empty address sets it true. Every
        // other path ends with the red border applied below.
        boolean valid = false;

        if (Validators.isValidEmail(emailField.getText().toString())) {
            if (emailField.getText().length() > 0) {
                valid = true;
                emailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
            } else {
                OmnitureTracker.trackDetailed(this, getString(R.string.registration_step_one), getString(R.string.registration_area),
                        getString(R.string.register_invalid_email));
                emailField.setBackgroundResource(R.drawable.edit_text_red_border);
                PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), this,
                        getString(R.string.register_invalid_email));
            }
        } else {
            OmnitureTracker.trackDetailed(this, getString(R.string.registration_step_one), getString(R.string.registration_area),
                    getString(R.string.register_invalid_email));
            PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), this,
                    getString(R.string.register_invalid_email));
            // Focus goes back to the field so the user can correct it.
            emailField.requestFocus();
        }

        if (!valid) {
            emailField.setBackgroundResource(R.drawable.edit_text_red_border);
        } else {
            String email = emailField.getText().toString();

            // If the service is not bound yet, a valid tap does nothing and shows no message.
            if (serviceBound && accountService != null) {
                registerTask = new RegisterStepOneTask(this, "Loading...", email);
                registerTask.execute();
            }
        }
    }

    /**
     * Runs startRegistration off the UI thread through doInBackground, then handles the outcome in
     * finishProgress. It uses the outer activity's accountService and session.
     */
    private final class RegisterStepOneTask extends ProgressDialogTask {

        private String email;
        private AccountRegistrationSvc.RegistrationResponse response;
        private Exception error;

        public RegisterStepOneTask(Context context, String message, String email) {
            super(context, message);

            this.email = email;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return registerAccount();
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns null, so this cast is of null and cannot fail.
            finishProgress((Void) result);
        }

        Void registerAccount() {
            // Both catch blocks only record the exception. Nothing is thrown out of the background
            // thread, and finishProgress decides what the user sees.
            try {
                response = accountService.startRegistration(email, "account_registration_one");
            } catch (ServiceException e) {
                error = e;
            } catch (Exception e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);

            // An error wins over any response, and the popup shows the exception's own message. A
            // null response shows nothing, so the user can tap again.
            if (error != null) {
                // Logging happens only in testing builds. The popup is shown in every case.
                if (BritishGasApplication.isTesting()) {
                    TestLog.error(RegisterStepOneActivity.class.getSimpleName(), "Failed to Register", error);
                }

                PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), RegisterStepOneActivity.this,
                        error.getMessage());
            } else if (response == null) {
                // do nothing
            } else {
                AccountRegistrationSvc.RegistrationStatus status = response.getStatus();
                // A response with no status shows the general failure text. RESULT_FIRST_USER is
                // set as this screen's result before that popup.
                if (status == null) {
                    // fall back to a general failure message
                    String message = getString(R.string.registration_general_failure);
                    OmnitureTracker.trackDetailed(RegisterStepOneActivity.this, getString(R.string.registration_step_one),
                            getString(R.string.registration_area), message);
                    setResult(RESULT_FIRST_USER);
                    PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepOneActivity.this,
                            message, null, RegisterStepOneActivity.this, true);
                    return;
                }
                switch (status) {
                    case STEP_ONE_SUCCESS:
                        // The incoming session is reused so that data gathered earlier travels on.
                        // Otherwise a fresh session holds only the email.
                        if (session == null)
                            session = new RegistrationSession();

                        session.setUsername(email);
                        Intent stepTwo = new Intent(RegisterStepOneActivity.this, RegisterStepTwoActivity.class);
                        stepTwo.putExtra("RegistrationSession", session);
                        // The step-two screen is started with request code 1.
                        startActivityForResult(stepTwo, 1);
                        break;
                    case EMAIL_ALREADY_REGISTERED_OAM:
                        OmnitureTracker.trackPage(RegisterStepOneActivity.this, getString(R.string.registration_already_registered_email),
                                getString(R.string.registration_area));
                        // Stores the email as the saved username before the login screen opens.
                        PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, email);
                        Intent loginIntent = new Intent(RegisterStepOneActivity.this, LoginActivity.class);
                        // loginType is passed as the value 1.
                        loginIntent.putExtra("loginType", 1);
                        startActivityForResult(loginIntent, 1);
                        // no session to add
                        setResult(RESULT_RETURN_HOME);
                        // This screen closes right after starting login, with RESULT_RETURN_HOME
                        // as its result for whatever launched it.
                        finish();
                        break;
                    default:
                        // Any other status reports the response's getUcrn() value as both the
                        // tracking detail and the popup text, and sets RESULT_FIRST_USER.
                        OmnitureTracker.trackDetailed(RegisterStepOneActivity.this, getString(R.string.registration_step_one),
                                getString(R.string.registration_area), response.getUcrn());
                        setResult(RESULT_FIRST_USER);
                        PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepOneActivity.this,
                                response.getUcrn(), null, RegisterStepOneActivity.this, true);
                }

            }
        }
    }
}
