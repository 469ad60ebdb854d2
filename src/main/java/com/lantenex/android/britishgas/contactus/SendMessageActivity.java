/*
 * Collects a contact-us query and submits it through a bound LookupSvc on a background SendTask. A
 * signed-in user sends only the details text. An anonymous user must also give name, email, phone
 * and account number. onCreateActivity binds the service, wires up the views and picks the mode
 * from whether an accountId extra is present. A shared TextWatcher enables the send button only
 * once that mode's required fields are non-empty, and the click handler validates, marks failures
 * with a red border and starts SendTask. SendTask's finishProgress then shows an error popup or
 * opens SuccessActivity, and onDestroy unbinds the service connection.
 */
package com.lantenex.android.britishgas.contactus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.annotation.SuppressLint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.SuccessActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.service.MeterReadingService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.LookupSvc;
import com.lantenex.android.britishgas.svc.impl.ContactUsSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.Validators;

public class SendMessageActivity extends BritishGasBaseActivity {

    private static final String TAG = "SendMessageActivity";

    Button sendButton;

    TextView detailsView;

    EditText firstNameField;

    EditText lastNameField;

    EditText emailField;

    EditText phoneField;

    EditText accountNumberField;

    /**
     * Account id taken from the launching intent's extras; it stays 0 when no extra was supplied,
     * which is the anonymous case.
     */
    private int accountId;

    /**
     * True when no accountId extra was supplied; it decides which fields are validated, which
     * SendTask constructor is used and which tracking strings are sent.
     */
    boolean isAnonymous = false;

    /**
     * Result of bindService in onCreateActivity; sendRequest does nothing when this is false.
     */
    private boolean serviceBound;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it stays null until the
     * connection callback has run, even when serviceBound is already true.
     */
    private LookupSvc contactUsService;

    /**
     * Holds the most recently started SendTask; each valid click replaces it with a new task.
     */
    private SendTask sendTask;

    /**
     * Tracking strings set near the end of onCreateActivity, according to the mode; every
     * validation and fallback tracking call reuses them as its first two arguments.
     */
    private String dialogMessage = "";

