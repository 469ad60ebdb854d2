/*
 * Shows the saved payment cards for one prepay account, with the first row standing for the
 * default card, and lets the user make another card the default, delete a card or start adding a
 * new one. Cards arrive as an intent extra; when none are handed on, the list is not built and a
 * card fetch starts once the bound top-up service connects. The screen keeps a displayed list of
 * cards plus selectedIndex. The save button and delete dialog set that index and start a
 * ManageCardTask with the current service binder. applyCardOperation later edits the displayed
 * list at the same index and rebuilds the adapter.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.adapter.MyPaymentCardsAdapter;
import com.lantenex.android.britishgas.prepay.topup.async.ManageCardTask;
import com.lantenex.android.britishgas.prepay.topup.async.TopUpAsyncTask;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.svc.impl.PrepayTopupSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

import java.util.ArrayList;

/**
 * Class which displays the list of saved cards.
 */
public class MyPaymentCardsActivity extends BritishGasBaseActivity {

    private static final String TAG = "MyPaymentCardsActivity";

    /**
     * Alert layout made visible when the displayed list holds a different number of cards than the
     * list received in the intent.
     */
    private LinearLayout cardTypeAlertLayout;

    private ListView cardList;

    /**
     * Cards as received in the intent extra; null when none were handed on, which makes
     * onCreateActivity stop before building the list and onServiceConnected start a fetch.
     */
    private ArrayList<CardDetailsSessionTopUp> cardDetails;

    /**
     * List the adapter shows and applyCardOperation edits; index 0 is treated as the default card
     * by the save button styling and handler.
     */
    private ArrayList<CardDetailsSessionTopUp> displayedCards;

    /**
     * Same object as this, set in onCreateActivity and used for binding, dialogs and intents.
     */
    private Activity activity;

    private MyPaymentCardsAdapter cardAdapter;

    /**
     * Binder cast in onServiceConnected and cleared on disconnect; each ManageCardTask receives
     * whatever this holds at the moment of the tap, so it is null before the connection arrives.
     */
    private TopUpSvc topupService;

    /**
     * Result of bindService, checked in onStopActivity before unbinding.
     */
    private boolean serviceBound;

    private Button newCardButton;

    private Button saveCardButton;

    /**
     * Recreated on every showDeleteCardDialog call; only its yes and no buttons dismiss it.
     */
    Dialog deleteDialog;

    /**
     * Index into displayedCards of the card being deleted or made default; it is set before each
     * task starts and read by applyCardOperation, so it must still point at the card the task
     * acted on.
     */
    private int selectedIndex;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // The home tile hands on no account (-1): the user's first prepay account stands in.
        if (accountId < 0 && !AccountHelper.getPrepayAccountIds(this).isEmpty()) {
            accountId = AccountHelper.getPrepayAccountIds(this).get(0);
        }
        // finish() only schedules the close, so return straight after it.
        if (accountId < 0) {
            TestLog.debug(TAG, "Missing account id");
            finish();
            return;
        }
        OmnitureTracker.trackPage(this, getString(R.string.my_payment_card_screen), getString(R.string.prepay_smart_app_area));

        activity = this;
        setContentView(R.layout.ppmate_my_payment_cards);
        // cardDetails stays null when the extra is absent, which the null check below and
        // onServiceConnected both rely on.
        ArrayList<CardDetailsSessionTopUp> list = getIntent().getParcelableArrayListExtra("cardDetailsArrayList");
        if (list != null) {
            cardDetails = getIntent().getParcelableArrayListExtra("cardDetailsArrayList");
            TestLog.debug(TAG, " Get card array list : " + cardDetails.size());
        }

        getSupportActionBar().setTitle(R.string.top_up_my_payment_cards_title);
        // The home tile hands on no cards: they are fetched once the top-up service connects.
        if (cardDetails == null) {
            return;
        }

        displayedCards = AccountHelper.copyCardDetails(cardDetails);
        cardTypeAlertLayout = (LinearLayout) findViewById(R.id.cardTypeAlertLayout);
        cardAdapter = new MyPaymentCardsAdapter(this, displayedCards);

        // A size mismatch between received and displayed cards reveals the alert, for example 3
        // received and 2 displayed.
        if (cardDetails.size() != displayedCards.size()) {
            cardTypeAlertLayout.setVisibility(View.VISIBLE);
        }

