/*
 * Lets the user start a gift top-up for a prepay account: the user picks gas or electricity and
 * enters a 19-character smart card number. From there the user either runs a gift top-up task
 * against a bound service or moves on to a recipient screen or a cached-details screen.
 * onCreateActivity resolves the account, binds the service, inflates the layout and wires up the
 * fuel listener, the text watcher and the click handler. The fuel listener keeps gasSelected and
 * the info text in step, the watcher enables the button and collapses the info panel, and
 * ClickHandler validates the input and dispatches. The service arrives later through
 * serviceConnection and is released in onDestroy, while a static flag gates a quick-tip screen
 * launched from onStartActivity.
 */
package com.lantenex.android.britishgas.prepay.topup.gift;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.async.GiftTopupAccountTask;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupDetailsRequestDto;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.ContentHelper.Key;
import com.lantenex.android.britishgas.quicktip.QuickTipActivity;
import com.lantenex.android.britishgas.quicktip.QuickTipModule;
import com.lantenex.android.britishgas.svc.GiftTopupSvc;
import com.lantenex.android.britishgas.svc.impl.PrepayGiftTopupSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

public class GiftTopUpActivity extends BritishGasBaseActivity {

    /**
     * Set to this activity only after the account check in onCreateActivity, so it stays null when
     * the screen finishes early.
     */
    private Context context;

    /**
     * Null until serviceConnection reports the connection, and null again after a disconnect; it
     * is handed as it is to each GiftTopupAccountTask.
     */
    private GiftTopupSvc service;

    /**
     * True only if bindService accepted the request; onDestroy unbinds only in that case.
     */
    private boolean serviceBound;

    private RadioGroup fuelTypeGroup;

    private RadioButton gasButton;

    private RadioButton electricityButton;

    /**
     * Starts as true to match the gas info text loaded in onCreateActivity; the fuel listener
     * flips it and the click handler reads it.
     */
    private boolean gasSelected = true;

    private EditText smartCardField;

    private TextView infoLabel;

    private String infoText = "";

    private ImageView infoIcon;

    private Button makeTopUpButton;

    private LinearLayout doNotHaveScnLayout;

    private GiftTopupDetailsRequestDto requestDto;

    private LinearLayout smartCardLayout;

    private LinearLayout.LayoutParams layoutParams;

    private RelativeLayout infoLayout;

    private LinearLayout scnCacheLayout;

    private View dividerScnCache;

    /**
     * Static, so one value is shared by every instance of this screen in the process; it gates the
     * quick-tip launch in onStartActivity.
     */
    public static boolean quickTipShown;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // The home tile hands on no account (-1): the sender's first prepay account stands in.
        if (accountId < 0 && !AccountHelper.getPrepayAccountIds(this).isEmpty()) {
            accountId = AccountHelper.getPrepayAccountIds(this).get(0);
        }
        // An id of 0 closes the screen with a warning. Returning here skips the binding, so
        // serviceBound stays false and onDestroy never touches the null context.
        if (accountId == 0) {
            TestLog.warning("GiftTopUpActivity", "Missing Account Parameter");
            finish();
            return;
        }
        context = this;

        TestLog.debug("GiftTopUpActivity", " bindService bindService bindService bindService bindService ");

