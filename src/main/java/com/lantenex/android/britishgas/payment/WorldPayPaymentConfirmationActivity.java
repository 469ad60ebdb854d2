/*
 * Shows the result page of a WorldPay card payment. The title, icon and messages are chosen from
 * the "status" intent extra, compared case-insensitively against success, failure and
 * PaymentExceeded. Result code 1 is set on creation and again on back press. A child activity
 * returning 1 makes this page finish with 1 as well, so the flow above it unwinds together. On
 * success, a button offers another payment, shown either as a full-screen account picker or as a
 * popup over a dimmed overlay, depending on the module action; close removes that overlay.
 */
package com.lantenex.android.britishgas.payment;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.MakeAnotherPaymentAccountPickerActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.OverlayHelper;

public class WorldPayPaymentConfirmationActivity extends BritishGasBaseActivity {
    Intent intent;
    String status;
    TextView statusInformation;
    TextView statusMessage;
    TextView thankYouText;
    Button makeAnotherPaymentButton;
    ImageView statusImage;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_world_pay_payment_confirmation);
        intent = getIntent();
        StandardView sv = getStandardView();

        thankYouText = (TextView) findViewById(R.id.thankYouText);
        statusMessage = (TextView) findViewById(R.id.statusMsg);
        makeAnotherPaymentButton = (Button) findViewById(R.id.makeAnotherPayment);
        statusInformation = (TextView) findViewById(R.id.statusInformation);
        // The detail text and the button start hidden, and only the branches below reveal them. An
        // unrecognised status therefore leaves both hidden.
        statusInformation.setVisibility(View.GONE);
        makeAnotherPaymentButton.setVisibility(View.GONE);
        statusImage = (ImageView) findViewById(R.id.statusImage);

        // Set before any branch runs, so the caller receives result code 1 even if this page
        // finishes without further action.
        this.setResult(1);

        if (intent != null)
            status = getIntent().getStringExtra("status");

        // Only the success branch tracks the page with OmnitureTracker and shows the
        // make-another-payment button.
        if (status.equalsIgnoreCase("success")) {
            sv.setHeaderTitleRes(R.string.payment_success_title_comp);
            thankYouText.setVisibility(View.VISIBLE);
            thankYouText.setText(R.string.worldpay_payment_success_thank_you);
            statusMessage.setText(R.string.worldpay_payment_success_message);
            statusImage.setImageResource(R.drawable.payment_journey_success_icon);
            makeAnotherPaymentButton.setVisibility(View.VISIBLE);
            OmnitureTracker.trackPage(this, getString(R.string.make_a_payment_confirmation),
                    getString(R.string.make_a_payment));

        } else if (status.equalsIgnoreCase("failure")) {
            sv.setHeaderTitleRes(R.string.payment_success_title_fail);
            thankYouText.setVisibility(View.VISIBLE);
            thankYouText.setText(R.string.payment_success_sorry);
            statusMessage.setText(R.string.payment_success_status_msg_fail);
            statusImage.setImageResource(R.drawable.payment_journey_error_icon);
            statusInformation.setVisibility(View.VISIBLE);
            statusInformation.setText(R.string.worldpay_payment_error_message);
            makeAnotherPaymentButton.setVisibility(View.GONE);

            // getColor(int) is used before Marshmallow, where the theme-aware overload is not
            // available.
            if ((CommonUtils.isPreMarshmallow())) {
                statusInformation.setTextColor(getResources().getColor(R.color.Purple));
            } else {
                statusInformation.setTextColor(getResources().getColor(R.color.Purple, null));
            }
        } else if (status.equalsIgnoreCase("PaymentExceeded")) {
            // Identical to the failure branch except for the detail string shown in
            // statusInformation.
            sv.setHeaderTitleRes(R.string.payment_success_title_fail);
            thankYouText.setVisibility(View.VISIBLE);
            thankYouText.setText(R.string.payment_success_sorry);
            statusMessage.setText(R.string.payment_success_status_msg_fail);
            makeAnotherPaymentButton.setVisibility(View.GONE);
            statusImage.setImageResource(R.drawable.payment_journey_error_icon);
            statusInformation.setVisibility(View.VISIBLE);
            statusInformation.setText(R.string.worldpay_payment_count_exceeded);

            if (CommonUtils.isPreMarshmallow()) {
                statusInformation.setTextColor(getResources().getColor(R.color.Purple));
            } else {
                statusInformation.setTextColor(getResources().getColor(R.color.Purple, null));
            }
        }

        c.a(makeAnotherPaymentButton, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Hands the tap to makeAnotherPayment, which decides between the full-screen
                // picker and the popup.
                makeAnotherPayment();
            }
        });
    }

    public void makeAnotherPayment() {
        // The picker activity is created directly only to ask createModuleAction and, in popup
        // mode, to build its footer view. It is not started through this instance.
        MakeAnotherPaymentAccountPickerActivity makeAPaymentModule = new MakeAnotherPaymentAccountPickerActivity();
        ModuleAction moduleAction = makeAPaymentModule.createModuleAction(this);
        if (moduleAction == ModuleAction.PICKER_FULL_SCREEN) {
            // If the picker returns result 1, onActivityResult below closes this page as well.
            startActivityForResult(new Intent(this, MakeAnotherPaymentAccountPickerActivity.class), 1);
        } else if (moduleAction == ModuleAction.PICKER_POPUP) {
            // The popup spans the full screen width in pixels, and the modal view gets 50 px of
            // horizontal padding.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            LayoutInflater inflater = LayoutInflater.from(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.width = width;
            FrameLayout rootView = (FrameLayout) findViewById(R.id.contentX);
            View modalView = makeAPaymentModule.createFooterView(this, rootView, inflater);
            modalView.setPadding(50, 0, 50, 0);
            View overlayView = OverlayHelper.createOverlay(this);
            // The overlay is added before the modal so the modal is drawn above it. dimFooter then
            // dims the footer.
            rootView.addView(overlayView, overlayView.getLayoutParams());
            rootView.addView(modalView, params);
            OverlayHelper.dimFooter(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back also reports 1, so the caller handles a back press the same way as completion.
        this.setResult(1);
        WorldPayPaymentConfirmationActivity.this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1 from the picker, or from a payment started through it, is passed up and this
        // page closes. Any other result goes to the base class.
        if (resultCode == 1) {
            setResult(1);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Removes the overlay that the popup path added.
     */
    public void close(View view) {
        OverlayHelper.clearOverlay(this);
    }
}
