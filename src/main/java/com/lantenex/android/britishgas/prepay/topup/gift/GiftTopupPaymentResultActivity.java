/*
 * Shows the screen that confirms a gift top-up payment. onCreateActivity reads the request and
 * response parcels from the launching intent, then fills in the fuel icon, the formatted amount,
 * the vend code and a meter-update message, records an analytics event, and writes the recipient's
 * details to the gift smart card cache. The public handlers that take a View open a vend code info
 * popup, restart the gift top-up flow, or show an SMS confirmation dialog whose accept button
 * leads to sendSMSDeepLink. Pressing back sets RESULT_RETURN_HOME and closes the screen.
 */
package com.lantenex.android.britishgas.prepay.topup.gift;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpResponseDto;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.Locale;

public class GiftTopupPaymentResultActivity extends BritishGasBaseActivity {

    /** The activity context. */
    private Activity self;

    /** The text view that contains the vend code to be displayed. */
    private TextView vendCodeText;

    /** The top up amount text. */
    private TextView topUpAmountText;

    /** The top up amount. */
    private int topUpAmount;

    /** The vend code. */
    private String vendCode;

    /** The fuel type. */
    private String fuelType;

    /** The fuel icon. */
    private ImageView fuelIcon;

    /** The request params. */
    TopUpRequestParamsDto requestParams;

    /** The gift SCN response dto. */
    private TopUpResponseDto responseDto;

    /** The gift topup meter update text. */
    private TextView meterUpdateText;

