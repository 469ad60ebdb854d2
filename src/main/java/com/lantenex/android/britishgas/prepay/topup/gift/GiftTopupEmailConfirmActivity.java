/*
 * Confirms the recipient and sender emails for a gift top-up, then opens personalisation or starts
 * payment. onCreateActivity finishes at once when accountId is 0 or the top-up request parcel is
 * missing. Otherwise it binds the top-up service and pre-fills the recipient from the request's
 * postcode field and the sender from the stored USERNAME property. One shared watcher enables the
 * pay button when both fields are non-empty. Both click paths validate both emails and write them
 * back into the request, recipient into postcode and sender into email, before starting
 * GiftTopUpPersonaliseEmailActivity for result or running TopUpAccountAsyncTask.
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
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.async.TopUpAccountAsyncTask;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.svc.impl.PrepayTopupSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.Validators;

public class GiftTopupEmailConfirmActivity extends BritishGasBaseActivity {

    private EditText recipientEmailField, senderEmailField;
    private LinearLayout personaliseLayout;
    private Button makePaymentButton;
    private Context context;
    /**
     * Request parcel from the intent. Its postcode field holds the recipient email and its email
     * field the sender email, and it is passed on to personalisation and payment.
     */
    private TopUpRequestParamsDto topUpParams;
    /**
     * May stay null when no default card parcel was sent. It is forwarded unchanged to both next
     * steps.
     */
    private CardDetailsSessionTopUp defaultCard;
    /**
     * Null until onServiceConnected runs and after a disconnect. startPayment hands over whatever
     * value it holds at click time.
     */
    private TopUpSvc topupService;
    private boolean bound;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // accountId comes from the base activity; 0 is treated as missing, and setup stops before
        // anything is bound.
        if(accountId == 0) {
            TestLog.warning("GiftTopupEmailConfirmActivity", "Missing Account Parameter");
            finish();
            return;
        }
        // Each parcel is read only when present, and the return URL on the request is overwritten
        // for this screen. Without a request the screen closes; the default card may be absent.
        if(getIntent().getExtras().getParcelable("top_up_request_param_parcel") != null){
            topUpParams  = getIntent().getExtras().getParcelable("top_up_request_param_parcel");
            topUpParams.setReturnUrl(getString(R.string.gift_topup_email_confirmation_screen_top_up_now_failure));
        }
        if(getIntent().getExtras().getParcelable("default_card_param") != null){
            defaultCard  = getIntent().getExtras().getParcelable("default_card_param");
        }
        if(topUpParams == null) {
            TestLog.warning("GiftTopupEmailConfirmActivity", "Missing Top Up Request Parameter");
            finish();
            return;
        }
        if(defaultCard != null) {
            TestLog.debug("GiftTopupEmailConfirmActivity", " getDefaultCardDetailsObject : "+ defaultCard.getEncryptedExpiryDate());
        }
        TestLog.debug("GiftTopupEmailConfirmActivity", " ADDRESS : "+ topUpParams.getMobile());

        context = this;
        TestLog.debug("GiftTopupEmailConfirmActivity", " bindService bindService bindService bindService bindService ");
        final Intent topupServiceIntent = new Intent(context, PrepayTopupSvcImpl.class);
        topupServiceIntent.setAction("com.lantenex.android.britishgas.svc.PrepayTopup");
        bound = context.bindService(topupServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        setContentView(R.layout.ppmate_gift_topup_email_confirm);

        recipientEmailField = (EditText) findViewById(R.id.editRecipientEmailAddress);
        senderEmailField = (EditText) findViewById(R.id.editSenderEmailAddress);
        personaliseLayout = (LinearLayout) findViewById(R.id.layoutPersonalise);
        makePaymentButton = (Button) findViewById(R.id.makePaymentButton);
        // resetting the backgorund style
        recipientEmailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        senderEmailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        // A postcode already set in the request, such as a recipient email stored by an earlier
        // pass through this screen, is shown as the recipient.
        if(topUpParams.getPostcode() != null ){
            recipientEmailField.setText(topUpParams.getPostcode());
        }
        // The sender defaults to the stored username property, or an empty string when none is
        // stored.
        senderEmailField.setText(PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, ""));

        recipientEmailField.addTextChangedListener(emailWatcher);
        senderEmailField.addTextChangedListener(emailWatcher);
        c.a(personaliseLayout, new ConfirmClickListener());
        c.a(makePaymentButton, new ConfirmClickListener());
        // The setText calls above run before the watcher is attached, so this call is needed to
        // make the button reflect the pre-filled text.
        updateButtonState();
        OmnitureTracker.trackPage(context, this.getString(R.string.gift_email_confirm_screen),
                this.getString(R.string.prepay_smart_app_area));
    }

    /**
     * Update make payment button state
     */
    @SuppressLint("NewApi")
    private void updateButtonState() {
        // Only emptiness is checked here; the format is checked on click by validateEmails.
        if(recipientEmailField.getText().length() > 0 && senderEmailField.getText().length() > 0){
            makePaymentButton.setBackgroundResource(R.drawable.button_login_enable);
            makePaymentButton.setTextColor(Color.WHITE);
            makePaymentButton.setEnabled(true);
        } else {
            makePaymentButton.setBackgroundResource(R.drawable.button_disable);
            if (CommonUtils.isPreMarshmallow()){
                makePaymentButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
            } else {
                makePaymentButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
            }

            makePaymentButton.setEnabled(false);
        }
    }

    /**
     * Email validation
     */
    private boolean validateEmails(){
        // Checks the recipient first, then the sender, on the untrimmed text, and stops at the
        // first failure with a red border, an error message and focus.
        if (!Validators.isValidEmail(recipientEmailField.getText().toString())) {
            recipientEmailField.setBackgroundResource(R.drawable.edit_text_red_border);
            recipientEmailField.setError(getString(R.string.error_validation_email_address));
            recipientEmailField.requestFocus();
            return false;
        }
        if (!Validators.isValidEmail(senderEmailField.getText().toString())) {
            senderEmailField.setBackgroundResource(R.drawable.edit_text_red_border);
            senderEmailField.setError(getString(R.string.error_validation_email_address));
            senderEmailField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_RETURN_HOME from personalisation or payment closes this screen and passes it on
        // to its caller.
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
     * Two separate instances serve the personalise layout and the pay button; clicks from any
     * other id fall through and do nothing.
     */
    private final class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.layoutPersonalise:
                openPersonalise(GiftTopupEmailConfirmActivity.this);
                break;
            case R.id.makePaymentButton:
                startPayment(GiftTopupEmailConfirmActivity.this);
                break;
            }
        }
    }
    /**
     * The entered emails are written into topUpParams before the intent is built, so the parcel
     * carries them forward. Request code 2 is not checked in onActivityResult, which reacts only
     * to the result code.
     */
    static void openPersonalise(GiftTopupEmailConfirmActivity theActivity) {
        if (theActivity.validateEmails()) {

            theActivity.topUpParams.setPostcode(theActivity.recipientEmailField.getText().toString());
            theActivity.topUpParams.setEmail(theActivity.senderEmailField.getText().toString());
            Intent giftTopUpPersonaliseEmailIntent = new Intent(theActivity.context, GiftTopUpPersonaliseEmailActivity.class);
            giftTopUpPersonaliseEmailIntent.putExtra("account.id", theActivity.accountId);
            giftTopUpPersonaliseEmailIntent.putExtra("top_up_request_param_parcel", theActivity.topUpParams);
            giftTopUpPersonaliseEmailIntent.putExtra("default_card_param", theActivity.defaultCard);
            theActivity.startActivityForResult(giftTopUpPersonaliseEmailIntent, 2);
        }
    }

    /**
     * The analytics event is sent only after both emails validate, and the emails are copied into
     * topUpParams before the task receives it.
     */
    static void startPayment(GiftTopupEmailConfirmActivity theActivity) {

        if (theActivity.validateEmails()) {
            OmnitureTracker.trackEvent(theActivity.context, theActivity.getString(R.string.gift_email_confirm_topup_click),
                    theActivity.getString(R.string.prepay_smart_app_area),
                    theActivity.getString(R.string.prepay_gift_topup_click_event));

            theActivity.topUpParams.setPostcode(theActivity.recipientEmailField.getText().toString());
            theActivity.topUpParams.setEmail(theActivity.senderEmailField.getText().toString());
            new TopUpAccountAsyncTask(theActivity, theActivity.accountId, theActivity.topUpParams, theActivity.defaultCard, theActivity.getString(R.string.loading_message_request_gift_topup),
                    theActivity.topupService).execute();
        }
    }


    /**
     * Edits to either field reset both backgrounds. The error text set by validateEmails is not
     * cleared here.
     */
    TextWatcher emailWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtonState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            recipientEmailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
            senderEmailField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        }
    };

    /**
     * The binder is cast directly to TopUpSvc, so the bound service must return a binder that
     * implements that interface in this process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            topupService = (TopUpSvc)service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            topupService = null;

        }
    };

}
