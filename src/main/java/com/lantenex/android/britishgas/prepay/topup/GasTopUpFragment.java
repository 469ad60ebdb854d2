/*
 * Builds the gas top-up screen for one gas account and starts a card payment from it. onCreateView
 * reads the account ids from the fragment arguments, looks up the smart card number, balance,
 * timestamp and last top-up through AccountHelper, fills the views and pre-fills the amount field.
 * Tapping that field opens a wheel of whole pounds. The top-up button copies the amount and
 * account data into requestParams. It then either opens the saved-cards screen or binds the
 * payment orders service, whose connection callback builds and runs a PrepayTopUpTask.
 * requestParams and the views exist only after onCreateView, so every click path depends on it
 * having run first.
 */
package com.lantenex.android.britishgas.prepay.topup;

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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.async.PrepayTopUpTask;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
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

public class GasTopUpFragment extends Fragment {

    /**
     * Handed to the top-up task as one of its options; the top-up button sets it back to false
     * just before it binds the service.
     */
    private boolean showCardsOnly = false;

    /**
     * Filled in the service connection callback each time a task is about to start, not when the
     * screen is built.
     */
    private String accountNumber = "";
    private String meterPointNumber = "";
    /**
     * Created in onCreateView and filled by the top-up button. It is then either sent as a parcel
     * to the saved-cards screen or read again in the service callback for the payment amount.
     */
    private TopUpRequestParamsDto requestParams;
    private TextView scnTextView;
    private TextView lastTopUpTextView;
    private EditText topUpAmountEdit;
    private String scnErrorText;
    private Context context;
    private TextView errorMessage;
    private Button topUpButton;
    private Button topUpHistoryButton;
    private String scn;
    private String ucrn;
    private TextView balanceTextView;
    private TextView timestampTextView;
    private TextView timestampFailureText;
    private String paymentLabel;
    /**
     * The task started most recently. A new one starts only when this is null, cancelled or
     * finished, so a repeated connection callback cannot run two tasks at once.
     */
    private PrepayTopUpTask loadTask;
    private ImageView timestampInfoIcon;
    private CheckBox saveAsDefaultCard;
    /**
     * Copied from the host activity's noCardsFound flag; it decides whether the save-card row is
     * shown.
     */
    private boolean showSaveCard = false;
    private PaymentOrdersSvc paymentOrdersService;
    /**
     * Holds the result of bindService. The connection callback starts no task unless it is true,
     * and a disconnect clears it.
     */
    private boolean serviceBound;
    private int gasAccountId;
    private String gasAccountNumber;
    private int elecAccountId;
    private TextView lastTopUpBalanceTextView;
    private TextView lastTopUpFailureText;

    /**
     * Built in onCreateView from the prepay decimal format resource.
     */
    DecimalFormat amountFormat;

    /**
     * Kept in a field so the Set and Cancel handlers, created inside showPoundPicker, can dismiss
     * the same popup.
     */
    PopupWindow pickerPopup;

    /**
     * This and the next three lifecycle overrides are final and only log after calling the base
     * method.
     */
    @Override
    public final void onPause() {
        super.onPause();
        Log.v("", " GastTabfragment onPause");
    }

	@Override
	public final void onDetach() {
		super.onDetach();
		Log.v("", " GastTabfragment onDetach");
	}

	@Override
	public final void onStop() {
		super.onStop();
		Log.v("", " GastTabfragment onStop");
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		Log.v("", " GastTabfragment onDestroy");
	}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.v("", " GastTabfragment onCreateView");

        // Overwrites the context stored in onAttach with the host activity, which is the same
        // object while the fragment is attached.
        context = getActivity();
        View mainScreenView = null;
        String topUpPageNameGas = getString(R.string.meter_topup_screen) + " Gas";

        OmnitureTracker.trackPage(context, topUpPageNameGas, getString(R.string.prepay_smart_app_area));