        cardList = (ListView) findViewById(R.id.cardlist);
        cardList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A tap moves the single highlight to that row and restyles the save button: row 0 gets
        // the disabled look, any other row the active look.
        c.a(cardList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                updateSaveButton(position);
                cardAdapter.setSelectedPosition(position);
                cardAdapter.notifyDataSetChanged();
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View footerView = layoutInflater.inflate(R.layout.ppmate_payment_cards_footer_layout, null, false);

        newCardButton = (Button) footerView.findViewById(R.id.newPaymentCardButton);
        saveCardButton = (Button) footerView.findViewById(R.id.saveCardButton);

        c.a(saveCardButton , new CardButtonClickListener());
        c.a(newCardButton , new CardButtonClickListener());

        // The footer holding the add and save buttons is added before setAdapter, which ListView
        // on older Android versions requires.
        cardList.addFooterView(footerView);
        cardList.setAdapter(cardAdapter);
        // Starts with the first (default) row highlighted, so the save button begins in its
        // disabled look.
        refreshSelection(0);

    }

    /**
     * Only restyles the save button, so it stays clickable on row 0, where the click handler
     * itself skips the save. getColor(int, Theme) exists only from Android 6.0, so older versions
     * take the one-argument overload, hence the NewApi suppression.
     */
    @SuppressLint("NewApi")
    private void updateSaveButton(int position) {
        if (position != 0) {
            saveCardButton.setBackgroundResource(R.drawable.button_action);
            if (CommonUtils.isPreMarshmallow()) {
                saveCardButton.setTextColor(getResources().getColor(R.color.white));
            } else {
                saveCardButton.setTextColor(getResources().getColor(R.color.white, null));
            }
        } else {
            saveCardButton.setBackgroundResource(R.drawable.button_disable);
            if (CommonUtils.isPreMarshmallow()) {
                saveCardButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
            } else {
                saveCardButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
            }
        }
        saveCardButton.requestLayout();
    }

