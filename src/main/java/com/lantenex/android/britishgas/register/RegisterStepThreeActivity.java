/*
 * Third registration screen. It asks for a password twice, checks that the entries match and fall
 * within 8 to 20 characters, then shows a terms dialog whose accept button starts the final
 * background service call. An intent flag decides the setup: with it, postcode and email come from
 * step two's extras and a fresh RegistrationSession is built; without it, the session from the
 * previous step is used. The task chooses one of three service calls from that flag and from which
 * constructor built it. On STEP_THREE_SUCCESS it opens the completion screen with the session and
 * the response. Errors show a popup, and a response with a non-success status also clears both
 * password fields.
 */
package com.lantenex.android.britishgas.register;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.SoftKeyboardHider;
import com.lantenex.android.britishgas.util.Validators;

public class RegisterStepThreeActivity extends RegistrationBaseActivity {

    /**
     * Stays empty unless the temporary-code flag is set, and is passed to the task either way.
     */
    String postcode = "";
    String emailAddress = "";
    /**
     * Read in onCreateActivity, and false when the intent lacks the extra.
     */
    boolean validateTemporaryCode;
    EditText passwordField;
    private EditText passwordConfirmField;
    RegistrationSession registrationSession;
    RegisterStepThreeTask registerTask;
    private Handler handler;
    /**
     * Reset to false on every submit. It is set true only for a session whose secondary contact is
     * "CRM" and whose terms are accepted, and it is read when accept is tapped.
     */
    boolean paperlessChecked;

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.register_step_three);
        handler = new Handler();

        passwordField = (EditText) findViewById(R.id.password);
        passwordConfirmField = (EditText) findViewById(R.id.password_again);
        
        passwordConfirmField.setOnKeyListener(new SoftKeyboardHider(passwordConfirmField));

        // Need to check if we are validating code (Step 2 - without customer number)
        validateTemporaryCode = getIntent().getBooleanExtra("registerStepTwo.withoutCustomerNumber.validateTemporaryCode", false);

        // With the flag, postcode and email come from the intent and a new session holds only the
        // email (and later the password) for the completion screen's login. Without it, all data
        // comes from the session.
        if (validateTemporaryCode) {
            // get data from intent sent from Step 2
            postcode = getIntent().getStringExtra("registerStepTwo.withoutCustomerNumber.postcode");
            emailAddress = getIntent().getStringExtra("registerStepTwo.withoutCustomerNumber.emailAddress");
            registrationSession = new RegistrationSession();
            registrationSession.setUsername(emailAddress);
        } else {
            // Can be null when the extra is absent. submitClicked checks for null before storing
            // the password.
            registrationSession = getIntent().getParcelableExtra("RegistrationSession");
        }
    }

    @Override
    public void trackScreen() {
        OmnitureTracker.trackPage(this, getString(R.string.registration_step_three), getString(R.string.registration_area));
    }

    public void submitClicked(View v) {
        boolean valid = true;

        passwordConfirmField.clearFocus();
        passwordField.clearFocus();

        // The mismatch test runs first, and the length rule runs only when both entries are equal,
        // so a mismatch never reaches the length check.
        if (!passwordField.getText().toString().equals(passwordConfirmField.getText().toString())) {
            OmnitureTracker.trackDetailed(this, getString(R.string.registration_step_three), getString(R.string.registration_area),
                    getString(R.string.register_password_doesnt_match));
            valid = false;
            PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), this,
                    getString(R.string.register_password_doesnt_match));
        } else {
            String label = getString(R.string.register_password_hint);
            // Checks passwordField against a length of 8 to 20, with the three messages built from
            // the hint label. A false return marks the entry invalid and is tracked with the
            // invalid-password detail.
            if (!Validators.validateLengthWithMessages(label, "Please provide your " + label + ".",
                    label + ": Please enter a password between 8 and 20 letters and numbers.",
                    "Your " + label + " is too long.  There is a maximum of 20 characters.", passwordField, 8, 20, this)) {
                valid = false;

                OmnitureTracker.trackDetailed(this, getString(R.string.registration_step_three), getString(R.string.registration_area),
                        getString(R.string.register_password_invalid));
            }
        }
        if (!valid) {
            // Either failure empties both fields and refocuses the first, so the user has to
            // retype both.
            clearFields();
            return;
        }
        String password = passwordField.getText().toString();
        if (registrationSession != null) {
            // The password goes into the session before the dialog opens, so the completion screen
            // receives it. The task also gets its own copy.
            registrationSession.setPassword(password);
        }
        OmnitureTracker.trackPage(this, getString(R.string.registration_accept_preconfirmation), getString(R.string.registration_area));
        // Cancelable terms dialog. Only its accept button leads to the service call; cancel and
        // close just dismiss it.
        final Dialog dialog = new Dialog(this, R.style.Theme_Popup);
        dialog.setContentView(R.layout.custom_popup);
        dialog.setCancelable(true);
        TextView content = null;
        View close = null;
        Button call;
        View.OnClickListener clickListener;
        View.OnClickListener paperlessListener;

        close = dialog.findViewById(R.id.close);
        close.setVisibility(View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.title)).setText(getString(R.string.register_terms_and_conditions));
        // Hides the stock OK container so only the accept and cancel buttons are left.
        dialog.findViewById(R.id.OkContainer).setVisibility(View.GONE);
        content = (TextView) dialog.findViewById(R.id.content);

        content.setText(Html.fromHtml(getString(R.string.register_terms_content_top)));

        TextView contentBottom = (TextView) dialog.findViewById(R.id.contentBottom);
        contentBottom.setVisibility(View.VISIBLE);

        // The listener given to c.a here opens RegisterTermsActivity with ContentType
        // "TermsAndConditions".
        c.a(content, new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RegisterStepThreeActivity.this, RegisterTermsActivity.class);
                intent.putExtra("ContentType", "TermsAndConditions");
                startActivity(intent);
            }
        });
        
        paperlessListener = new View.OnClickListener() {
            public void onClick(View v) {
                paperlessChecked = ((CheckBox) v).isChecked();
            }
        };
        paperlessChecked = false;
        // The same CRM-and-terms-accepted test is repeated in the accept listener. There it picks
        // the task constructor, so the bottom text shown here matches the call that will be made.
        if (registrationSession != null && registrationSession.getSecondaryContact() != null 
        		&& registrationSession.getSecondaryContact().equals("CRM") && registrationSession.isTermsAccepted()) {
        	contentBottom.setText(Html.fromHtml(getString(R.string.register_terms_content_bottom_paperless)));
        	paperlessChecked = true;
        } else {
        	contentBottom.setText(Html.fromHtml(getString(R.string.register_terms_content_bottom)));
        }
       
        

        // This listener opens the same terms screen with ContentType "PaperlessBilling".
        c.a(contentBottom, new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RegisterStepThreeActivity.this, RegisterTermsActivity.class);
                intent.putExtra("ContentType", "PaperlessBilling");
                startActivity(intent);
            }
        });

        call = (Button) dialog.findViewById(R.id.call);
        clickListener = new View.OnClickListener() {
            public void onClick(View v) {
            	// The dialog is dismissed first. The task then starts only if the service is
            	// bound; otherwise nothing further happens.
            	dialog.dismiss();
            	if (registrationSession != null && registrationSession.getSecondaryContact() != null 
						&& registrationSession.getSecondaryContact().equals("CRM") && registrationSession.isTermsAccepted()) {
            		OmnitureTracker.trackPage(RegisterStepThreeActivity.this, getString(R.string.registration_registering), getString(R.string.registration_area));
            		if (serviceBound && accountService != null) {
            	        // The seven-argument constructor sets hasPaperlessFlag and captures
            	        // paperlessChecked and the password text as they are at tap time.
            	        registerTask = new RegisterStepThreeTask(RegisterStepThreeActivity.this, 
            	        		getString(R.string.main_menu_static_content_loading), passwordField.getText().toString(), 
            	        		postcode, emailAddress, validateTemporaryCode, paperlessChecked);
            	        
            	        registerTask.execute();
            	    }
        		} else {
                    OmnitureTracker.trackPage(RegisterStepThreeActivity.this, getString(R.string.registration_registering), getString(R.string.registration_area));
                    if (serviceBound && accountService != null) {

                        // The six-argument constructor leaves hasPaperlessFlag false, so the
                        // non-temporary path calls resendTemporaryCode.
                        registerTask = new RegisterStepThreeTask(RegisterStepThreeActivity.this, 
                        		getString(R.string.main_menu_static_content_loading), passwordField.getText().toString(), 
                        		postcode, emailAddress, validateTemporaryCode);
                        registerTask.execute();
                    }
        		}
                
            }
        };

        call.setText(R.string.register_accept);
        c.a(call, clickListener);

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        c.a(cancel, clickListener);
        c.a(close, clickListener);
        dialog.show();

    }

    public void backClicked(View v) {
        finish();
    }

    /**
     * Keeps its own copies of the inputs taken at tap time. The name fields, username and token
     * are read in the background from the outer activity's registrationSession.
     */
    private final class RegisterStepThreeTask extends ProgressDialogTask {

        private String password;
        private boolean validateTemporary;
        private AccountRegistrationSvc.RegistrationResponse response;
        private Exception error;
        private Context context;
        private String postcode;
        private String emailAddress;
        private boolean paperless;
        /**
         * True only when built by the seven-argument constructor. It chooses between the two calls
         * used when not on the temporary-code path.
         */
        private boolean hasPaperlessFlag;
        
        public RegisterStepThreeTask(Context context, String message, String password, String postcode, 
        		String emailAddress, boolean validateTemporary) {
            super(context, message);
            this.password = password;
            this.postcode = postcode;
            this.emailAddress = emailAddress;
            this.validateTemporary = validateTemporary;
            this.context = context;
        }
        
        public RegisterStepThreeTask(Context context, String message, String password, String postcode, 
        		String emailAddress, boolean validateTemporary, boolean paperless) {
            super(context, message);
            this.password = password;
            this.postcode = postcode;
            this.emailAddress = emailAddress;
            this.validateTemporary = validateTemporary;
            hasPaperlessFlag = true;
            this.paperless = paperless;
            this.context = context;
        }        

        @Override
        protected Object doInBackground(Object... params) {
            return registerAccount();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishProgress((Void) result);
        }

        Void registerAccount() {

            try {
                // If validateTemporary is set, requestTemporaryCode is called with postcode,
                // email, password and the string "true". Otherwise, with the paperless flag,
                // completeRegistrationWithCode gets the session's title, names, username, token
                // and the paperless choice. Without the flag, resendTemporaryCode gets the same
                // session fields without the paperless choice.
                if (validateTemporary) {
                    response = accountService.requestTemporaryCode(postcode, emailAddress, password, Boolean.toString(true),
                            "account_registration_three");
                } else {
                	if(hasPaperlessFlag) {
                		response = accountService.completeRegistrationWithCode(registrationSession.getTitle(), 
                                registrationSession.getFirstName(), registrationSession.getSurname(), 
                                registrationSession.getUsername(), password, registrationSession.getAccountToken(), paperless, 
                                "account_registration_three");                		
                	} else {
                		response = accountService.resendTemporaryCode(registrationSession.getTitle(), 
                                registrationSession.getFirstName(), registrationSession.getSurname(), 
                                registrationSession.getUsername(), password, registrationSession.getAccountToken(), 
                                "account_registration_three");                		
                	}                    
                } 
            } catch (ServiceException e) {
                // Exceptions are stored rather than thrown, so finishProgress can report them on
                // the UI thread.
                error = e;
            } catch (Exception e) {
                error = e;
            }

            return null;
        }

        @Override
        protected void finishProgress(Void result) {
            super.finishProgress(result);

            // An error wins over any response. Its message is used both as the tracking detail and
            // as the popup text.
            if (error != null) {
                TestLog.error(RegisterStepThreeActivity.class.getSimpleName(), "Failed to Register", error);
                OmnitureTracker.trackDetailed(context, getString(R.string.registration_step_three),
                        getString(R.string.registration_area), error.getMessage());

                PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), RegisterStepThreeActivity.this,
                        error.getMessage());
            } else if (response != null) {
                // depending on the status:
                AccountRegistrationSvc.RegistrationStatus status = response.getStatus();

                // A null response or a null status shows nothing and leaves the fields as they
                // are, so the user can submit again.
                if (status != null) {
                    switch (status) {
                        case STEP_THREE_SUCCESS:
                            Intent intent = new Intent(RegisterStepThreeActivity.this, RegistrationCompleteActivity.class);
                            // On the temporary-code path the session carries only the email and
                            // password.
                            intent.putExtra("RegistrationSession", registrationSession);
                            // The response is passed along with the session under step two's key
                            // name.
                            intent.putExtra("registerStepTwo.withoutCustomerNumber.response", response);
                            // The completion screen is started with request code 1.
                            startActivityForResult(intent, 1);
                            break;
                        default:
                            OmnitureTracker.trackEvent(RegisterStepThreeActivity.this,
                                    getString(R.string.registration_postconfirm_error), getString(R.string.registration_area),
                                    getString(R.string.registration_failure));
                            OmnitureTracker.trackDetailed(RegisterStepThreeActivity.this,
                                    getString(R.string.registration_postconfirm_error), getString(R.string.registration_area),
                                    response.getUcrn());
                            // Sets RESULT_RETURN_HOME as this screen's result. The popup shows the
                            // response's getUcrn() value, and the fields are then cleared for a
                            // fresh attempt.
                            setResult(RESULT_RETURN_HOME);
                            PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
                                    RegisterStepThreeActivity.this, response.getUcrn(), null, null, true);
                            clearFields();
                    }
                }

            }
        }

    }

    /**
     * Empties both password fields and puts focus back on the first. It does not touch any
     * password already stored in the session.
     */
    private void clearFields() {
        passwordField.setText("");
        passwordConfirmField.setText("");
        passwordField.requestFocus();

    }

}