        Intent intent = new Intent(context, PrepayGiftTopupSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.PrepayGiftTopup");
        // BIND_AUTO_CREATE creates the service if it is needed; the binder arrives later through
        // serviceConnection, not from this call.
        serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        OmnitureTracker.trackPage(context, getString(R.string.gift_topup_screen),
                getString(R.string.prepay_smart_app_area));

        // Looks up cached gift details sent under this account's UCRN; only the row count is used
        // below, and then the cursor is closed.
        Cursor cursor = AccountHelper.getGiftCacheCursorBySender(context, AccountHelper.getAccountUcrn(context, accountId));

        setContentView(R.layout.ppmate_gift_topup_layout);
        requestDto = new GiftTopupDetailsRequestDto();
        // Loads the gas text first because gasSelected starts as true, passing the gas default
        // string alongside.
        infoText = ContentHelper.getJsonValue(context, Key.PrepayInfoMessages, "GiftTopUpSCNInfoGas",
                getString(R.string.gift_topup_scn_gas_info_default));

        scnCacheLayout = ((LinearLayout) findViewById(R.id.scnCacheLayout));
        dividerScnCache = findViewById(R.id.dividerScnCache);

        fuelTypeGroup = ((RadioGroup) findViewById(R.id.radioGasElec));
        gasButton = ((RadioButton) findViewById(R.id.radioGas));
        electricityButton = ((RadioButton) findViewById(R.id.radioiElec));
        fuelTypeGroup.setOnCheckedChangeListener(fuelTypeListener);

        // Info references
        infoLabel = ((TextView) findViewById(R.id.InfoLabel));
        infoLabel.setText(infoText);
        infoIcon = ((ImageView) findViewById(R.id.infoIcon));
        // One shared params object, with full width and wrap-content height, is reapplied to the
        // smart card row whenever the info panel collapses or opens; the setMargins values are
        // pixels.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Smart Card References
        smartCardLayout = (LinearLayout) findViewById(R.id.giftTopUpSmartCardNo);
        smartCardField = (EditText) findViewById(R.id.editSmartCardNumber);
        smartCardField.setBackgroundResource(android.R.drawable.editbox_background_normal);
        makeTopUpButton = (Button) findViewById(R.id.makeTopUp);
        doNotHaveScnLayout = (LinearLayout) findViewById(R.id.doNotHaveSCNLayout);
        infoLayout = (RelativeLayout) findViewById(R.id.infoLayout);

        smartCardField.addTextChangedListener(smartCardWatcher);

        c.a(makeTopUpButton, new ClickHandler());
        c.a(doNotHaveScnLayout, new ClickHandler());

        // The cached-details row and its divider appear, and are wired to a ClickHandler, only
        // when at least one cached gift exists.
        if (cursor.getCount() > 0) {
            scnCacheLayout.setVisibility(View.VISIBLE);
            dividerScnCache.setVisibility(View.VISIBLE);
            c.a(scnCacheLayout, new ClickHandler());
        }
        cursor.close();

        // When the quick-tip switch reads "true" in any letter case, each new screen resets the
        // shared flag so the tip can show again; a missing value leaves the flag unchanged.
        if (ContentHelper.getRawValue(this, Key.QuickTipGiftTopupFuelTypeScreen) != null
                && ContentHelper.getRawValue(this, Key.QuickTipGiftTopupFuelTypeScreen).equalsIgnoreCase("true")) {
            quickTipShown = false;
        }

    }

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();
        // Runs on every start, not only the first, so the tip is offered each time while the
        // switch is on and quickTipShown is false; request code 10 identifies its result.
        if (ContentHelper.getRawValue(this, Key.QuickTipGiftTopupFuelTypeScreen) != null
                && ContentHelper.getRawValue(this, Key.QuickTipGiftTopupFuelTypeScreen).equalsIgnoreCase("true")
                && !quickTipShown) {
            Intent intent = new Intent(this, QuickTipActivity.class);
            intent.putExtra("quicktipKey", QuickTipModule.GIFT_TOP_UP_FUEL_TYPE_SCREEN);
            startActivityForResult(intent, 10);
        }
    }

    RadioGroup.OnCheckedChangeListener fuelTypeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            // Each branch reloads the info text for the chosen fuel, so gasSelected, the label and
            // the card image change together. Gas puts the left selector on both buttons and
            // electricity puts the right one.
            if (R.id.radioGas == checkedId) {
                infoText = ContentHelper.getJsonValue(context, Key.PrepayInfoMessages, "GiftTopUpSCNInfoGas",
                        getString(R.string.gift_topup_scn_gas_info_default));
                gasSelected = true;
                gasButton.setBackgroundResource(R.drawable.ppmate_gift_topup_left_selector);
                electricityButton.setBackgroundResource(R.drawable.ppmate_gift_topup_left_selector);
                infoLabel.setText(infoText);
                infoIcon.setImageResource(R.drawable.gas_card);
            } else if (R.id.radioiElec == checkedId) {
                infoText = ContentHelper.getJsonValue(context, Key.PrepayInfoMessages, "GiftTopUpSCNInfoElec",
                        getString(R.string.gift_topup_scn_elec_info_default));
                gasSelected = false;
                gasButton.setBackgroundResource(R.drawable.ppmate_gift_topup_right_selector);
                electricityButton.setBackgroundResource(R.drawable.ppmate_gift_topup_right_selector);
                infoLabel.setText(infoText);
                infoIcon.setImageResource(R.drawable.elec_card);
            }

        }
    };

    @SuppressLint("NewApi")
    TextWatcher smartCardWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Any non-empty text enables the button, even with fewer than 19 characters; the
            // length rule is enforced on click instead.
            if (smartCardField.getText().length() > 0) {
                makeTopUpButton.setBackgroundResource(R.drawable.button_login_enable);
                makeTopUpButton.setTextColor(Color.WHITE);
                makeTopUpButton.setEnabled(true);
            } else {
                makeTopUpButton.setBackgroundResource(R.drawable.button_disable);
                // The two-argument getColor exists only from Marshmallow on, so older devices use
                // the one-argument form; the NewApi suppression on the watcher covers this guarded
                // call.
                if (CommonUtils.isPreMarshmallow()) {
                    makeTopUpButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                } else {
                    makeTopUpButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
                }
                makeTopUpButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Resetting the background on every edit clears the red border that the click handler
            // sets after a failed length check.
            smartCardField.setBackgroundResource(android.R.drawable.editbox_background_normal);
            // Collapses the info panel only when the text is exactly 19 characters long, for
            // example on typing the 19th character or on deleting back down from 20. Other lengths
            // leave the panel as it is.
            if (s.length() == 19) {
                ((TextView) findViewById(R.id.InfoLabel)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.infoIcon)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.accordionCloseIcon)).setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                layoutParams.setMargins(25, 25, 25, 25);
                smartCardLayout.setLayoutParams(layoutParams);
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast needs the bound service's binder to implement GiftTopupSvc; otherwise it
            // throws a ClassCastException.
            service = (GiftTopupSvc) binder;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            service = null;
        }
    };

    public void onInfoClick(View view) {
        // Toggles the info panel open or shut; both directions reapply the same margins, so the
        // smart card row keeps its spacing either way.
        if (infoLayout.getVisibility() == View.GONE) {
            layoutParams.setMargins(25, 25, 25, 25);
            smartCardLayout.setLayoutParams(layoutParams);
            infoLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.InfoLabel)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.infoIcon)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.accordionCloseIcon)).setVisibility(View.VISIBLE);
        } else if (infoLayout.getVisibility() == View.VISIBLE) {
            ((TextView) findViewById(R.id.InfoLabel)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.infoIcon)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.accordionCloseIcon)).setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            layoutParams.setMargins(25, 25, 25, 25);
            smartCardLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * One type handles the top-up button, the no-card link and the cached-details row, choosing
     * the action by view id; an id it does not list does nothing.
     */
    private final class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Shadows the activity's context field with the clicked view's own context.
            Context context = view.getContext();
            switch (view.getId()) {
            // The length is checked after trimming, so padding does not count: "123   " trims to 3
            // characters and gets the red border, the error and the focus.
            case R.id.makeTopUp:
                // A smart card number needs all 19 characters
                if (smartCardField.getText().toString().trim().length() < 19) {
                    smartCardField.setBackgroundResource(R.drawable.edit_text_red_border);
                    smartCardField.setError(getString(R.string.error_validation_smart_card_number));
                    smartCardField.requestFocus();
                    return;
                }
                // The fuel name goes into the request through setAmount and the trimmed card
                // number through setPaymentType; the same requestDto is overwritten on each click
                // rather than rebuilt.
                final String fuelName;
                if (gasSelected) {
                    fuelName = "Gas";
                    requestDto.setAmount("Gas");
                } else {
                    fuelName = "Electricity";
                    requestDto.setAmount("Electricity");
                }
                OmnitureTracker.trackPage(context, getString(R.string.gift_topup_screen_topup_click) + " "
                        + fuelName, getString(R.string.prepay_smart_app_area));
                requestDto.setPaymentType(smartCardField.getText().toString().trim());
                requestDto.setRecurring(true);
                // The task receives the loading message, the current service reference, the filled
                // request and the account id; nothing here waits for its result.
                GiftTopupAccountTask giftTopupAccountTask = new GiftTopupAccountTask(context,
                        context.getString(R.string.get_gift_topup_account_details_loading), service, requestDto,
                        accountId);
                giftTopupAccountTask.execute();
                break;
            case R.id.doNotHaveSCNLayout:
                // Passes the account and the current fuel choice as a boolean, where true means
                // gas; request code 2 is shared with the cached-details route.
                Intent intent = new Intent(GiftTopUpActivity.this, GiftTopUpRecipientActivity.class);
                intent.putExtra("account.id", accountId);
                intent.putExtra("fuel.type.selected.intent.param", gasSelected);
                startActivityForResult(intent, 2);
                break;

            case R.id.scnCacheLayout:
                // Only the account id and a true cache flag are sent; the fuel choice is not
                // passed on this route.
                Intent intentDetail = new Intent(GiftTopUpActivity.this, GiftTopUpDetailsActivity.class);
                intentDetail.putExtra("account.id", accountId);
                intentDetail.putExtra("isCachedDetailsIntentParam", true);
                startActivityForResult(intentDetail, 2);
                break;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // serviceBound is false when bindService failed or onCreateActivity returned early, so
        // unbindService is called only for a binding that was made.
        if (serviceBound && serviceConnection != null) {
            if (serviceBound) {
                context.unbindService(serviceConnection);
            }
        }
    }
}