    /**
     * Sets up the result screen and caches the gift recipient details.
     *
     * @param savedInstanceState the saved instance state if the activity is being re-initialized after
     *            previously being shut down then this Bundle contains the data it most recently supplied in
     *            onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // Keeps a reference to this activity so that onMakeAnotherPayment can build its intent and
        // start the next screen from it.
        self = this;
        // The amount and the fuel type come from the request parcel, and the fuel type is read
        // from its customer id field. The later lines use fuelType and requestParams without
        // checking them again, so the launching intent is expected to carry this parcel.
        if (getIntent().getExtras().getParcelable("top_up_request_param_parcel") != null) {
            requestParams = getIntent().getExtras().getParcelable("top_up_request_param_parcel");

            topUpAmount = requestParams.getPaymentAmount();
            fuelType = requestParams.getCustomerId();
        }

        if (getIntent().getExtras().getParcelable("top_up_response_param_parcel") != null) {
            responseDto = getIntent().getExtras().getParcelable("top_up_response_param_parcel");
            // The vend code shown to the user is the message field of the response parcel.
            vendCode = responseDto.getMessage();
        }

        setContentView(R.layout.ppmate_gift_topup_payment_result);

        OmnitureTracker.trackEvent(this, getString(R.string.gift_payment_success_screen),
                getString(R.string.prepay_smart_app_area), getString(R.string.prepay_gift_topup_success_event));

        fuelIcon = (ImageView) findViewById(R.id.fuelTypeIcon);
        topUpAmountText = (TextView) findViewById(R.id.topUpAmountText);
        vendCodeText = (TextView) findViewById(R.id.topupVendCodeText);
        meterUpdateText = (TextView) findViewById(R.id.giftTopupMeterUpdateText);

        // The check ignores case, so "GAS" and "Gas" both select the gas drawable. Any value other
        // than gas or electricity leaves the icon's background unchanged.
        if (fuelType.equalsIgnoreCase("gas")) {
            fuelIcon.setBackgroundResource(R.drawable.d5_2_1_list_element_gas);
        } else if (fuelType.equalsIgnoreCase("electricity")) {
            fuelIcon.setBackgroundResource(R.drawable.d5_2_2_list_element_electricity);
        }

        // The fuel type is lower-cased with the UK locale before it goes into the template. For
        // example, "Electricity" with an amount of 15 puts "electricity" and 15 into the string
        // resource's placeholders. Html.fromHtml then renders any markup the resource contains.
        final String confirmationMessage = String.format(getString(R.string.gift_topup_confirmation_message),
                fuelType.toLowerCase(Locale.UK), topUpAmount);
        topUpAmountText.setText(Html.fromHtml(confirmationMessage), TextView.BufferType.SPANNABLE);
        vendCodeText.setText(vendCode);

        // Looks up the meter-update text under the GiftTopUpMeterUpdate key and passes the bundled
        // string resource as the fallback value.
        final String meterUpdateMessage = ContentHelper.getJsonValue(this,
                ContentHelper.Key.PrepayTopupSuccessMessages, "GiftTopUpMeterUpdate",
                getString(R.string.gift_topup_success_meter_update_message));

        meterUpdateText.setText(Html.fromHtml(meterUpdateMessage));
        final String senderUcrn = AccountHelper.getAccountUcrn(this, accountId);

        // Builds one row for the gift smart card cache. Each column is filled from a fixed getter
        // of the request parcel, for example the smart card number from getAddressLine1 and the
        // recipient email from getPostcode. The row is keyed by the sender's UCRN from the step
        // above.
        final ContentValues balancesContentValues = new ContentValues();
        balancesContentValues.put("sender_ucrn", senderUcrn);
        balancesContentValues.put("smart_card_number", requestParams.getAddressLine1());
        balancesContentValues.put("recipient_title", requestParams.getMerchantReference());
        balancesContentValues.put("recipient_first_name", requestParams.getCardToken());
        balancesContentValues.put("recipient_last_name", requestParams.getPaymentType());
        balancesContentValues.put("recipient_account_number", requestParams.getAddressLine2());
        balancesContentValues.put("recipient_fuel_type", requestParams.getCustomerId());
        balancesContentValues.put("recipient_address", requestParams.getMobile());
        balancesContentValues.put("recipient_address_for_ui", requestParams.getReturnUrl());
        balancesContentValues.put("recipient_email", requestParams.getPostcode());
        balancesContentValues.put("topup_amount", requestParams.getPaymentAmount());

        // Hands the row to TableQueryHelper.upsert together with the cache table's columns and the
        // smart card columns. Because this runs in onCreateActivity, the write repeats every time
        // the activity is created.
        TableQueryHelper.upsert(Cursors.GiftScnCacheDetails.uri, balancesContentValues,
                Cursors.GiftScnCacheDetails.columns, ProviderColumns.SmartCardColumns.columns);
    }

    @Override
    public void onBackPressed() {
        // RESULT_RETURN_HOME goes back to whichever activity started this one for a result.
        setResult(RESULT_RETURN_HOME);
        // setResult is called before finish so that the result code reaches the calling activity.
        finish();
    }

    /**
     * Handle click on Info icon. This will open up a popup and display vend code info.
     *
     * @param v is the view which triggers this click.
     */
    public void onInfoClick(final View v) {
        // The popup text comes from the TopUpSuccessVendCodeInfo key, with the bundled default
        // string as the fallback. The popup is shown with no intent attached.
        final String vendCodeInfo = ContentHelper.getJsonValue(this, ContentHelper.Key.PrepayInfoMessages,
                "TopUpSuccessVendCodeInfo", getString(R.string.topup_success_vend_code_info_default));

        PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), this, vendCodeInfo, null,
                null, false);
    }

    /**
     * This method will handle the navigation to the gift top up screen to make another payment.
     *
     * @param view current view
     */
    public void onMakeAnotherPayment(final View view) {
        OmnitureTracker.trackPage(this, getString(R.string.gift_payment_success_screen_make_another_topup_click),
                getString(R.string.prepay_smart_app_area));
        // CLEAR_TOP brings an existing GiftTopUpActivity forward and removes the activities above
        // it, including this result screen, instead of stacking a second copy. The request code is
        // 1.
        final Intent smartCardIntent = new Intent(self, GiftTopUpActivity.class);
        smartCardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        smartCardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        self.startActivityForResult(smartCardIntent, 1);
    }

    /**
     * OnClick of Message recipient button, it displays the SMS confirmation popup.
     *
     * @param v the recipient sms confirm button view.
     */
    public void onTextRecipientClick(final View v) {
        OmnitureTracker.trackPage(this, getString(R.string.gift_topup_sms_confirm_overlay),
                getString(R.string.prepay_smart_app_area));

        // The dialog cannot be cancelled with back or an outside touch, so it closes only through
        // the accept or decline button.
        final Dialog dialog = new Dialog(this, R.style.Theme_Popup);
        dialog.setContentView(R.layout.custom_popup);
        dialog.setCancelable(false);
        // The window and its attributes are checked for null before the transition animation is
        // set.
        if (dialog.getWindow() != null && dialog.getWindow().getAttributes() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }
        final String giftTopupSMSMessage = ContentHelper.getJsonValue(this, ContentHelper.Key.PrepayAlertMessages,
                "GiftTopUpSMSAlert", getString(R.string.gift_topup_alert_dialog_message));

        final TextView messageTextView = (TextView) dialog.findViewById(R.id.content);
        messageTextView.setText(giftTopupSMSMessage);
        final TextView dialogTitle = (TextView) dialog.findViewById(R.id.title);
        dialogTitle.setText(getString(R.string.gift_topup_alert_dialog_title));

        // Hides the single-OK area so that only the two-button row of the shared popup layout is
        // visible.
        final View okContainer = dialog.findViewById(R.id.OkContainer);
        okContainer.setVisibility(View.GONE);

        // The layout's button ids are reused: the button with id cancel acts as accept, and the
        // one with id call acts as decline.
        final Button acceptButton = (Button) dialog.findViewById(R.id.cancel);
        acceptButton.setText(getString(R.string.gift_topup_alert_dialog_accept));

        final Button declineButton = (Button) dialog.findViewById(R.id.call);
        declineButton.setText(getString(R.string.gift_topup_alert_dialog_decline));

        // A single listener serves both buttons and tells them apart by view id. Any other id does
        // nothing.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                case R.id.cancel:
                    // The dialog is dismissed before the SMS app is launched, so it is not left
                    // open when the user returns.
                    dialog.dismiss();
                    /**
                     * Open the SMS application.
                     */
                    sendSMSDeepLink();
                    break;
                case R.id.call:
                    // Decline records its own analytics page, using the clicked view's context,
                    // and only closes the dialog.
                    final Context context = v.getContext();
                    OmnitureTracker.trackPage(context, getString(R.string.gift_topup_sms_decline_screen),
                            getString(R.string.prepay_smart_app_area));
                    dialog.dismiss();
                    break;
                default:
                    break;
                }
            }
        };
        c.a(acceptButton, onClickListener);
        c.a(declineButton, onClickListener);
        final Button okButton = (Button) dialog.findViewById(R.id.ok);
        okButton.setVisibility(View.GONE);
        dialog.show();
    }

    /**
     * Opens the SMS application, or shows an error popup when none is available.
     */
    private void sendSMSDeepLink() {
        // The accept analytics page is recorded before the launch attempt, so it is logged even
        // when no SMS app can be found.
        OmnitureTracker.trackPage(this, getString(R.string.gift_topup_sms_accept_screen),
                getString(R.string.prepay_smart_app_area));
        try {
            final Intent intent;
            // On KitKat and later, the intent views an empty "sms:" URI in the default category.
            // Earlier versions instead set the MIME type vnd.android-dir/mms-sms and an empty
            // address extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("sms:"));
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");
                intent.putExtra("address", "");
            }
            // An empty sms_body is set in both branches, so the messaging app opens with no text
            // and no recipient filled in.
            intent.putExtra("sms_body", "");
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), this,
                    getString(R.string.sms_app_not_found_error_message), null, null, false);
        }
    }
}
