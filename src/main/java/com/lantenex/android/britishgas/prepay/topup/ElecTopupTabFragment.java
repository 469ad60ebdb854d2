/*
 * Shows the electricity prepay top-up screen for one smart-card account and starts a top-up from
 * it. onCreateView reads the account ids from the fragment arguments, looks up the card number,
 * balance, time stamp and last top-up through AccountHelper, fills the views and seeds the amount
 * field. One click listener class routes taps: the amount field opens a wheel popup that writes a
 * whole-pound amount back, the info icon shows a dialog, the history button opens the history
 * screen, and the top-up button fills topUpRequestParams. startTopUpJourney then either hands that
 * request to the saved-cards screen or binds the payment orders service, whose connection callback
 * builds and runs a PrepayTopUpTask.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.async.PrepayTopUpTask;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.svc.PaymentOrdersSvc;
import com.lantenex.android.britishgas.svc.impl.PaymentOrdersSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.text.DecimalFormat;
import java.util.ArrayList;

import kankan.wheel.widget.WheelView;

public class ElecTopupTabFragment extends Fragment {
    private TextView scnTextView;

    private TextView timeStampView;

    private Context hostContext;

    private TextView balanceTextView;

    private TextView timeStampFailureView;

    private TextView lastTopUpTextView;

    private Button topUpButton;

    private Button topUpHistoryButton;

    private ImageView timestampInfoIcon;

    /**
     * Created in onCreateView, filled by the top-up click, then either sent in the saved-cards
     * intent or read for its payment amount when the service connects, so a top-up click must come
     * before the connection callback.
     */
    private TopUpRequestParamsDto topUpRequestParams;

    /**
     * Read from the fragment arguments and used as the key for every AccountHelper lookup and for
     * the extras of both screens this fragment starts.
     */
    private int elecAccountId;

    private String elecAccountNumber;

    private int gasAccountId;

    private String ucrn;

    private String scn;

    /**
     * Every text written into this field starts with a space, so readers trim it or pass it
     * through formatAmount before parsing.
     */
    private EditText topUpEditText;

    private String meterPointNumber = "";

    private String paymentTitle;

    private String accountNumber = "";

    private TextView errorMessageView;

    /**
     * Holds the last started top-up task; the connection callback starts a new one only when this
     * is null, cancelled or finished, so two tasks never run at once from this fragment.
     */
    private PrepayTopUpTask loadTask;

    private PaymentOrdersSvc paymentOrdersService;

    /**
     * Reset to false just before each bind and passed unchanged into the PrepayTopUpTask.
     */
    private boolean serviceBindRequested = false;

    DecimalFormat decimalFormat;

    private TextView lastTopUpFailureView;

    private TextView lastTopUpBalanceView;

    private CheckBox saveAsDefaultCheckBox;

    /**
     * Holds the return value of bindService; the connection callback starts a task only while this
     * is true, and a disconnect clears it.
     */
    private boolean serviceBound;

    /**
     * Copied from the host activity's noCardsFound flag and decides whether the save-card row, and
     * so the checkbox the task later reads, is shown.
     */
    private boolean showSaveCard = false;

    /**
     * Replaced on every showPoundPicker call; the Set and Cancel handlers dismiss whichever popup
     * this field holds at that moment.
     */
    PopupWindow poundPickerPopup;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v("", " ElecTopupTabFragment onAttach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("", " ElecTopupTabFragment onPause");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v("", " ElecTopupTabFragment onDetach");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("", " ElecTopupTabFragment onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("", " ElecTopupTabFragment onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.v("", " ElecTopupTabFragment onCreateView");

        // Also set in onAttach(Activity); assigning it here again keeps it pointing at the current
        // activity when the view is rebuilt.
        hostContext = getActivity();

        String pageTitle = getString(R.string.meter_topup_screen) + " " + "Electricity";
        OmnitureTracker.trackSection(hostContext, getString(R.string.prepay_smart_app_area), pageTitle);

        // get Account Id and Gas Account Id from the Arguments passed over
        Bundle mArgs = getArguments();
        // getArguments() must not be null here; a missing int key gives 0 and a missing string key
        // gives null.
        elecAccountId = mArgs.getInt("elecAccountId");
        elecAccountNumber = mArgs.getString("elecAccountNumber");
        gasAccountId = mArgs.getInt("gasAccountId");

        String scnErrorText = "";

        TestLog.debug("ElecTopupTabFragment", " scnErrorText : " + scnErrorText);

        if (scnErrorText.length() > 0) {
            View scnCannotBeSavedView = inflater.inflate(R.layout.topup_clear_screen_layout, container, false);
            errorMessageView = (TextView) scnCannotBeSavedView.findViewById(R.id.errorMessage);
            errorMessageView.setText(scnErrorText);
            return scnCannotBeSavedView;
        }

        View retView = inflater.inflate(R.layout.top_up_main_screen, container, false);

        topUpRequestParams = new TopUpRequestParamsDto();
        // The UCRN is later sent as the account number of the top-up request.
        ucrn = AccountHelper.getAccountUcrn(hostContext, elecAccountId);
        TestLog.debug("ElecTopupTabFragment", " ucrn : " + ucrn);

        TestLog.debug("ElecTopupTabFragment", " elecAccountId Id : " + elecAccountId);
        TestLog.debug("ElecTopupTabFragment", " elecAccount Number : " + elecAccountNumber);
        decimalFormat = new DecimalFormat(getString(R.string.prepay_decimal_format));

        scn = AccountHelper.getSmartCardNumber(retView.getContext(), elecAccountId);
        TestLog.debug("ElecTopupTabFragment", " SCN : " + scn);

        scnTextView = (TextView) retView.findViewById(R.id.scnTextView);
        if (null != scn && scn.length() > 0) {
            scnTextView.setText(scn);
        }

        timeStampView = (TextView) retView.findViewById(R.id.textTimeStamp);
        balanceTextView = (TextView) retView.findViewById(R.id.balanceTextView);
        timeStampFailureView = (TextView) retView.findViewById(R.id.textTimeStampFailureText);

        saveAsDefaultCheckBox = (CheckBox) retView.findViewById(R.id.checkBoxSaveAsDefaultCard);

        topUpEditText = (EditText) retView.findViewById(R.id.topUpEdittext);

        com.appdynamics.eumagent.runtime.c.a(topUpEditText, new TopUpClickListener());

        topUpEditText.setLongClickable(false);

        // if time stamp or balance failed
        if (!AccountHelper.isSmartCardEnabled(hostContext, elecAccountId)) {
            String errorMessage = AccountHelper.getSmartCardType(hostContext, elecAccountId);
            if (errorMessage.length() == 0) {
                errorMessage = hostContext.getString(R.string.error_failed_time_stamp_balance_unavailable);
            }
            timeStampView.setVisibility(View.GONE);
            balanceTextView.setVisibility(View.GONE);

            timeStampFailureView.setVisibility(View.VISIBLE);

            timeStampFailureView.setText(errorMessage);
        }

        // time stamp and balance are available
        else {
            timeStampView.setVisibility(View.VISIBLE);
            balanceTextView.setVisibility(View.VISIBLE);

            timeStampFailureView.setVisibility(View.GONE);

            // Retrieve the time stamp value
            if (null != scn && scn.length() > 0) {
                String accountTimeStamp = AccountHelper.getSmartCardDateTimeText(retView.getContext(), scn);
                if (null != accountTimeStamp && accountTimeStamp.length() > 0) {
                    // The literal "on null" (any case) is treated as a missing time stamp: the
                    // failure text replaces both views and the amount field gets the default
                    // amount.
                    if (accountTimeStamp.equalsIgnoreCase("on null")) {
                        accountTimeStamp = hostContext.getString(R.string.error_failed_time_stamp_balance_unavailable);
                        timeStampView.setVisibility(View.GONE);
                        balanceTextView.setVisibility(View.GONE);

                        timeStampFailureView.setVisibility(View.VISIBLE);

                        timeStampFailureView.setText(accountTimeStamp);
                        topUpEditText.setText(" " + AccountHelper.formatAmount(getString(R.string.topup_default_dialer_amount)));
                    } else {
                        timeStampView.setText(accountTimeStamp);
                    }
                }
            }

            // Retrieve the balance
            if (null != scn && scn.length() > 0) {
                String accountBalance = AccountHelper.getSmartCardValue(retView.getContext(), scn);
                if (null != accountBalance && accountBalance.length() > 0) {
                    // The formatted balance gets a pound sign in front, so a stored value shows as
                    // £ followed by the formatted amount.
                    accountBalance = "\u00A3" + (AccountHelper.formatAmount(accountBalance));
                    TestLog.debug("", " Float Time Stamp Balance: " + accountBalance);
                    balanceTextView.setText(accountBalance);
                }
            }

        }

        timestampInfoIcon = (ImageView) retView.findViewById(R.id.timestampInfoIconId);

        com.appdynamics.eumagent.runtime.c.a(timestampInfoIcon, new TopUpClickListener());

        lastTopUpBalanceView = (TextView) retView.findViewById(R.id.lastTopUpBalance);
        lastTopUpTextView = (TextView) retView.findViewById(R.id.lastTopUpTextView);
        lastTopUpFailureView = (TextView) retView.findViewById(R.id.lastTopUpFailureText);

        // check whether the last top up details are available
        if (!AccountHelper.isSmartCardProvisioned(getActivity(), elecAccountId)) {

            // hide last top up amount and last top up amount time stamp
            lastTopUpBalanceView.setVisibility(View.GONE);
            lastTopUpTextView.setVisibility(View.GONE);

            // display the error message to user
            lastTopUpFailureView.setVisibility(View.VISIBLE);

            // The provisioning detail text is used as the error message, with the generic
            // last-top-up message as fallback when it is empty.
            String errorMessage = AccountHelper.getSmartCardDetail(getActivity(), elecAccountId);
            if (errorMessage.length() == 0) {
                errorMessage = hostContext.getString(R.string.error_failed_last_top_up_balance_unavailable);
            }
            if (null != errorMessage && errorMessage.length() > 0) {
                lastTopUpFailureView.setText(errorMessage);
            }
            // Writes to the amount field happen in order, so the last branch reached wins: the
            // default here, the last top-up value below, or the default again when that value is
            // missing.
            topUpEditText.setText(" " + AccountHelper.formatAmount(getString(R.string.topup_default_dialer_amount)));

        } else {

            // display the last top up amount and time stamp
            lastTopUpFailureView.setVisibility(View.GONE);
            lastTopUpBalanceView.setVisibility(View.VISIBLE);
            lastTopUpTextView.setVisibility(View.VISIBLE);

            // Retrieve the last top up
            if (null != scn && scn.length() > 0) {
                String lastTopUpValue = AccountHelper.getTopupHistoryValue(retView.getContext(), scn);
                if (null != lastTopUpValue && lastTopUpValue.length() > 0) {
                    // The same formatted value goes into the amount field with a leading space and
                    // into the label with a pound sign, so the next top-up defaults to the
                    // previous one.
                    String newLastTopUpValue = AccountHelper.formatAmount(lastTopUpValue);
                    if (lastTopUpValue.length() > 0) {
                        topUpEditText.setText(" " + newLastTopUpValue);
                        lastTopUpFailureView.setVisibility(View.GONE);
                        lastTopUpBalanceView.setText("\u00A3" + newLastTopUpValue);
                    }
                } else {
                    lastTopUpFailureView.setVisibility(View.VISIBLE);
                    String errorMessage = hostContext.getString(R.string.error_failed_last_top_up_balance_unavailable);
                    lastTopUpFailureView.setText(errorMessage);
                    lastTopUpBalanceView.setVisibility(View.GONE);
                    topUpEditText.setText(" " + AccountHelper.formatAmount(getString(R.string.topup_default_dialer_amount)));
                }
            }

            // Retrieve the last top up time stamp
            if (null != scn && scn.length() > 0) {
                // The last top-up time stamp is looked up separately from its amount, so one can
                // show while the other shows the failure text.
                String lastTopUpTimeStamp = AccountHelper.getSmartCardFormattedDateTime(retView.getContext(), scn);
                if (null != lastTopUpTimeStamp && lastTopUpTimeStamp.length() > 0) {
                    lastTopUpFailureView.setVisibility(View.GONE);
                    lastTopUpTextView.setText(lastTopUpTimeStamp);
                    lastTopUpTextView.setVisibility(View.VISIBLE);
                } else {
                    lastTopUpTextView.setVisibility(View.GONE);
                    lastTopUpFailureView.setVisibility(View.VISIBLE);
                    String errorMessage = hostContext.getString(R.string.error_failed_last_top_up_balance_unavailable);
                    lastTopUpFailureView.setText(errorMessage);
                }
            }
        }

        topUpButton = (Button) retView.findViewById(R.id.topupButton);
        com.appdynamics.eumagent.runtime.c.a(topUpButton, new TopUpClickListener());

        topUpHistoryButton = (Button) retView.findViewById(R.id.topUpHistoryButton);
        com.appdynamics.eumagent.runtime.c.a(topUpHistoryButton, new TopUpClickListener());

        // Only a PrepayTopupActivity host supplies the card flag; under any other host the
        // save-card row keeps its layout visibility and showSaveCard stays false.
        if (getActivity() instanceof PrepayTopupActivity) {
            showSaveCard = ((PrepayTopupActivity) getActivity()).noCardsFound;
            retView.findViewById(R.id.saveCardLayout).setVisibility(showSaveCard ? View.VISIBLE : View.GONE);
        }

        return retView;
    }

    public void showPoundPicker() {

        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.layout_pound_picker, null);
        // A new focusable popup is built on every tap of the amount field and shown pinned to the
        // bottom of the screen.
        poundPickerPopup = new PopupWindow(layoutView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        poundPickerPopup.setAnimationStyle(R.style.DialogSlideAnim);
        poundPickerPopup.showAtLocation(layoutView, Gravity.BOTTOM, 0, 0);

        final WheelView wheel = (WheelView) layoutView.findViewById(R.id.wheelPoundOne);

        // Items run from 5 to 99 pounds with two-digit labels, so item index equals amount minus 5
        // and 5 is shown as 05.
        wheel.setViewAdapter(new kankan.wheel.widget.adapters.NumericWheelAdapter(getActivity(), 5, 99, "%02d"));
        wheel.setCyclic(true);

        // if user has typed in any amount?
        if (topUpEditText.getText().toString() != null && topUpEditText.getText().toString().length() > 0) {
            // The typed text, leading space included, is normalised by formatAmount before
            // parsing, and the result is rounded to whole pounds to pick a wheel item.
            String typedAmount = AccountHelper.formatAmount(topUpEditText.getText().toString());
            float poundAmount = Float.parseFloat(typedAmount);

            // the wheel starts at 5 pounds, so a zero amount selects the first item
            if (Math.round(poundAmount) == 0) {
                wheel.setCurrentItem(0);
            }
            else {
                // For example an amount of 20.00 rounds to 20 and selects item 15.
                wheel.setCurrentItem(Math.round(poundAmount) - 5);
            }
        }

        // in case the set button is selected
        Button btnSet = (Button) layoutView.findViewById(R.id.btnSet);
        com.appdynamics.eumagent.runtime.c.a(btnSet, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index maps back by adding 5, so item 15 writes 20 formatted, with the usual
                // leading space.
                String amount = String.valueOf(wheel.getCurrentItem() + 5);
                topUpEditText.setText(" " + AccountHelper.formatAmount(amount));
                poundPickerPopup.dismiss();
            }
        });

        // in case the cancel button is selected
        Button btnCancel = (Button) layoutView.findViewById(R.id.btnCancel);
        com.appdynamics.eumagent.runtime.c.a(btnCancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                poundPickerPopup.dismiss();
            }
        });
    }

    /**
     * Opens the saved cards screen when cards are available, otherwise binds the payment orders service.
     */
    private void startTopUpJourney(FragmentActivity activity, GetCardDetailsSessionDto cardDetailsSession) {
        // A non-empty session list means saved cards exist; a null or empty list falls through to
        // binding the payment service.
        ArrayList<CardDetailsSessionTopUp> cardDetailsArrayList = cardDetailsSession.getSessions();
        if (cardDetailsArrayList != null && cardDetailsArrayList.size() > 0) {
            TestLog.debug("", " Card details available for the selected account ");
            Intent paymentListIntent = new Intent(getActivity(), SavedPaymentCardsActivity.class);
            paymentListIntent.putExtra("account.id", elecAccountId);
            paymentListIntent.putParcelableArrayListExtra("cardDetailsArrayList", cardDetailsArrayList);
            paymentListIntent.putExtra("top_up_request_param_parcel", topUpRequestParams);
            // Started from the host activity with request code 2, so the result reaches the
            // activity rather than this fragment.
            activity.startActivityForResult(paymentListIntent, 2);
            return;
        }
        serviceBindRequested = false;
        Intent topUpServiceIntent = new Intent(getActivity(), PaymentOrdersSvcImpl.class);
        topUpServiceIntent.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSvc");
        // serviceBound records whether the bind was accepted; onServiceConnected checks it before
        // starting a task.
        serviceBound = getActivity().bindService(topUpServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final class TopUpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // One listener class serves the info icon, amount field, history button and top-up
            // button, told apart by view id.
            switch (view.getId()) {
                case R.id.timestampInfoIconId:
                    String title = getString(R.string.info_message_dialog_title);
                    String defaultMessage = getString(R.string.timestamp_info_default);
                    String infoMessage = ContentHelper.getJsonValue(hostContext, ContentHelper.Key.PrepayInfoMessages,
                            "TimestampInfo", defaultMessage);
                    PopupDialogs.showPopupWithIntent(title, view.getContext(), infoMessage, null, null, false);
                    break;
                case R.id.topUpEdittext:
                    showPoundPicker();
                    break;
                case R.id.topUpHistoryButton:
                    OmnitureTracker.trackSection(hostContext,
                            getString(R.string.prepay_smart_app_area),
                            getString(R.string.meter_topup_screen_topup_history_click));

                    // SCN of the gas account
                    String gasSCN = AccountHelper.getSmartCardNumber(hostContext, gasAccountId);
                    Intent intent = new Intent(hostContext, PrepayTopupHistoryActivity.class);
                    intent.putExtra("account.id", elecAccountId);
                    intent.putExtra("gas.account.id.param", gasAccountId);
                    intent.putExtra("elec.account.id.param", elecAccountId);
                    intent.putExtra("gas.scn.number.param", gasSCN);
                    intent.putExtra("elec.scn.number.param", scn);
                    // Started through the fragment, so the result is routed to this fragment
                    // rather than straight to the activity.
                    ElecTopupTabFragment.this.startActivityForResult(intent, 2);
                    break;
                case R.id.topupButton:

                    // if user has not typed any amount
                    if (topUpEditText.getText().toString() == null || topUpEditText.getText().toString().length() == 0) {
                        return;
                    }

                    OmnitureTracker.trackSection(hostContext,
                            getString(R.string.prepay_smart_app_area),
                            getString(R.string.meter_topup_screen_topup_click));
                    topUpRequestParams.setAddressLine2(elecAccountNumber);
                    if (null != scn && scn.length() > 0)
                        topUpRequestParams.setAddressLine1(scn);

                    // The parsed amount is cast to int, which drops any fraction, so 12.70 becomes
                    // 12.
                    int paymentAmount = (int) Float.parseFloat(AccountHelper.formatAmount(topUpEditText.getText().toString()
                            .trim()));
                    topUpRequestParams.setPaymentAmount(paymentAmount);
                    topUpRequestParams.setAccountNumber(ucrn);
                    // this will not save the card as default flow
                    topUpRequestParams.setAutoRenew(false);

                    // Only a PrepayTopupActivity host holds the card sessions this journey needs;
                    // under other hosts the click only logs.
                    if (getActivity() instanceof PrepayTopupActivity) {

                        GetCardDetailsSessionDto paymentCardsSessionParcelable = ((PrepayTopupActivity) getActivity()).getCardDetailsSession();
                        FragmentActivity activity = getActivity();
                        PrepayManageTopupCardHelper.JourneyIdentifier journeyIdentifier = PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN;

                        startTopUpJourney(activity, paymentCardsSessionParcelable);
                    } else {
                        TestLog.verbose("", "should typecast other activities for resuing this fragment");
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TestLog.debug("ElecTopupTabFragment", " Activity Created ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        TestLog.debug("ElecTopupTabFragment", " Resume ");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostContext = activity;
        TestLog.debug("ElecTopupTabFragment", " Attach ");
    }

    /**
     * Runs the top-up once the payment orders service connects: it collects account number, meter
     * point, payment title and amount, then starts a PrepayTopUpTask with this connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is cast straight to PaymentOrdersSvc, so the service must return a binder
            // that implements that interface.
            paymentOrdersService = (PaymentOrdersSvc) service;

            // A task starts only if the bind was accepted and no earlier task is still pending or
            // running.
            if (serviceBound
                    && serviceConnection != null
                    && (loadTask == null
                    || loadTask.isCancelled() || loadTask
                    .getStatus().equals(AsyncTask.Status.FINISHED))) {

                // These account details are read at connect time rather than at click time, so
                // they reflect the database when the service comes up.
                accountNumber = AccountHelper.getAccountNumber(getActivity(), elecAccountId);
                String meterPoint = null;
                Cursor contractAccountCursor = AccountHelper.getContractAccountsCursor(getActivity(),
                        elecAccountId);
                // The meter point number stays null when the account has no contract account row.
                if (contractAccountCursor.getCount() > 0) {
                    meterPoint = contractAccountCursor
                            .getString(6);
                }
                // The cursor is closed before building the task; only the meter point string is
                // kept.
                contractAccountCursor.close();
                meterPointNumber = meterPoint;
                Cursors.AccountType elecAccountType = AccountHelper
                        .getAccountType(getActivity(),
                                elecAccountId);
                // The title depends on the account type name: "Gas" in any case gives the gas
                // title and every other type the energy title.
                if (elecAccountType.getName().equalsIgnoreCase("Gas")) {
                    paymentTitle = "Gas Payment";
                } else {
                    paymentTitle = "Energy Payment";
                }

                // The amount comes from the request filled by the last top-up click.
                int paymentAmount = topUpRequestParams.getPaymentAmount();

                // The save-as-default checkbox is read here, when the service connects, not when
                // the top-up button was tapped.
                loadTask = new PrepayTopUpTask(getActivity(), elecAccountId, "Loading", accountNumber, paymentAmount, paymentTitle, saveAsDefaultCheckBox.isChecked(), paymentOrdersService, meterPointNumber, serviceBindRequested, null, elecAccountType.getEnergyType(), elecAccountId, serviceConnection);
                loadTask.execute();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has
            // been unexpectedly disconnected.
            paymentOrdersService = null;
            // Clearing the flag stops any later connection callback from starting a task until a
            // new bind sets it again.
            serviceBound = false;
        }
    };
}