    /**
     * showDeleteCardDialog displays confirmation message to proceed for delete card action.
     */
    public final void showDeleteCardDialog(final Context context, final int position, final ArrayList<CardDetailsSessionTopUp> cardDetailsList) {
        OmnitureTracker.trackPage(context, getString(R.string.my_payment_card_screen_delete_card_overlay), getString(R.string.prepay_smart_app_area));
        // Stores the index for applyCardOperation and highlights that row while the dialog is
        // open.
        selectedIndex = position;
        refreshSelection(selectedIndex);
        deleteDialog = new Dialog(activity, R.style.Theme_Popup);
        deleteDialog.setContentView(R.layout.custom_popup);
        // Not cancellable, so back presses and outside taps do not close it.
        deleteDialog.setCancelable(false);
        if(deleteDialog.getWindow() !=null && deleteDialog.getWindow().getAttributes() !=null) {
            deleteDialog.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
        }

        TextView contentTextView = (TextView) deleteDialog.findViewById(R.id.content);
        String content = context.getString(R.string.delete_dialog_saved_card_confirm_message);
        // Fills the message with the last four characters of the card's trimmed
        // getEncryptedPostcode value; that value needs at least four characters after trimming or
        // substring throws. For a trimmed length of 10, substring(6) keeps characters 6 to 9.
        contentTextView.setText(String.format(content, cardDetailsList.get(position).getEncryptedPostcode().trim().substring(
                cardDetailsList.get(position).getEncryptedPostcode().trim().length() - 4)));

        TextView titleTextView = (TextView) deleteDialog.findViewById(R.id.title);
        titleTextView.setText(context.getString(R.string.delete_dialog_saved_card_title));

        final View.OnClickListener deleteListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                OmnitureTracker.trackPage(context, getString(R.string.my_payment_card_screen_delete_card_accept_click),
                        getString(R.string.prepay_smart_app_area));
                String errorMessage = context.getString(R.string.my_payment_card_screen_delete_card_failure);
                // The task gets the DELETE_CARD operation name, the card, the account id and the
                // current binder; the dialog closes straight after the task starts, without
                // waiting for its outcome.
                ManageCardTask task = new ManageCardTask(MyPaymentCardsActivity.this, view.getContext().getString(
                        R.string.loading_message_delete_selected_card), topupService, PrepayManageTopupCardHelper.ManageCardOperation.DELETE_CARD.getOperationName(),
                        cardDetailsList.get(position), accountId, null, false, errorMessage);

                task.execute();
                deleteDialog.dismiss();

            }
        };
        final Button deleteButton = (Button) deleteDialog.findViewById(R.id.call);
        deleteButton.setText(context.getString(R.string.delete_saved_card_button_yes_label));

        c.a(deleteButton , deleteListener);

        final View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();

            }
        };
        final Button cancelButton = (Button) deleteDialog.findViewById(R.id.cancel);
        cancelButton.setText(context.getString(R.string.delete_saved_card_button_no_label));
        c.a(cancelButton , cancelListener);

        final Button okButton = (Button) deleteDialog.findViewById(R.id.ok);
        // This layout's third button is hidden so only yes and no show.
        okButton.setVisibility(View.GONE);

        deleteDialog.show();
    }

    /**
     * Applies a finished card operation to displayedCards at selectedIndex, then swaps in a new
     * adapter and highlights row 0. Names are compared ignoring case, and any other name only
     * rebuilds the list. For a delete, cards [A, B, C] with selectedIndex 1 become [A, C].
     */
    public final void applyCardOperation(String operation) {
        if (operation.equalsIgnoreCase(PrepayManageTopupCardHelper.ManageCardOperation.DELETE_CARD.getOperationName())) {
            displayedCards.remove(selectedIndex);
        } else if (operation.equalsIgnoreCase(PrepayManageTopupCardHelper.ManageCardOperation.CHANGE_CARD.getOperationName())) {
            // cards is the same list object as displayedCards, so clearing flags here changes the
            // displayed cards directly.
            final ArrayList<CardDetailsSessionTopUp> cards = displayedCards;
            int pos = 0; 
            while(pos < cards.size()) {
                if (displayedCards.get(pos).isDefault()) {
                    cards.get(pos).setDefault(false);
                }
                pos++;
            }
            // After this only the selected card is flagged, and copyCardsWithDefault moves it to
            // slot 0.
            cards.get(selectedIndex).setDefault(true);
            displayedCards = copyCardsWithDefault(cards);
        }
        cardAdapter = null;
        cardAdapter = new MyPaymentCardsAdapter(activity, displayedCards);
        cardList.setAdapter(cardAdapter);
        refreshSelection(0);

    }

    /**
     * Builds new card objects with the same fields and puts the default card in slot 0. The first
     * card must not be the default, since set(0, …) needs slot 0 to exist. Trace for [A, B, C]
     * with C default: after A the list is [A, A], after B it is [A, B, A], and C overwrites slot
     * 0, giving [C, B, A].
     */
    private static ArrayList<CardDetailsSessionTopUp> copyCardsWithDefault(
            ArrayList<CardDetailsSessionTopUp> defaultCardDetails) {
        final ArrayList<CardDetailsSessionTopUp> cardDetails = new ArrayList<>(defaultCardDetails.size());
        cardDetails.clear();
        int pos = 0; 
        while (pos < defaultCardDetails.size()) {
            final boolean isDefault = defaultCardDetails.get(pos).isDefault();
            final CardDetailsSessionTopUp cardTopup = new CardDetailsSessionTopUp();
            cardTopup.setDefault(defaultCardDetails.get(pos).isDefault());
            cardTopup.setSessionToken(defaultCardDetails.get(pos).getSessionToken());
            cardTopup.setEncryptedCardHolderName(defaultCardDetails.get(pos).getEncryptedCardHolderName());
            cardTopup.setEncryptedExpiryDate(defaultCardDetails.get(pos).getEncryptedExpiryDate());
            cardTopup.setEncryptedSecurityCode(defaultCardDetails.get(pos).getEncryptedSecurityCode());
            cardTopup.setEncryptedPostcode(defaultCardDetails.get(pos).getEncryptedPostcode());
            cardTopup.setEncryptedCardNumber(defaultCardDetails.get(pos).getEncryptedCardNumber());
            cardTopup.setEncryptedToken(defaultCardDetails.get(pos).getEncryptedToken());
            if (isDefault) {
                cardDetails.set(0, cardTopup);
            } else {
                if (pos == 0) {
                    // the first card fills slots 0 and 1; slot 0 is later overwritten by the default card
                    cardDetails.add(0, cardTopup);
                    cardDetails.add(1, cardTopup);
                } else {
                    cardDetails.add(pos, cardTopup);
                }
            }
            pos++;
        }
        return cardDetails;
    }

    /**
     * Same steps as a row tap: restyle the save button, highlight the row, redraw. It needs
     * cardAdapter, so it only works once the list has been built.
     */
    private void refreshSelection(final int position) {
        updateSaveButton(position);
        cardAdapter.setSelectedPosition(position);
        cardAdapter.notifyDataSetChanged();
    }

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();
        // Bind to the top-up service
        Intent serviceIntent = new Intent(activity, PrepayTopupSvcImpl.class);
        serviceIntent.setAction("com.lantenex.android.britishgas.svc.PrepayTopup");
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // onServiceConnected, so topupService is null until then.
        serviceBound = activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected final void onStopActivity() {
        super.onStopActivity();
        // unbind the service
        if (serviceBound) {
            if (serviceConnection != null) {
                if (serviceBound) {
                    activity.unbindService(serviceConnection);
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // RESULT_FIRST_USER tells the caller that this journey has ended.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    // Connection to the top-up service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder svcBinder) {
            // Keep the binder for the top-up calls
            topupService = (TopUpSvc) svcBinder;
            // With no cards handed on, the account-summary journey fetches them and opens this
            // screen with them (or the add-card screen when there are none).
            if (cardDetails == null) {
                TopUpRequestParamsDto requestParams = new TopUpRequestParamsDto();
                // The request carries only the getAccountUcrn value for this account.
                requestParams.setAccountNumber(AccountHelper.getAccountUcrn(activity, accountId));
                new TopUpAsyncTask(activity, getString(R.string.get_card_details_loading), topupService, requestParams, accountId,
                        PrepayManageTopupCardHelper.JourneyIdentifier.ACCOUNT_SUMMARY.getIdentifierName()).execute();
            }
        }

        // Called when the connection with the service disconnects
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            topupService = null;
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not the request code. RESULT_FIRST_USER closes this
        // screen, and RESULT_RETURN_HOME is passed up to the caller before closing.
        if (resultCode == RESULT_FIRST_USER) {
            TestLog.debug(TAG, "Journey complete - finishing");
            finish();
        }
        if (resultCode == RESULT_RETURN_HOME) {
            TestLog.debug(TAG, " Activity Result 2 ");
            setResult(RESULT_RETURN_HOME);
            finish();
        }
    }

    /**
     * One listener class serves both footer buttons and tells them apart by view id.
     */
    private class CardButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
            case R.id.newPaymentCardButton:
                OmnitureTracker.trackPage(view.getContext(), getString(R.string.my_payment_card_screen_add_card_click),
                        getString(R.string.prepay_smart_app_area));
                Intent intent = new Intent(activity, PrepayAddPaymentCardActivity.class);
                intent.putExtra("account.id", accountId);
                intent.putExtra("identifier.intent.param", PrepayManageTopupCardHelper.JourneyIdentifier.ACCOUNT_SUMMARY
                        .getIdentifierName());
                // Request code 2; onActivityResult reads only the result code, so this code is not
                // checked on return.
                activity.startActivityForResult(intent, 2);
                break;

            case R.id.saveCardButton:
                // The adapter's highlighted row decides which card is saved; row 0 is already the
                // default and starts no task.
                int position = cardAdapter.getSelectedPosition();
                selectedIndex = position;
                CardDetailsSessionTopUp cardDetailsObj = new CardDetailsSessionTopUp();
                // The card is taken straight from displayedCards, so setting its flag below
                // changes the shown card object before the task runs.
                cardDetailsObj = displayedCards.get(position);
                if (position != 0) {
                    cardDetailsObj.setDefault(true);

                    final String errorMessage = view.getContext().getString(R.string.my_payment_card_screen_save_as_default_card_failure);

                    ManageCardTask task = new ManageCardTask(MyPaymentCardsActivity.this,
                            view.getContext().getString(R.string.loading_message_save_as_default_card), topupService, PrepayManageTopupCardHelper.ManageCardOperation.CHANGE_CARD.getOperationName(),
                            cardDetailsObj, accountId, null, false, errorMessage);

                    task.execute();
                }
                break;

            default:
                break;
            }

        }
    }

}