    private String dialogTitle = "";

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            contactUsService = (LookupSvc) service;
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            contactUsService = null;
        }
    };

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // This checks the base class's account id, not the extra read further down, and a missing
        // one is only logged; the activity carries on either way.
        if (super.accountId <= 0) {
            TestLog.warning(TAG, "No Account Id");
        }

        // Bind the contact us service
        final Intent service = new Intent(this, ContactUsSvcImpl.class);
        service.setAction("com.lantenex.android.britishgas.svc.ContactUs");
        // BIND_AUTO_CREATE creates the service if needed. The returned flag is kept so SendTask
        // can refuse to send when binding failed.
        serviceBound = bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.contactus_message);

        detailsView = (TextView) findViewById(R.id.contactus_details);

        sendButton = (Button) findViewById(R.id.send);

        final Button cancelButton = (Button) findViewById(R.id.cancel);

        firstNameField = (EditText) findViewById(R.id.first_name);

        lastNameField = (EditText) findViewById(R.id.last_name);

        emailField = (EditText) findViewById(R.id.email);

        phoneField = (EditText) findViewById(R.id.phone);

        accountNumberField = (EditText) findViewById(R.id.accountNumber);

        final Bundle extras = getIntent().getExtras();
        // An accountId extra means a signed-in user, so the customer fields and the title are
        // hidden. The extra must hold an Integer or the cast throws ClassCastException.
        if ((extras != null) && (extras.containsKey("accountId"))) {
            accountId = (Integer) extras.get("accountId");
            this.isAnonymous = false;
            findViewById(R.id.no_customer_fields).setVisibility(View.GONE);
            findViewById(R.id.contactus_message_title).setVisibility(View.GONE);
            accountId = (Integer) extras.get("accountId");
        } else {
            // With no accountId extra, the user is treated as anonymous and must fill in every
            // customer field.
            final View customerFields = findViewById(R.id.no_customer_fields);

            final View title = findViewById(R.id.contactus_message_title);
            customerFields.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            this.isAnonymous = true;
        }

        // The button starts disabled; only the text watcher below enables it, once the required
        // fields contain text.
        sendButton.setEnabled(false);

        com.appdynamics.eumagent.runtime.c.a(sendButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestLog.debug(TAG, "Send Message");
                // Read at click time, so the text sent is whatever the details view holds at that
                // moment.
                final String details = detailsView.getText().toString();

                if (isAnonymous) {
                    final String firstName = firstNameField.getText().toString();
                    final String lastName = lastNameField.getText().toString();
                    final String email = emailField.getText().toString();
                    final String phone = phoneField.getText().toString();
                    final String accountNumber = accountNumberField.getText().toString();

                    // Each of these focus listeners replaces a field's red error border with the
                    // plain edit box background when that field gains focus.
                    com.appdynamics.eumagent.runtime.c.a(firstNameField, new View.OnFocusChangeListener() {
                        public void onFocusChange(final View view, final boolean hasFocus) {
                            if (hasFocus) {
                                firstNameField.setBackgroundResource(android.R.drawable.editbox_background);
                            }
                        }
                    });

                    com.appdynamics.eumagent.runtime.c.a(lastNameField, new View.OnFocusChangeListener() {
                        public void onFocusChange(final View view, final boolean hasFocus) {
                            if (hasFocus) {
                                lastNameField.setBackgroundResource(android.R.drawable.editbox_background);
                            }
                        }
                    });

                    com.appdynamics.eumagent.runtime.c.a(emailField, new View.OnFocusChangeListener() {
                        public void onFocusChange(final View view, final boolean hasFocus) {
                            if (hasFocus) {
                                emailField.setBackgroundResource(android.R.drawable.editbox_background);
                            }
                        }
                    });

                    com.appdynamics.eumagent.runtime.c.a(phoneField, new View.OnFocusChangeListener() {
                        public void onFocusChange(final View view, final boolean hasFocus) {
                            if (hasFocus) {
                                phoneField.setBackgroundResource(android.R.drawable.editbox_background);
                            }
                        }
                    });

                    com.appdynamics.eumagent.runtime.c.a(accountNumberField, new View.OnFocusChangeListener() {
                        public void onFocusChange(final View view, final boolean hasFocus) {
                            if (hasFocus) {
                                accountNumberField.setBackgroundResource(android.R.drawable.editbox_background);
                            }
                        }
                    });
                    // Every check runs rather than stopping at the first failure. That way, all
                    // invalid fields get red borders in one pass and each problem is tracked
                    // separately.
                    boolean proceed = true;
                    if (firstName.length() == 0) {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, dialogMessage, dialogTitle, getString(R.string.contact_us_validation_missing_first_name));
                        firstNameField.setBackgroundResource(R.drawable.edit_text_red_border);
                        proceed = false;
                    } else {
                        firstNameField.setBackgroundResource(android.R.drawable.editbox_background);
                    }
                    if (lastName.length() == 0) {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, dialogMessage, dialogTitle, getString(R.string.contact_us_validation_missing_last_name));
                        lastNameField.setBackgroundResource(R.drawable.edit_text_red_border);
                        proceed = false;
                    } else {
                        lastNameField.setBackgroundResource(android.R.drawable.editbox_background);
                    }
                    if (email.length() == 0) {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, dialogMessage, dialogTitle, getString(R.string.contact_us_validation_missing_email));
                        emailField.setBackgroundResource(R.drawable.edit_text_red_border);
                        proceed = false;
                    } else {

                        emailField.setBackgroundResource(android.R.drawable.editbox_background);
                    }
                    // The format check runs whether or not the empty check failed, and its branch
                    // sets the final border for the email field.
                    if (!Validators.isValidEmail(email)) {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, dialogMessage, dialogTitle, getString(R.string.contact_us_validation_invalid_email));
                        emailField.setBackgroundResource(R.drawable.edit_text_red_border);
                        proceed = false;
                    } else {
                        emailField.setBackgroundResource(android.R.drawable.editbox_background);
                    }
                    // An empty phone is reported only as missing; the format check runs just for a
                    // non-empty value, so the phone produces at most one tracking call.
                    if (phone.length() == 0) {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, dialogMessage, dialogTitle, getString(R.string.contact_us_validation_missing_phone));
                        phoneField.setBackgroundResource(R.drawable.edit_text_red_border);
                        proceed = false;
                    } else {
                        if (Validators.isValidPhone(phone)) {
                            phoneField.setBackgroundResource(android.R.drawable.editbox_background);
                        } else {
                            OmnitureTracker.trackDetailed(SendMessageActivity.this, dialogMessage, dialogTitle, getString(R.string.contact_us_validation_invalid_phone));
                            phoneField.setBackgroundResource(R.drawable.edit_text_red_border);
                            proceed = false;
                        }
                    }
                    // The account number is only checked for being non-empty; no format validation
                    // is applied to it.
                    if (accountNumber.length() == 0) {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, dialogMessage, dialogTitle, getString(R.string.contact_us_validation_missing_account_number));
                        accountNumberField.setBackgroundResource(R.drawable.edit_text_red_border);
                        proceed = false;
                    } else {
                        accountNumberField.setBackgroundResource(android.R.drawable.editbox_background);
                    }
                    if (details == null || details.length() == 0) {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, dialogMessage, dialogTitle, getString(R.string.contact_us_validation_missing_query));
                        detailsView.setBackgroundResource(R.drawable.edit_text_red_border);
                        proceed = false;
                    } else {
                        detailsView.setBackgroundResource(android.R.drawable.editbox_background);
                    }
                    // Only when every check passed is SendTask built with the customer fields. Its
                    // accountId then stays 0, so sendRequest takes the submitContactUs path.
                    if (proceed) {
                        sendTask = new SendTask(SendMessageActivity.this, "Sending...", firstName, lastName, email, phone, accountNumber, details);
                        sendTask.execute();
                    }
                } else {
                    // In signed-in mode only the details text is required; an empty one gets a red
                    // border but no tracking call.
                    if (details == null || details.length() == 0) {
                        detailsView.setBackgroundResource(R.drawable.edit_text_red_border);
                    } else {
                        detailsView.setBackgroundResource(android.R.drawable.editbox_background);
                        // This constructor carries the extra's accountId; when it is positive,
                        // sendRequest calls submitQueryById with the details text.
                        sendTask = new SendTask(SendMessageActivity.this, "Sending message", accountId, details);
                        sendTask.execute();
                    }
                }

            }
        });

        // Cancel just finishes the activity; nothing is sent and no tracking call is made.
        com.appdynamics.eumagent.runtime.c.a(cancelButton, new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                finish();
            }
        });

        // Clears the details view's red border as soon as it gains focus.
        com.appdynamics.eumagent.runtime.c.a(detailsView, new View.OnFocusChangeListener() {
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (hasFocus) {
                    detailsView.setBackgroundResource(android.R.drawable.editbox_background);
                }
            }
        });

        // Set after the listeners are built but before any click can happen, so the validation
        // tracking calls above always see these values.
        dialogTitle = SendMessageActivity.this.getString(R.string.contact_us);
        if (isAnonymous) {
            dialogMessage = getString(R.string.contact_us_anon_user_message);
            OmnitureTracker.trackPage(this, getString(R.string.contact_us_anon_user_message), getString(R.string.contact_us));
        } else {
            dialogMessage = getString(R.string.contact_us_logged_in_user_message);
            OmnitureTracker.trackPage(this, getString(R.string.contact_us_logged_in_user_message), getString(R.string.contact_us));
        }

        // One watcher is shared by all six inputs, so an edit to any of them re-evaluates the
        // whole form.
        TextWatcher contactUsFieldWatcher = new TextWatcher() {

            public void afterTextChanged(final Editable arg0) {

            }

            public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {

            }

            @SuppressLint("NewApi")
            public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
                // Any edit resets every border to the normal background, which clears all red
                // error borders from the last failed send at once.
                firstNameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                lastNameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                emailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                phoneField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                accountNumberField.setBackgroundResource(android.R.drawable.editbox_background_normal);
                detailsView.setBackgroundResource(android.R.drawable.editbox_background_normal);

                // Anonymous mode needs all six inputs non-empty; for example, with five filled and
                // the phone empty, the button is greyed out and disabled.
                if (isAnonymous && (firstNameField.getText().length() == 0 || lastNameField.getText().length() == 0 || emailField.getText().length() == 0
                        || phoneField.getText().length() == 0 || accountNumberField.getText().length() == 0 || detailsView.getText().length() == 0)) {

                    sendButton.setBackgroundResource(R.drawable.button_disable);
                    // The two-argument getColor overload exists from API 23;
                    // CommonUtils.isPreMarshmallow chooses between it and the older one-argument
                    // form.
                    if (!CommonUtils.isPreMarshmallow()) {
                        sendButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
                    } else {
                        sendButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                    }
                    sendButton.setEnabled(false);
                } else if (!isAnonymous && (detailsView.getText().length() == 0)) {
                    sendButton.setBackgroundResource(R.drawable.button_disable);
                    if (!CommonUtils.isPreMarshmallow()) {
                        sendButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
                    } else {
                        sendButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                    }
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setBackgroundResource(R.drawable.button);
                    if (!CommonUtils.isPreMarshmallow()) {
                        sendButton.setTextColor(getResources().getColor(R.color.FontEnabled, null));
                    } else {
                        sendButton.setTextColor(getResources().getColor(R.color.FontEnabled));
                    }
                    sendButton.setEnabled(true);
                }

            }
        };
        // Registered after the initial disabled state, so typing is the only way the button
        // becomes enabled.
        firstNameField.addTextChangedListener(contactUsFieldWatcher);
        lastNameField.addTextChangedListener(contactUsFieldWatcher);
        emailField.addTextChangedListener(contactUsFieldWatcher);
        phoneField.addTextChangedListener(contactUsFieldWatcher);
        accountNumberField.addTextChangedListener(contactUsFieldWatcher);
        detailsView.addTextChangedListener(contactUsFieldWatcher);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind service
        unbindService(serviceConnection);
    }

    /**
     * Sends one contact-us request. A positive accountId selects submitQueryById; otherwise
     * submitContactUs is called with the typed customer data. The outcome is stored in result or
     * error and handled on the UI thread in finishProgress.
     */
    private final class SendTask extends ProgressDialogTask {

        /**
         * Stays 0 when the customer-fields constructor is used, and that value steers sendRequest
         * to submitContactUs.
         */
        private int accountId = 0;

        private String query;

        private String firstName;

        private String lastName;

        private String email;

        private String phone;

        private String accountNumber;

        /**
         * Set by sendRequest on a successful call; it stays null when the service was not bound or
         * threw.
         */
        private MeterReadingService.ServiceResult result;

        /**
         * Holds the ServiceException thrown by either service call; finishProgress reports it as a
         * generic sending error.
         */
        private ServiceException error;

        /**
         * Kept so finishProgress can pass the launching context to the tracker.
         */
        private Context context;

        public SendTask(final Context context, final String message, final int accountId, final String query) {
            super(context, message);
            this.accountId = accountId;
            this.query = query;
            this.context = context;
        }

        public SendTask(final Context context, final String message, final String firstName, final String lastName, final String email, final String phone, final String accountNumber,
                final String query) {
            super(context, message);
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.phone = phone;
            this.accountNumber = accountNumber;
            this.query = query;
            this.context = context;
        }

        @Override
        protected final Void doInBackground(final Object... arg0) {
            return sendRequest();
        }

        @Override
        protected final void onPostExecute(final Object item) {
            finishProgress((Void) item);
        }

        private Void sendRequest() {

            // Without a binding there is no service to call. Returning early leaves both result
            // and error null, which finishProgress reports as a generic service failure.
            if (!serviceBound) {
                TestLog.warning(TAG, "Service not bound");
                return null;
            }

            // A positive accountId sends the query against the account; any other value, such as
            // the default 0, sends the typed customer details instead.
            if (accountId > 0) {
                try {
                    result = contactUsService.submitQueryById(accountId, query);
                } catch (ServiceException e) {
                    error = e;
                }
            } else {
                try {
                    result = contactUsService.submitContactUs(firstName, lastName, email, phone, accountNumber, query);
                } catch (ServiceException e) {
                    error = e;
                }
            }
            return null;
        }

        @Override
        protected final void finishProgress(final Void item) {
            super.finishProgress(item);

            // A ServiceException is tracked under the signed-in or anonymous error name, chosen by
            // accountId, and then shown as a generic error popup. Because result stays null when
            // the call threw, the final else branch also runs and shows the service-failure popup.
            if (error != null) {
                if (accountId > 0) {
                    final String errorMessage = getResources().getString(R.string.contact_us_error_sending);
                    OmnitureTracker.trackDetailed(context, getString(R.string.contact_us_logged_in_error_dialog), getString(R.string.contact_us), errorMessage);
                    // The stack trace is logged here only in testing builds, while the anonymous
                    // branch below logs it every time.
                    if (BritishGasApplication.isTesting()) {
                        TestLog.error(TAG, "Failed to Send Message", error);
                    }
                    PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), SendMessageActivity.this, errorMessage);
                } else {
                    TestLog.warning(TAG, "Service Exception, Anonymous message");
                    final String errorMessage = getResources().getString(R.string.contact_us_error_sending);
                    OmnitureTracker.trackDetailed(context, getString(R.string.contact_us_anon_error_dialog), getString(R.string.contact_us), errorMessage);
                    TestLog.error(TAG, "Failed to Send Message", error);
                    PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), SendMessageActivity.this, errorMessage);
                }
            }

            if (result != null) {
                TestLog.debug(TAG, "Handling ContactUsResponse: " + result);

                // These three status codes mean the server reported a failure: its message is
                // tracked and shown in a popup, and the user stays on the form. Any other code,
                // for example 0, is handled as success.
                if ((result.getStatusCode() == -1006) || (result.getStatusCode() == -1008) || (result.getStatusCode() == -1007)) {

                    TestLog.warning(TAG, "Handling Error: " + result.getStatusCode() + "  :  " + result.getMessage());

                    // Unlike the exception branch, the tracking name here is chosen by
                    // isAnonymous, not by accountId.
                    if (isAnonymous) {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, getString(R.string.contact_us_anon_error_dialog), getString(R.string.contact_us), result.getMessage());
                    } else {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, getString(R.string.contact_us_logged_in_error_dialog), getString(R.string.contact_us),
                                result.getMessage());
                    }
                    PopupDialogs.showIntentPopup(SendMessageActivity.this, result.getMessage(), null, null);
                } else {
                    TestLog.debug(TAG, "Displaying Result");

                    // The confirmation is tracked as a page view for anonymous users and as a
                    // detailed event for signed-in ones.
                    if (isAnonymous) {
                        OmnitureTracker.trackPage(SendMessageActivity.this, getString(R.string.contact_us_anon_confirmation),
                                getString(R.string.contact_us, getString(R.string.contactus_loggedin_confirmation)));

                    } else {
                        OmnitureTracker.trackDetailed(SendMessageActivity.this, getString(R.string.contact_us_logged_in_confirmation), getString(R.string.contact_us),
                                getString(R.string.contactus_anon_confirmtaion));
                    }

                    // The success screen receives the server's message, reference and token, the
                    // token under the key account_no. This activity then finishes, so Back does
                    // not return to the form that was already sent.
                    final Bundle bundle = new Bundle();
                    bundle.putString("prompt", getString(R.string.send_message_query_received));
                    bundle.putString("message", result.getMessage());
                    bundle.putString("reference", result.getReference());
                    bundle.putString("account_no", result.getToken());
                    final Intent intent = new Intent(SendMessageActivity.this, SuccessActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Reached whenever result is null, which happens when the service was not bound or
                // a ServiceException was thrown.
                OmnitureTracker.trackDetailed(context, dialogMessage, dialogTitle, getString(R.string.generic_service_failed));
                PopupDialogs.showIntentPopup(SendMessageActivity.this, getString(R.string.generic_service_failed), null, null);
            }
        }
    }
}