        // Needs an arguments bundle carrying these three keys. A missing int key reads as 0, which
        // is then used as an account id in every lookup below.
        gasAccountId = getArguments().getInt("gasAccountId");
        gasAccountNumber = getArguments().getString("gasAccountNumber");
        elecAccountId = getArguments().getInt("elecAccountId");

        scnErrorText = "";
        TestLog.debug("GasTopupTabFragment", " scnErrorText : " + scnErrorText);
        if (scnErrorText.length() > 0) {
            mainScreenView = inflater.inflate(R.layout.topup_clear_screen_layout, container, false);
            errorMessage = (TextView) mainScreenView.findViewById(R.id.errorMessage);
            errorMessage.setText(scnErrorText);
        } else {
            mainScreenView = inflater.inflate(R.layout.top_up_main_screen, container, false);
            // requestParams is created only in this branch, and the top-up button and the service
            // callback both read it later.
            requestParams = new TopUpRequestParamsDto();

            TestLog.debug("GasTopupTabFragment", " Account Id : " + gasAccountId);
            TestLog.debug("GasTopupTabFragment", " Account Number : " + gasAccountNumber);

            ucrn = AccountHelper.getAccountUcrn(context, gasAccountId);
            TestLog.debug("GasTopupTabFragment", " ucrn : " + ucrn);

            // The smart card number drives most lookups below (timestamp, balance, last top-up),
            // while enablement and provisioning are checked by account id.
            scn = AccountHelper.getSmartCardNumber(mainScreenView.getContext(), gasAccountId);
            TestLog.debug("GasTopupTabFragment", " SCN : " + scn);

            String topupAmountFormat = getString(R.string.prepay_decimal_format);
            amountFormat = new DecimalFormat(topupAmountFormat);
            scnTextView = (TextView) mainScreenView.findViewById(R.id.scnTextView);
            // A null or empty card number leaves the layout's default text in place.
            if (scn != null && scn.length() > 0) {
                scnTextView.setText(scn);
            }

            timestampTextView = (TextView) mainScreenView.findViewById(R.id.textTimeStamp);
            balanceTextView = (TextView) mainScreenView.findViewById(R.id.balanceTextView);
            timestampFailureText = (TextView) mainScreenView.findViewById(R.id.textTimeStampFailureText);

            saveAsDefaultCard = (CheckBox) mainScreenView.findViewById(R.id.checkBoxSaveAsDefaultCard);
            topUpAmountEdit = (EditText) mainScreenView.findViewById(R.id.topUpEdittext);
			com.appdynamics.eumagent.runtime.c.a(topUpAmountEdit, new TopUpClickListener());

            // Turning off long press on the amount field keeps out the text selection and paste
            // actions that a long press normally brings up. The amount can then be entered only
            // through the picker.
            topUpAmountEdit.setLongClickable(false);

            // For a card that is not enabled, its card-type text is shown as the failure message,
            // with a generic balance-unavailable message when that text is empty.
            if (!AccountHelper.isSmartCardEnabled(context, gasAccountId)) {
                String timestampFailureTextString = AccountHelper.getSmartCardType(context, gasAccountId);
                if (timestampFailureTextString.length() == 0) {
                    timestampFailureTextString = context.getString(R.string.error_failed_time_stamp_balance_unavailable);
                }
                timestampTextView.setVisibility(View.GONE);
                balanceTextView.setVisibility(View.GONE);
                timestampFailureText.setVisibility(View.VISIBLE);
                timestampFailureText.setText(timestampFailureTextString);
            } else {
                timestampTextView.setVisibility(View.VISIBLE);
                balanceTextView.setVisibility(View.VISIBLE);
                timestampFailureText.setVisibility(View.GONE);
                // The timestamp is looked up by card number, so an empty number goes straight into
                // this lookup.
                String timeStampText = AccountHelper.getSmartCardDateTimeText(mainScreenView.getContext(), scn);
                if (timeStampText != null && timeStampText.length() > 0) {
                    // Helper text equal to "on null" in any case counts as no timestamp. The
                    // failure message replaces the timestamp and balance, and the default amount
                    // is pre-filled, though later steps may overwrite it.
                    if (timeStampText.equalsIgnoreCase("on null")) {
                        timeStampText = context.getString(R.string.error_failed_time_stamp_balance_unavailable);

                        timestampTextView.setVisibility(View.GONE);
                        balanceTextView.setVisibility(View.GONE);
                        timestampFailureText.setVisibility(View.VISIBLE);
                        timestampFailureText.setText(timeStampText);
                        //prepopulate the text
                        topUpAmountEdit.setText(" " + AccountHelper.formatAmount(getString(R.string.topup_default_dialer_amount)));
                    } else {
                        timestampTextView.setText(timeStampText);
                    }
                }
                if (scn != null && scn.length() > 0) {
                    String balanceText = AccountHelper.getSmartCardValue(mainScreenView.getContext(), scn);
                    if (balanceText != null && balanceText.length() > 0) {
                        // The balance is shown with a pound sign in front of the helper-formatted
                        // amount.
                        balanceText = "\u00a3" + AccountHelper.formatAmount(balanceText);
                        balanceTextView.setText(balanceText);
                    }
                }
            }

            timestampInfoIcon = (ImageView) mainScreenView.findViewById(R.id.timestampInfoIconId);
			com.appdynamics.eumagent.runtime.c.a(timestampInfoIcon, new TopUpClickListener());

            lastTopUpBalanceTextView = (TextView) mainScreenView.findViewById(R.id.lastTopUpBalance);
            lastTopUpTextView = (TextView) mainScreenView.findViewById(R.id.lastTopUpTextView);
            lastTopUpFailureText = (TextView) mainScreenView.findViewById(R.id.lastTopUpFailureText);

            //Check to see if the card is not provisioned
            if (!AccountHelper.isSmartCardProvisioned(getActivity(), gasAccountId)) {
                lastTopUpBalanceTextView.setVisibility(View.GONE);
                lastTopUpTextView.setVisibility(View.GONE);
                lastTopUpFailureText.setVisibility(View.VISIBLE);

                String failureText = AccountHelper.getSmartCardDetail(getActivity(), gasAccountId);
                if (failureText.length() == 0) {
                    failureText = context.getString(R.string.error_failed_last_top_up_balance_unavailable);
                }
                lastTopUpFailureText.setText(failureText);

                //prepopulate the text
                topUpAmountEdit.setText(" " + AccountHelper.formatAmount(getString(R.string.topup_default_dialer_amount)));
            } else {
                lastTopUpFailureText.setVisibility(View.GONE);
                lastTopUpBalanceTextView.setVisibility(View.VISIBLE);
                lastTopUpTextView.setVisibility(View.VISIBLE);

                //prepopulate the text with the last top up amount
                if (scn != null && scn.length() > 0) {
                    String lastTopUpBalanceText = AccountHelper.getTopupHistoryValue(mainScreenView.getContext(), scn);
                    String lastTopUpAmountText = AccountHelper.formatAmount(lastTopUpBalanceText);
                    if (lastTopUpBalanceText != null && lastTopUpBalanceText.length() > 0) {
                        // The same formatted amount pre-fills the field, with a leading space, and
                        // is shown as the last top-up with a pound sign.
                        topUpAmountEdit.setText(" " + lastTopUpAmountText);

                        lastTopUpFailureText.setVisibility(View.GONE);
                        lastTopUpBalanceTextView.setText("\u00a3" + lastTopUpAmountText);
                    } else {
                        lastTopUpFailureText.setVisibility(View.VISIBLE);
                        String lastTopUpFailureTextString = context.getString(R.string.error_failed_last_top_up_balance_unavailable);
                        lastTopUpFailureText.setText(lastTopUpFailureTextString);
                        lastTopUpBalanceTextView.setVisibility(View.GONE);
                        //prepopulate the text
                        topUpAmountEdit.setText(" " + AccountHelper.formatAmount(getString(R.string.topup_default_dialer_amount)));
                    }
                }
            }

            //set the text of the last top up transaction
            if (scn != null && scn.length() > 0) {
                String topupDetailsText = AccountHelper.getSmartCardFormattedDateTime(mainScreenView.getContext(), scn);
                if (topupDetailsText != null && topupDetailsText.length() > 0) {
                    lastTopUpFailureText.setVisibility(View.GONE);
                    lastTopUpTextView.setText(topupDetailsText);
                    lastTopUpTextView.setVisibility(View.VISIBLE);
                } else {
                    lastTopUpTextView.setVisibility(View.GONE);
                    lastTopUpFailureText.setVisibility(View.VISIBLE);
                    String lastTopUpFailureTextString = context.getString(R.string.error_failed_last_top_up_balance_unavailable);
                    lastTopUpFailureText.setText(lastTopUpFailureTextString);
                }
            }

            topUpButton = (Button) mainScreenView.findViewById(R.id.topupButton);
			com.appdynamics.eumagent.runtime.c.a(topUpButton, new TopUpClickListener());

            topUpHistoryButton = (Button) mainScreenView.findViewById(R.id.topUpHistoryButton);
			com.appdynamics.eumagent.runtime.c.a(topUpHistoryButton, new TopUpClickListener());

            // The save-card row is set only under PrepayTopupActivity; under any other host it
            // keeps the visibility from the layout.
            if (getActivity() instanceof PrepayTopupActivity) {
                showSaveCard = ((PrepayTopupActivity) getActivity()).noCardsFound;
                mainScreenView.findViewById(R.id.saveCardLayout).setVisibility(showSaveCard?View.VISIBLE:View.GONE);
            }
        }
        return mainScreenView;
    }

    /**
     * Opens a popup at the bottom of the screen with a cyclic wheel of whole pounds and positions
     * the wheel at the amount currently in the field. Set writes the chosen amount back into the
     * field, and Cancel leaves the field unchanged.
     */
    public final void showPoundPicker() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        View inflaterView = layoutInflater.inflate(R.layout.layout_pound_picker, null);
        // The final true makes the popup focusable, so it takes input while it is shown.
        pickerPopup = new PopupWindow(inflaterView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        pickerPopup.setAnimationStyle(R.style.DialogSlideAnim);
        pickerPopup.showAtLocation(inflaterView, Gravity.BOTTOM, 0, 0);
        final WheelView wheelPound = (WheelView) inflaterView.findViewById(R.id.wheelPoundOne);
        // The wheel runs from 5 to 99 and is zero-padded, so index 0 shows 05 and index n stands
        // for n + 5 pounds.
        wheelPound.setViewAdapter(new kankan.wheel.widget.adapters.NumericWheelAdapter(getActivity(), 5, 99, "%02d"));
        // Being cyclic, scrolling past 99 wraps back to 05.
        wheelPound.setCyclic(true);
        // Every amount written to the field starts with a space, so it is never empty once
        // pre-filled. An empty field leaves the wheel at its first position.
        if (topUpAmountEdit.getText().toString() != null && topUpAmountEdit.getText().toString().length() > 0) {
            String poundTextString = AccountHelper.formatAmount(topUpAmountEdit.getText().toString());
            // Worked example: if the formatted field text parses to 12.5, Math.round gives 13 and
            // the wheel is set to index 13 - 5 = 8.
            float poundValue = Float.parseFloat(poundTextString);
            poundValue = Math.round(poundValue);
            // A zero amount maps to index 0, which is the smallest amount on the wheel, 5 pounds.
            if (poundValue == 0)
                wheelPound.setCurrentItem(0);
            else
                wheelPound.setCurrentItem((int) poundValue - 5);
        }

        Button btnSet = (Button) inflaterView.findViewById(R.id.btnSet);
		com.appdynamics.eumagent.runtime.c.a(btnSet, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverses the index mapping: index 8 gives 8 + 5 = 13, which is formatted and
                // written back with the leading space that the other writers also use.
                topUpAmountEdit.setText(" " + AccountHelper.formatAmount(String.valueOf(wheelPound.getCurrentItem() + 5)));
                pickerPopup.dismiss();
            }
        });
        Button btnCancel = (Button) inflaterView.findViewById(R.id.btnCancel);
		com.appdynamics.eumagent.runtime.c.a(btnCancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerPopup.dismiss();
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TestLog.debug("GasTopupTabFragment", " Activity Created ");
    }

	/**
	 * One instance is created for each of the four views. It picks the action from the clicked
	 * view's id, so each instance behaves the same; unknown ids do nothing.
	 */
	private final class TopUpClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.topUpEdittext: showPoundPicker(); break;
				case R.id.topupButton: gasTopUpButtonClick(); break;
				case R.id.topUpHistoryButton: onTopUpHistoryButtonClick(); break;
				case R.id.timestampInfoIconId:
					// The info text comes from the "TimestampInfo" entry of the PrepayInfoMessages
					// content, with a bundled default string as the fallback.
					String timestampInfoText = ContentHelper.getJsonValue(context, ContentHelper.Key.PrepayInfoMessages, "TimestampInfo", getString(R.string.timestamp_info_default));
					PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), v.getContext(), timestampInfoText, null, null, false);
					break;
				default: break;
			}
		}
	}

    /**
     * Receives the payment orders service once the top-up button binds it, and starts the payment
     * task from there rather than from the click.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            paymentOrdersService = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast straight to PaymentOrdersSvc, so the bound service must hand back
            // an object of that type.
            paymentOrdersService = (PaymentOrdersSvc) service;
            if (serviceBound && serviceConnection != null) {
                if (loadTask == null ||
                        loadTask.isCancelled() ||
                        loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

                    // The account number is looked up here at connect time; it is not taken from
                    // the gasAccountNumber argument.
                    accountNumber = AccountHelper.getAccountNumber(getActivity(), gasAccountId);

                    Cursor contractAccountCursor = AccountHelper.getContractAccountsCursor(getActivity(), gasAccountId);
                    // With no rows the meter point number becomes null rather than staying at its
                    // initial empty value. The cursor is closed either way.
                    if (contractAccountCursor.getCount() > 0) {
                        meterPointNumber = contractAccountCursor.getString(6);
                    } else {
                        meterPointNumber = null;
                    }

                    contractAccountCursor.close();

                    // Only an account type named "Gas", in any case, gets the label "Gas Payment";
                    // every other type gets "Energy Payment".
                    Cursors.AccountType accountType = AccountHelper.getAccountType(getActivity(), gasAccountId);
                    if (accountType.getName().equalsIgnoreCase("Gas"))
                        paymentLabel = "Gas Payment";
                    else
                        paymentLabel = "Energy Payment";

                    // The whole-pound amount the top-up button stored just before binding.
                    int paymentAmount = requestParams.getPaymentAmount();

                    // The gas account id goes into two parameters. This connection is passed along
                    // with the service, and the save-card choice is read from the checkbox at this
                    // moment.
                    loadTask = new PrepayTopUpTask(getActivity(), gasAccountId, "Loading", accountNumber, paymentAmount, paymentLabel,
                            saveAsDefaultCard.isChecked(), paymentOrdersService, meterPointNumber, showCardsOnly,
                            null, accountType.getEnergyType(), gasAccountId, serviceConnection);
                    loadTask.execute();
                }
            }
        }
    };

    /**
     * Opens top-up history for both fuels, passing the gas and electricity account ids and card
     * numbers. The electricity card number is looked up at click time.
     */
    private void onTopUpHistoryButtonClick() {
        OmnitureTracker.trackPage(context, getString(R.string.meter_topup_screen_topup_history_click),
                getString(R.string.prepay_smart_app_area));

        String elecSCN = AccountHelper.getSmartCardNumber(context, elecAccountId);
        Intent topUpHistoryIntent = new Intent(context, PrepayTopupHistoryActivity.class);
        topUpHistoryIntent.putExtra("account.id", gasAccountId);
        topUpHistoryIntent.putExtra("gas.account.id.param", gasAccountId);
        topUpHistoryIntent.putExtra("elec.account.id.param", elecAccountId);
        topUpHistoryIntent.putExtra("gas.scn.number.param", scn);
        topUpHistoryIntent.putExtra("elec.scn.number.param", elecSCN);
        // Started from the fragment with request code 2, so the result is delivered to this
        // fragment.
        startActivityForResult(topUpHistoryIntent, 2);
    }

    /**
     * Does nothing when the amount field is empty. Pre-filled text always has a leading space, so
     * this check fails only when no pre-fill happened.
     */
    private void gasTopUpButtonClick() {
        if (topUpAmountEdit.getText().toString() != null && topUpAmountEdit.getText().toString().length() > 0) {
            OmnitureTracker.trackPage(context, getString(R.string.meter_topup_screen_topup_click), getString(R.string.prepay_smart_app_area));
            requestParams.setAddressLine2(gasAccountNumber);
            requestParams.setAddressLine1(scn);
            // The (int) cast drops any pence, so a parsed amount of 12.99 is sent as 12.
            float paymentAmount = Float.parseFloat(AccountHelper.formatAmount(topUpAmountEdit.getText().toString()));
            requestParams.setPaymentAmount((int) paymentAmount);
            requestParams.setAccountNumber(ucrn);
            requestParams.setAutoRenew(false);

            // The host's card sessions choose the path: with saved cards the saved-cards screen
            // takes over the payment; without them the service is bound and the task starts from
            // the connection callback.
            if (getActivity() instanceof PrepayTopupActivity) {
                GetCardDetailsSessionDto cardDetailsSession = ((PrepayTopupActivity)getActivity()).getCardDetailsSession();
                ArrayList<CardDetailsSessionTopUp> cardDetailsArrayList = cardDetailsSession.getSessions();
                if (cardDetailsArrayList != null && cardDetailsArrayList.size() > 0) {
                    TestLog.debug("", " Card details available for the selected account ");
                    FragmentActivity topUpMainScreenActivity = getActivity();
                    Intent topUpIntent = new Intent(topUpMainScreenActivity, SavedPaymentCardsActivity.class);
                    topUpIntent.putExtra("account.id", gasAccountId);
                    topUpIntent.putParcelableArrayListExtra("cardDetailsArrayList", cardDetailsArrayList);
                    topUpIntent.putExtra("top_up_request_param_parcel", requestParams);
                    // Started from the activity, not the fragment, so the result with code 2 goes
                    // to the host activity.
                    topUpMainScreenActivity.startActivityForResult(topUpIntent, 2);
                } else {
                    showCardsOnly = false;
                    Intent sessionIntent = new Intent(getActivity(), PaymentOrdersSvcImpl.class);
                    sessionIntent.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSvc");
                    // BIND_AUTO_CREATE creates the service if needed. The returned flag is stored
                    // before onServiceConnected runs, which checks it.
                    serviceBound = getActivity().bindService(sessionIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            } else {
                // Under any other host activity nothing is sent and the click only logs.
                TestLog.verbose("", "should typecast other activities for resuing this fragment");
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        TestLog.debug("GasTopupTabFragment", " Resume ");
    }

    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
        // Stored early, although onCreateView replaces it with getActivity().
        context = activity;
        TestLog.debug("GasTopupTabFragment", " Attach ");
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

}
