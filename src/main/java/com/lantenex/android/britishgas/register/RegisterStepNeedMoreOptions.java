/*
 * Handles the step-two path in which the user enters a customer reference number instead of a
 * temporary code. The RegistrationSession from the intent supplies the username label, an optional
 * prefilled reference and the name fields. A text watcher enables Verify only while the reference
 * field is non-empty. Verify first checks the reference with Validators and then runs
 * NeedMoreOptionsTask, which submits title, first name, surname and reference through
 * accountService on a background thread. On success the task writes those values and the returned
 * temporary code into the session before passing it to step three. Other statuses show error
 * popups or redirect to login. The Call us button either offers to place a call or explains that
 * calling is unavailable.
 */
package com.lantenex.android.britishgas.register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class RegisterStepNeedMoreOptions extends RegistrationBaseActivity
{
    private RegistrationSession session;
    EditText referenceNumberField;
    private Button callUsButton;
    Button verifyButton;
    private NeedMoreOptionsTask task;
    private TextView emailLabel;

    @Override
    public final void onCreateActivity(Bundle savedInstanceState)
    {
        super.onCreateActivity(savedInstanceState);

        // The session must be present, because the username and customer number are read from it
        // below without a null check.
        session = getIntent().getParcelableExtra("RegistrationSession");

        setContentView(R.layout.register_step_two_need_more_options);

        // Set email
        emailLabel = (TextView) findViewById(R.id.email_label);
        emailLabel.setText(session.getUsername());

        callUsButton = (Button) findViewById(R.id.btnCallUs);
        verifyButton = (Button) findViewById(R.id.btnVerifyDetails);
        // Verify starts disabled; only the text watcher below turns it on.
        verifyButton.setEnabled(false);
        
		// Showing call us text according to telephony feature
        if (CommonUtils.hasTelephony(this))
        {
            callUsButton.setText(getString(R.string.register_button_call_us));
        }
        else
        {
            callUsButton.setText(getString(R.string.registration_call_us_number));
        }

		referenceNumberField = (EditText)findViewById(R.id.customerReferenceNumberEditText);

        // Prefills the reference only when the session already holds a customer number.
        if (session.getCustomerNumber() != null)
        {
            referenceNumberField.setText(session.getCustomerNumber());
        }

        referenceNumberField.addTextChangedListener(new TextWatcher()
		{
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @SuppressLint("NewApi")
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each edit clears the red error border that a failed validation applies in
                // nextClicked.
                referenceNumberField.setBackgroundResource(android.R.drawable.editbox_background_normal);

                // Any non-empty text enables Verify with the enabled style, and deleting the last
                // character disables and greys it again.
                if (referenceNumberField.getText().length() > 0)
                {
                    verifyButton.setBackgroundResource(R.drawable.button_login_enable);
                    verifyButton.setTextColor(Color.WHITE);
                    verifyButton.setEnabled(true);
                }
                else
                {
                    verifyButton.setBackgroundResource(R.drawable.button_disable);
                    // On Marshmallow and later, the two-argument getColor overload with a theme is
                    // used, otherwise the older single-argument one. The NewApi suppression above
                    // covers the newer overload.
                    if (!CommonUtils.isPreMarshmallow())
                        verifyButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
                    else
                        verifyButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                    verifyButton.setEnabled(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
        });
		
		referenceNumberField.requestFocus();
        referenceNumberField.setOnKeyListener(new SoftKeyboardHider(referenceNumberField));
    }

    @Override
    public final void trackScreen()
    {
        super.trackScreen();

        OmnitureTracker.trackSection(this, getString(R.string.registration_area),getString(R.string.registration_step_two_need_more_options));

    }

    public void nextClicked(View v)
    {
        boolean validateFlag = true;
        int id = v.getId();

        // Both buttons share this handler, and the pressed view's id picks the branch.
        if (id == R.id.btnCallUs)
        {
            if (CommonUtils.hasTelephony(this))
            {
                String contactNumber = getString(R.string.registration_call_us_number);
                // Builds an ACTION_CALL intent for the configured number, which is handed to the
                // call popup rather than started here.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactNumber));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PopupDialogs.showCallPopup(RegisterStepNeedMoreOptions.this, getString(R.string.app_name), getString(R.string.make_call),
                        contactNumber, intent);
            }
            else
            {
            	// Without telephony, Marshmallow and later show a call-permission popup, while
            	// older versions show a plain "call not available" message.
            	if(!CommonUtils.isPreMarshmallow())
            	{
            		PopupDialogs.showPermissionPopup(getString(R.string.permission_info_overlay_title), RegisterStepNeedMoreOptions.this, getString(R.string.permission_info_overlay_message_call));
            	}
            	else
            		PopupDialogs.showSimplePopup(RegisterStepNeedMoreOptions.this,
                            getString(R.string.contact_us_message_details_title), getString(R.string.call_not_available),
                            getString(R.string.popup_ok_button));
            }
        }
        else if (id == R.id.btnVerifyDetails)
        {
            getString(R.string.register_continue_to_create_password);
            // A failed validation marks the field red and stops the request. The mark stays until
            // the next edit triggers the text watcher.
            if (!Validators.validateCustomerRef(referenceNumberField, RegisterStepNeedMoreOptions.this))
            {
                referenceNumberField.setBackgroundResource(R.drawable.edit_text_red_border);
                validateFlag = false;
            }

            if (validateFlag)
            {
                // When the service is not bound, a valid reference still sends nothing and shows
                // no message.
                if (serviceBound && accountService != null)
                {
                    // The task carries the session's title, first name and surname, which the
                    // success branch writes back to the session.
                    task = new NeedMoreOptionsTask(this, "Finding account(s)", session.getTitle(), session.getFirstName(), session
                            .getSurname(), referenceNumberField.getText().toString());
                    task.execute();
                }
            }
        }
    }

    private final class NeedMoreOptionsTask extends ProgressDialogTask<Void, Void, Void>
    {
        @Override
        protected final Void doInBackground(Void... params)
        {
            return requestRegistration();
        }

        @Override
        protected final void onPostExecute(Void o)
        {
            finishProgress(o);
        }

        private String title;
        private String firstName;
        private String surname;
        private String referenceNumber;

        /**
         * Set on the worker thread by requestRegistration and read only in finishProgress once the
         * task completes.
         */
        private Exception error;
        private AccountRegistrationSvc.RegistrationResponse response;

        public NeedMoreOptionsTask(Context context, String waitMessage, String title, String firstName, String surname, String referenceNumber)
        {
            super(context, waitMessage);
            this.title = title;
            this.firstName = firstName;
            this.surname = surname;
            this.referenceNumber = referenceNumber;
        }

        private Void requestRegistration()
        {
            try
            {
                // Submits the name fields and reference with the same step identifier as the
                // temporary-code path; any exception is kept in error.
                response = accountService.submitAccountDetails(title, firstName, surname, referenceNumber, "account_registration_two");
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

            // A thrown exception and a null response both lead to the general-failure popup.
            if (error != null || response == null)
            {
                OmnitureTracker.trackDetailed(RegisterStepNeedMoreOptions.this,
                        getString(R.string.registration_step_two_error), 
                        getString(R.string.registration_area),
                        getString(R.string.registration_general_failure));

                PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepNeedMoreOptions.this, 
                        getString(R.string.registration_general_failure), null, null, true);
            }
            else
            {
                // Handle result
                switch (response.getStatus())
                {
                    case STEP_TWO_SUCCESS:
                        // Navigate to step 3
                        Intent intent = new Intent(RegisterStepNeedMoreOptions.this, RegisterStepThreeActivity.class);
                        // Only on success are the submitted values copied into the session. The
                        // reference becomes the customer number and the response's temporary code
                        // becomes the account token, and that session is what step three receives.
                        session.setTitle(title);
                        session.setFirstName(firstName);
                        session.setSurname(surname);
                        session.setCustomerNumber(referenceNumber);
                        session.setAccountToken(response.getTemporaryCode());
                        intent.putExtra("RegistrationSession", session);
                        startActivityForResult(intent, 1);
                        break;                 
                    // STEP_TWO_TEMPORARY_CODE_NO_ERROR_RETURNED is not in this list, so here it
                    // falls through to the default branch.
                    case NO_VALID_ACCOUNTS:
                    case NO_MATCH_IN_SIEBEL:
                    case INVALID_FIELDS:
                    case EMPTY_FIELDS:
                    case UCRN_ALREADY_REGISTERED_FROZEN:
                    case UCRN_ALREADY_REGISTERED_SAINS:
                        OmnitureTracker.trackDetailed(RegisterStepNeedMoreOptions.this,
                                getString(R.string.registration_step_two_error), 
                                getString(R.string.registration_area),
                                response.getUcrn());

                        PopupDialogs.showPopupWithClose(getString(R.string.popup_error_title_generic), RegisterStepNeedMoreOptions.this, 
                                response.getUcrn());
                        break;
                    case UCRN_ALREADY_REGISTERED_OAM:
                        OmnitureTracker.trackSection(RegisterStepNeedMoreOptions.this, 
                                getString(R.string.registration_area),
                                getString(R.string.registration_already_registered_ucrn));

                        final String loginId = response.getReference();
                        // Stores the returned reference as the USERNAME property, then opens login
                        // and closes this screen with the return-home result.
                        PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, loginId);

                        Intent intentObj = new Intent(RegisterStepNeedMoreOptions.this, LoginActivity.class);
                        intentObj.putExtra("loginType", 2);
                        startActivityForResult(intentObj, 1);
                        setResult(RESULT_RETURN_HOME);
                        // don't want to return to this screen...
                        finish();
                        break;
                    default:
                        // Any remaining or unknown status is tracked and shown with the error
                        // popup that carries an intent.
                        OmnitureTracker.trackDetailed(RegisterStepNeedMoreOptions.this,
                                getString(R.string.registration_step_two_error), 
                                getString(R.string.registration_area),
                                response.getUcrn());

                        // handles all other unknown failures
                        PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), RegisterStepNeedMoreOptions.this, 
                                response.getUcrn(), null, null, true);
                        break;
                }
            }
        }
    }
}
