/*
 * Handles the step-two path in which the user types a temporary code sent to their email. The
 * email and postcode arrive as query parameters of the intent's data URI. The verify button starts
 * a TemporaryCodeTask, which sends postcode, code and email through the bound accountService on a
 * background thread and keeps either the exception or the response in its fields. finishProgress
 * then branches on the response status. Success opens step three, a listed set of failures shows a
 * closable popup, an already-registered status stores the login id and opens login, and everything
 * else shows a general error popup, with each outcome tracked.
 */
package com.lantenex.android.britishgas.register;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

public class RegisterSetTemporaryCode extends RegistrationBaseActivity
{
    private EditText temporaryCodeField;
    private TemporaryCodeTask task;
    private String email;
    private String postcode;
    private TextView  emailLabel;

    @Override
    public final void onCreateActivity(Bundle savedInstanceState)
    {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.register_step_two_temporary_code);

        final Intent intent = getIntent();
        final Uri emailUri = intent.getData();
        // The data URI must be non-null. getQueryParameter returns null for a missing parameter,
        // so email or postcode can be null here.
        email = emailUri.getQueryParameter("email");
        emailLabel = (TextView)findViewById(R.id.email_label);
        emailLabel.setText(email);
        TestLog.debug("RegisterSetTemporaryCode", " Email address sent is : " + email);
        postcode = emailUri.getQueryParameter("postcode");
        TestLog.debug("RegisterSetTemporaryCode", " Post code sent is : " + postcode);

        temporaryCodeField = (EditText) findViewById(R.id.temporaryCode);
        temporaryCodeField.requestFocus();
    }

    @Override
    public final void trackScreen()
    {

        OmnitureTracker.trackSection(this, getString(R.string.registration_area),getString(R.string.registration_step_two_email_me_temporary_code));
    }

    public void nextClicked(View v)
    {
        int id = v.getId();

        // Only the verify button is handled; clicks from other views do nothing.
        if (id == R.id.btnVerifyDetails)
        {
            TestLog.debug("RegisterSetTemporaryCode", " Continue onto your options ");
            String temporary_code = temporaryCodeField.getText().toString();

            // When the registration service is not bound yet, the click is silently ignored and no
            // request is sent.
            if (serviceBound && accountService != null)
            {
                task = new TemporaryCodeTask(this, "Finding account(s)", postcode, temporary_code ,email);
                task.execute();
            }        
        }
    }

    private final class TemporaryCodeTask extends ProgressDialogTask<Void, Void, Void>
    {
        @Override
        protected final Void doInBackground(Void... params)
        {
            // Runs on the worker thread. It always returns null, because the outcome travels back
            // through the error and response fields.
            return requestRegistration();
        }

        @Override
        protected final void onPostExecute(Void o)
        {
            // Runs on the UI thread after the background work and hands control to finishProgress,
            // which reads the fields set by requestRegistration.
            finishProgress(o);
        }

        private String postcode;
        private String temporaryCode;
        private String email;

        private Exception error;
        private AccountRegistrationSvc.RegistrationResponse response;

        public TemporaryCodeTask(Context context, String title, String postcode, String temporaryCode, String email)
        {
            super(context, title);
            this.postcode = postcode;
            this.temporaryCode = temporaryCode;
            this.email = email;
        }

        private Void requestRegistration()
        {
            try
            {
                // Any exception is caught and kept so that finishProgress can show a popup instead
                // of the task failing. "account_registration_two" is passed as the step
                // identifier.
                response = accountService.submitCustomerDetails(postcode, temporaryCode, email, "account_registration_two");
            }
            catch (Exception e)
            {
                error = e;
            }

            return null;
        }

        @Override
        protected final void finishProgress(Void o)
        {
            super.finishProgress(o);

            // A thrown exception and a null response are treated alike and show the
            // general-failure message.
            if (error != null || response == null)
            {
                OmnitureTracker.trackDetailed(RegisterSetTemporaryCode.this,
                            getString(R.string.registration_step_two_error), 
                            getString(R.string.registration_area),
                            getString(R.string.registration_general_failure));
                    
                PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterSetTemporaryCode.this, 
                        getString(R.string.registration_general_failure), null, null, true);
            }
            else
            {
                // Handle result
                switch (response.getStatus())
                {
                    case STEP_TWO_SUCCESS:
                        // Navigate to step 3
                    	final Intent intent = new Intent(RegisterSetTemporaryCode.this, RegisterStepThreeActivity.class);
                        // Step three receives no RegistrationSession on this path, only these
                        // three extras. The typed temporary code itself is not forwarded.
                        intent.putExtra("registerStepTwo.withoutCustomerNumber.postcode", postcode);
                        intent.putExtra("registerStepTwo.withoutCustomerNumber.emailAddress", email);
                        intent.putExtra("registerStepTwo.withoutCustomerNumber.validateTemporaryCode", true);
                        startActivityForResult(intent, 1);
                        break;                    
                    case STEP_TWO_TEMPORARY_CODE_NO_ERROR_RETURNED:
                    case NO_VALID_ACCOUNTS:
                    case NO_MATCH_IN_SIEBEL:                    
                    case INVALID_FIELDS:
                    case EMPTY_FIELDS:
                    case UCRN_ALREADY_REGISTERED_FROZEN:
                    case UCRN_ALREADY_REGISTERED_SAINS:
                        // For these statuses, response.getUcrn() is used both as the tracking
                        // detail and as the popup's message text.
                        OmnitureTracker.trackDetailed(RegisterSetTemporaryCode.this,
                                    getString(R.string.registration_step_two_error), 
                                    getString(R.string.registration_area),
                                    response.getUcrn());
                        
                        PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), RegisterSetTemporaryCode.this, 
                                response.getUcrn());
                        break;                    
                    case UCRN_ALREADY_REGISTERED_OAM:
                        OmnitureTracker.trackSection(RegisterSetTemporaryCode.this, 
                                    getString(R.string.registration_area),
                                    getString(R.string.registration_already_registered_ucrn));
                        
                        final String loginId = response.getReference();
                        // The response reference is stored as the USERNAME property before
                        // LoginActivity starts.
                        PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, loginId);
                        
                        Intent intentObj = new Intent(RegisterSetTemporaryCode.this, LoginActivity.class);
                        intentObj.putExtra("loginType", 2);
                        startActivityForResult(intentObj, 1);
                        // Sets the return-home result and closes this screen so that it is not
                        // left under the login screen.
                        setResult(RESULT_RETURN_HOME);
                        // don't want to return to this screen...
                        finish();
                        break;
                    default:
                        // Any status not listed above, including unknown ones, uses the error
                        // popup variant with an intent.
                        OmnitureTracker.trackDetailed(RegisterSetTemporaryCode.this,
                                getString(R.string.registration_step_two_error), 
                                getString(R.string.registration_area),
                                response.getUcrn());
                        
                        // handles all other unknown failures
                        PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterSetTemporaryCode.this, 
                                response.getUcrn(), null, null, true);
                        break;
                }
            }
        }
    }
}
