/*
 * Shows the saved payment cards for one account's prepayment top-up, and lets the user pay with a
 * card, delete one, or start adding a new one. onCreateActivity reads the card list and the top-up
 * request from the launching intent. It binds the card token service, whose binder is later used
 * for deletion, and builds the list with a footer holding the checkbox and both buttons. Paying or
 * adding a card binds the payment orders service, and its connection callback starts a
 * PrepayTopUpTask, passing the card token and vend only when m_paymentRequested was set by the pay
 * button. Deleting decrypts the stored access token and runs a CardOperationTask, and
 * onManageCardResult applies a delete or default-card change to the list at selectedPosition and
 * refreshes the buttons.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.adapter.SavedPaymentCardsAdapter;
import com.lantenex.android.britishgas.prepay.topup.async.CardOperationTask;
import com.lantenex.android.britishgas.prepay.topup.async.PrepayTopUpTask;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.svc.CardDetailsSvc;
import com.lantenex.android.britishgas.svc.PaymentOrdersSvc;
import com.lantenex.android.britishgas.svc.impl.PaymentOrdersSvcImpl;
import com.lantenex.android.britishgas.svc.impl.PrepayCardTokenSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * accountId is not declared here; it comes from the base activity, which also drives the
 * onCreateActivity and onResumeActivity hooks.
 */
public class SavedPaymentCardsActivity extends BritishGasBaseActivity {

	private static final String	TAG	= "SavedPaymentCardsActivity";
	private ListView		cardList;
	/**
	 * Holds this activity so anonymous listeners and service callbacks can pass it as a Context;
	 * it is set in onCreateActivity before any of them can run.
	 */
	private Activity		activity								= null;
	private Button			makePaymentButton;
	private TextView		selectPaymentText;
	private LinearLayout	cardTypeAlertLayout;
	private EditText		cvvEdit;
	private EditText		issueNumberEdit;

	private RelativeLayout	saveAsDefaultCardLayout;
	private CheckBox		saveAsDefaultCheckBox;
	private Button			newPaymentCardButton;

	private PaymentOrdersSvc	paymentOrdersSvc					= null;

	/**
	 * Result of the latest bindService call for the payment orders service; the connection
	 * callback starts a task only while this is true, and clears it once a task starts.
	 */
	private boolean				m_isPaymentSvcBound					= false;
	private String				m_paymentTitle						= "";
	private String				m_meterPointNumber					= "";
	private String				m_paymentDescription;
	/**
	 * Card count at which the save-as-default option is hidden: with 16 or more saved cards the
	 * footer checkbox row is gone, with 15 it stays.
	 */
	private int					maxCardCount						= 16;
	/**
	 * True when the pay button asked for the bind and false for add-new-card; the payment orders
	 * connection uses it to choose vend and whether to pass selectedCardToken.
	 */
	private boolean				m_paymentRequested					= false;

	private ArrayList<CardDetailsSessionTopUp>	cardDetailsList;
	private SavedPaymentCardsAdapter			cardAdapter;
	private TextView							fuelTypeLabel;
	private TextView							topUpAmountLabel;
	private TopUpRequestParamsDto				topUpRequest;
	private String								m_accountType	= "";
	private String								m_accountNumber	= "";
	private DecimalFormat						amountFormat;
	private PrepayTopUpTask						m_cardLoadTask;
	private SharedPreferences					prefs;
    private String								uaaAccessToken;
    private String								uaaRefreshToken;
    private CryptoHelper						secureStorage;
	/**
	 * Session token of the card chosen with the pay button; the payment orders connection reads it
	 * only when m_paymentRequested is true.
	 */
	String										selectedCardToken	= null;
	/**
	 * Set by a delete result so that onBackPressed reports RESULT_RELOAD.
	 */
	private boolean								cardDeleted			= false;

	/**
	 * Row the delete dialog was opened for; onManageCardResult removes the card at this index or
	 * marks it default, so the index must still match the list when that runs.
	 */
	private int	selectedPosition;

	private Dialog	popupDialog;

	/**
	 * Static, so every instance shares it; onCreateActivity only ever sets it to false, when the
	 * quick-tip content value is "true" in any letter case.
	 */
	public static boolean showQuickTip;

	@Override
	protected final void onCreateActivity(final Bundle savedInstanceState) {

		super.onCreateActivity(savedInstanceState);

		// Without a valid account there is nothing to load, so the screen closes before any
		// binding or layout.
		if (accountId < 0) {
			TestLog.debug(TAG, "Missing account id");
			finish();
			return;
		}

		if (ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipSavedCardScreen) != null
				&& ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipSavedCardScreen).equalsIgnoreCase("true")) {
			showQuickTip = false;
		}

		activity = this;
		// Bound at once because the delete dialog passes tokenSvc to CardOperationTask; tokenSvc
		// stays null until the connection callback runs.
		Intent paymentOrderIntent = new Intent(this, PrepayCardTokenSvcImpl.class);
		paymentOrderIntent.setAction("com.lantenex.android.britishgas.svc.PrepayWorldpayPaymentConfirmationSvc");
		bindService(paymentOrderIntent, m_cardTokenServiceConnection, Context.BIND_AUTO_CREATE);

		OmnitureTracker.trackPage(activity, getString(R.string.saved_cards_screen), getString(R.string.prepay_smart_app_area));
		setContentView(R.layout.ppmate_my_saved_cards);
		amountFormat = new DecimalFormat(getString(R.string.prepay_decimal_format));

		fuelTypeLabel = (TextView) findViewById(R.id.fuelTypeLabel);
		topUpAmountLabel = (TextView) findViewById(R.id.topUpAmountLabel);
		cardTypeAlertLayout = (LinearLayout) findViewById(R.id.cardTypeAlertLayout);
		selectPaymentText = (TextView) findViewById(R.id.selectPaymentText);

		// If the list extra is absent, cardDetailsList stays null and the pay button is disabled
		// further down.
		if (getIntent().getParcelableArrayListExtra("cardDetailsArrayList") != null) {
			cardDetailsList = getIntent().getParcelableArrayListExtra("cardDetailsArrayList");

			TestLog.debug(TAG, " Get card array list : " + cardDetailsList.size());
		}
		if (getIntent().getExtras().getParcelable("top_up_request_param_parcel") != null) {
			topUpRequest = (TopUpRequestParamsDto) getIntent().getExtras().getParcelable("top_up_request_param_parcel");
			// Shows the payment amount with a pound sign prefix, using AccountHelper's formatting.
			topUpAmountLabel.setText("\u00a3"
					+ AccountHelper.formatAmount(String.valueOf(topUpRequest.getPaymentAmount())));
		}

		Cursors.AccountType accType = AccountHelper.getContractAccountType(activity, accountId);

		m_accountNumber = AccountHelper.getAccountDisplayName(accountId);
		m_accountType = accType.getEnergyType();

		fuelTypeLabel.setText(m_accountType + " top up amount");

		topUpRequest.setMeterNumber(m_accountNumber);
		topUpRequest.setCustomerId(m_accountType);

		// The adapter is given cardDetailsList; onManageCardResult edits that list and then calls
		// notifyDataSetChanged on this adapter.
		cardAdapter = new SavedPaymentCardsAdapter(this, cardDetailsList);
		cardList = (ListView) findViewById(R.id.cardlist);
		// The highlighted row is tracked by the adapter's selected position, which the pay button
		// reads.
		cardList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		com.appdynamics.eumagent.runtime.c.a(cardList, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				TestLog.debug("SavedPaymentCardsActivity", " On click ");
				// Besides moving the selection, keeps the clicked row's CVV and issue number
				// fields and unticks save-as-default, so the checkbox is not carried over from
				// another card.
				cardAdapter.setSelectedPosition(position);
				cardAdapter.notifyDataSetChanged();
				cvvEdit = (EditText) view.findViewById(R.id.editCvv);
				issueNumberEdit = (EditText) view.findViewById(R.id.editIssueNumber);
				saveAsDefaultCheckBox.setChecked(false);
			}
		});

		cardList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// When the user starts dragging the list, the focused field, such as a CVV box in
				// a row, loses focus and the soft keyboard is hidden.
				if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					View currentFocus = getCurrentFocus();
					if (currentFocus != null) {
						currentFocus.clearFocus();
						InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		// The footer holds the save-as-default checkbox and both action buttons, so they sit after
		// the last card; the ListView lays it out, so it is inflated without a parent.
		View footerView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.ppmate_saved_card_list_footer, null, false);

		saveAsDefaultCardLayout = (RelativeLayout) footerView.findViewById(R.id.checkBoxSaveAsDefaultCardLayout);
		saveAsDefaultCheckBox = (CheckBox) footerView.findViewById(R.id.checkBoxSaveAsDefaultCard);
		newPaymentCardButton = (Button) footerView.findViewById(R.id.newPaymentCardButton);
		makePaymentButton = (Button) footerView.findViewById(R.id.makePaymentButton);

		// addFooterView comes before setAdapter, the order that older platform versions require.
		cardList.addFooterView(footerView);
		cardList.setAdapter(cardAdapter);

		// Preselects the first card; with an empty or null list position 0 is still set, and the
		// pay button is disabled below.
		selectCard(0);

		com.appdynamics.eumagent.runtime.c.a(newPaymentCardButton, new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Disabled at once so repeated taps do not start more binds while the first one is
				// pending.
				newPaymentCardButton.setEnabled(false);
				OmnitureTracker.trackPage(activity, getString(R.string.saved_cards_screen_add_card_click),
						getString(R.string.prepay_smart_app_area));
				// With the flag cleared, the connection callback starts the task without vend and
				// without a card token.
				m_paymentRequested = false;
				Intent paymentOrdersIntent = new Intent(activity, PaymentOrdersSvcImpl.class);
				paymentOrdersIntent.setAction(com.lantenex.android.britishgas.svc.PaymentOrdersSvc.class.getName());
				// The bind result is kept because the connection callback refuses to start a task
				// unless it is true.
				m_isPaymentSvcBound = activity.bindService(paymentOrdersIntent, m_paymentOrdersConnection,
						Context.BIND_AUTO_CREATE);

			}
		});

		// The listener's switch acts only on the make-payment id; the other cases do nothing.
		PaymentButtonListener listener = new PaymentButtonListener();
		com.appdynamics.eumagent.runtime.c.a(makePaymentButton, listener);

		// Pay is enabled only when at least one card exists.
		if (cardDetailsList != null && cardDetailsList.size() > 0) {
			makePaymentButton.setEnabled(true);
			makePaymentButton.setBackgroundResource(R.drawable.button_action);

			if (cardDetailsList.size() >= maxCardCount) {
				saveAsDefaultCardLayout.setVisibility(View.GONE);
			}

		} else {
			makePaymentButton.setEnabled(false);
			makePaymentButton.setBackgroundResource(R.drawable.button_disable);
		}

	}

	@Override
	protected final void onResumeActivity() {
		super.onResumeActivity();
	}

	private final class PaymentButtonListener implements View.OnClickListener {
		@Override
		public void onClick(final View viewButton) {

			switch (viewButton.getId()) {

				case R.id.makePaymentButton:

					TestLog.debug(TAG, " Make payment button clicked ");

					// This is -1 after the last card has been deleted (see onManageCardResult),
					// which falls into the not-selected branch.
					int selectedItem = cardAdapter.getSelectedPosition();
					TestLog.debug("", " selectedItem " + selectedItem);

					if (selectedItem >= 0) {
						CardDetailsSessionTopUp cardDetails = new CardDetailsSessionTopUp();
						cardDetails = cardDetailsList.get(selectedItem);
						// The token and flag are set before the isSaved check, so they are also
						// set when the popup is shown instead of binding.
						selectedCardToken = cardDetails.getSessionToken();
						m_paymentRequested = true;

						// A card whose isSaved() is true gets the expired-card popup and no
						// service bind.
						if (cardDetails != null && cardDetails.isSaved()) {
							PopupDialogs.showPopup(getString(R.string.info_message_dialog_title),
									SavedPaymentCardsActivity.this,
									getString(R.string.payment_card_expired_label));

						} else {

							// Same bind as the new-card button, but because m_paymentRequested is
							// true the callback passes the token and asks for vend.
							Intent paymentOrderIntent = new Intent(activity, PaymentOrdersSvcImpl.class);
							paymentOrderIntent.setAction(com.lantenex.android.britishgas.svc.PaymentOrdersSvc.class
									.getName());
							m_isPaymentSvcBound = activity.bindService(paymentOrderIntent, m_paymentOrdersConnection,
									Context.BIND_AUTO_CREATE);
						}

					} else {
						TestLog.debug("", " Card not selected for payment ");
					}

					break;

				case R.id.newPaymentCardButton:
					break;

				default:
					break;
			}

		}

	}

	/**
	 * Opens a confirm dialog for the card at position and, on Yes, decrypts the stored access
	 * token and starts a delete CardOperationTask through tokenSvc. Position is recorded in
	 * selectedPosition and that card is highlighted first, so a later delete result applies to
	 * this row.
	 */
	public final void showDeleteCardDialog(final Context context,final int position, final ArrayList<CardDetailsSessionTopUp> cardDetailsList) {
		
		OmnitureTracker.trackPage(context, getString(R.string.saved_cards_screen_delete_card_click),
				getString(R.string.prepay_smart_app_area));
		selectedPosition = position;

		selectCard(selectedPosition);

		popupDialog = new Dialog(activity, R.style.Theme_Popup);
		popupDialog.setContentView(R.layout.custom_popup);
		// Not cancelable, so Back and outside taps do not close it; only Yes or No dismiss it.
		popupDialog.setCancelable(false);
		if(popupDialog.getWindow() != null  && popupDialog.getWindow().getAttributes() != null)
			popupDialog.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
		TextView content = (TextView) popupDialog.findViewById(R.id.content);
		// Appends ? and keeps the last five characters: for a value ABCD1234 the string becomes
		// ABCD1234? and the shown text is 1234?.
		String endingPostCode =  cardDetailsList.get(position).getEncryptedPostcode()+"?";
		final String lastFiveChar = endingPostCode.substring(endingPostCode.length()-5);
		content.setText("Are you sure you want to delete the card ending " +lastFiveChar);
		TextView header = (TextView) popupDialog.findViewById(R.id.title);
		header.setText(context.getString(R.string.delete_dialog_saved_card_title));
		View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TestLog.debug("", " Delete selected ");
				String cardDeletingfailureMessage = view.getContext().getString(
						R.string.saved_card_screen_delete_card_failure);

				String loadingMessageDeletedCard = view.getContext().getString(
						R.string.loading_message_delete_selected_card);

				String operationType = PrepayManageTopupCardHelper.ManageCardOperation.DELETE_CARD.getOperationName();
				CardDetailsSessionTopUp cardDetails = cardDetailsList.get(position);
            	try {
        	
    				PreferencesHelper.getInstance();
    				prefs = PreferencesHelper.getPreferences(activity,getString(R.string.uaa_token));
					secureStorage = CryptoHelper.getInstance();
        	        // From API 23, each token has its own AES-GCM key under a key store alias,
        	        // with its ciphertext and IV in preferences; both aliases must exist, or the
        	        // token fields keep whatever values they already held.
        	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        				if (secureStorage.hasAlias("uaaAccess") && secureStorage.hasAlias("uaaRefresh")) {
        					uaaAccessToken = CryptoHelper.decryptAesGcm(secureStorage.getOrCreateAesKey("uaaAccess"),
        							prefs.getString(getString(R.string.uaa_access_token), ""),
        							prefs.getString(getString(R.string.uaa_access_token_iv), ""));
        					uaaRefreshToken = CryptoHelper.decryptAesGcm(secureStorage.getOrCreateAesKey("uaaRefresh"),
        							prefs.getString(getString(R.string.uaa_refresh_token), ""),
        							prefs.getString(getString(R.string.uaa_refresh_token_iv), ""));
        				}
                    } else {
            			// Below API 23, one RSA key pair protects a random AES key stored in
            			// preferences; that key is RSA-decrypted and then used with AES-ECB on
            			// each token. Without the alias the fields are left unchanged.
            			if (secureStorage.hasAlias("uaaRSAAccessRefresh")) {
        					uaaAccessToken = CryptoHelper.decryptAesEcb(
        							CryptoHelper.decryptRsaToAesKey(
        									secureStorage.getPrivateKey("uaaRSAAccessRefresh"),
        									prefs.getString(getString(R.string.uaa_random_aes), "")),
        							prefs.getString(getString(R.string.uaa_access_token), ""));
        					uaaRefreshToken = CryptoHelper.decryptAesEcb(
        							CryptoHelper.decryptRsaToAesKey(
        									secureStorage.getPrivateKey("uaaRSAAccessRefresh"),
        									prefs.getString(getString(R.string.uaa_random_aes), "")),
        							prefs.getString(getString(R.string.uaa_refresh_token), ""));
            			}
        				       				
                    }	

            	} catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | KeyStoreException | IllegalBlockSizeException | CertificateException | IOException | UnrecoverableEntryException | InvalidParameterSpecException e) {			
            		// On a crypto failure the delete task below is not run, and the failure message
            		// is shown.
            		if (BritishGasApplication.isTesting())
            			e.printStackTrace();
            		popupDialog.dismiss();
            		PopupDialogs.showPopup(getString(R.string.info_message_dialog_title),
            				SavedPaymentCardsActivity.this, cardDeletingfailureMessage);
            		return;
            	}
				
				// tokenSvc is set only by m_cardTokenServiceConnection after the bind made in
				// onCreateActivity.
				CardOperationTask cardDeletedTask = new CardOperationTask(activity, loadingMessageDeletedCard, tokenSvc,
						operationType, cardDetails, accountId, cardDeletingfailureMessage, uaaAccessToken);
				// Runs asynchronously; the dialog is dismissed right after the task starts, not
				// when it finishes.
				cardDeletedTask.execute();
				
				popupDialog.dismiss();
			}
		};
		Button yesButton = (Button) popupDialog.findViewById(R.id.call);
		yesButton.setText(context.getString(R.string.delete_saved_card_button_yes_label));
		com.appdynamics.eumagent.runtime.c.a(yesButton, onDeleteClickListener);
		
		View.OnClickListener onCancelDeleteClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				popupDialog.dismiss();
			}
		};
		Button noButton = (Button) popupDialog.findViewById(R.id.cancel);
		noButton.setText(context.getString(R.string.delete_saved_card_button_no_label));
		com.appdynamics.eumagent.runtime.c.a(noButton, onCancelDeleteClickListener);
		
		Button okButton = (Button) popupDialog.findViewById(R.id.ok);
		// The custom_popup layout also has an OK button, hidden here so that only Yes and No show.
		okButton.setVisibility(View.GONE);
		
		popupDialog.show();

	}

	/**
	 * Moves the adapter's highlight and redraws the list; used for the first card at start and for
	 * the row being deleted.
	 */
	private void selectCard(int cardPosition) {

		cardAdapter.setSelectedPosition(cardPosition);
		cardAdapter.notifyDataSetChanged();
	}

	/**
	 * Matches the operation name without regard to case and applies it to the card at
	 * selectedPosition, then refreshes the list and sets the pay button and prompt for whether any
	 * card is left.
	 */
	public final void onManageCardResult(String operationType) {
		if(operationType.equalsIgnoreCase(PrepayManageTopupCardHelper.ManageCardOperation.DELETE_CARD.getOperationName())){
			cardDetailsList.remove(selectedPosition);
			// Keeps the selection in range: with 3 cards, deleting index 2 leaves size 2 and
			// selects min(2, 1) = 1; deleting the only card gives min(0, -1) = -1, meaning nothing
			// is selected.
			cardAdapter.setSelectedPosition(Math.min(selectedPosition, cardDetailsList.size() - 1));
			cardDeleted = true;
		}
		else if(operationType.equalsIgnoreCase(PrepayManageTopupCardHelper.ManageCardOperation.CHANGE_CARD.getOperationName())){
			// Clears the default flag on every card and then sets it on the selected one, so
			// exactly one card is default afterwards.
			ArrayList<CardDetailsSessionTopUp> list = cardDetailsList;
			for (int i = 0; i < list.size(); i++) {
				if (cardDetailsList.get(i).isDefault())
					list.get(i).setDefault(false);
			}
			list.get(selectedPosition).setDefault(true);
			cardDetailsList = list;
		}
		cardAdapter.notifyDataSetChanged();
		if (cardDetailsList != null && cardDetailsList.size() > 0) {
		makePaymentButton.setEnabled(true);
		makePaymentButton.setBackgroundResource(R.drawable.button_action);
		selectPaymentText.setVisibility(View.VISIBLE);
		
		// The two-argument getColor exists only from API 23, so older versions use the
		// one-argument form.
		if (!CommonUtils.isPreMarshmallow()) {
			makePaymentButton.setTextColor(getResources().getColor(R.color.white,null));} else {
				makePaymentButton.setTextColor(getResources().getColor(R.color.white));
			}
	
		} else {
		makePaymentButton.setEnabled(false);
		makePaymentButton.setBackgroundResource(R.drawable.button_disable);
		
		if (!CommonUtils.isPreMarshmallow()) {
			makePaymentButton.setTextColor(getResources().getColor(R.color.disable_button_text_color,null));} else {
				makePaymentButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
			}
		selectPaymentText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// After a deletion the caller gets RESULT_RELOAD instead of the default cancelled
		// result.
		if(cardDeleted){
			this.setResult(RESULT_RELOAD);
			finish();
		}else{
		super.onBackPressed();
		}
	}

	/**
	 * Payment orders connection shared by the pay and new-card buttons; each connect may start one
	 * PrepayTopUpTask, using the flags the buttons set before binding.
	 */
	private ServiceConnection	m_paymentOrdersConnection	= new ServiceConnection() {
																			@Override
																			public void onServiceConnected(
																					ComponentName name, IBinder service) {

																				paymentOrdersSvc = (PaymentOrdersSvc) service;
																				// Vend and the card token are tied to
																				// m_paymentRequested: a pay-button bind sends both,
																				// and a new-card bind sends no vend and a null
																				// token.
																				boolean includeVend = m_paymentRequested;
																				String newCardToken = null;
																				if (m_paymentRequested) {
																					newCardToken = selectedCardToken;
																				}
																				// Starts a task only for a bind this activity marked
																				// as live, and only when no earlier top-up task is
																				// pending or running, so a repeated connection does
																				// not start a second task.
																				if (m_isPaymentSvcBound && m_paymentOrdersConnection != null
																						&& (m_cardLoadTask == null || m_cardLoadTask
																								.isCancelled()
																								|| m_cardLoadTask
																										.getStatus()
																										.equals(
																												AsyncTask.Status.FINISHED))) {

																					// The account number serves as the payment title.
																					m_paymentTitle = AccountHelper.getAccountNumber(
																							activity, Integer
																									.valueOf(accountId));

																					// Get account cursor for ContractAccountInfo
																					Cursor contractAccountCursor = AccountHelper
																							.getContractAccountsCursor(
																									activity, accountId);

																					// Reset on every connection so a number read for an
																					// earlier run is never reused when the cursor has no
																					// rows.
																					m_meterPointNumber = null;
																					// Reads column index 6 of the contract account
																					// cursor only when the cursor has rows; the cursor
																					// is closed right after.
																					if (contractAccountCursor.getCount() > 0)
																						m_meterPointNumber = contractAccountCursor
																								.getString(6);

																					contractAccountCursor.close();

																					Cursors.AccountType accType = AccountHelper
																							.getAccountType(activity, accountId);
																					// An account type named Gas, in any letter case,
																					// gets the gas description; every other type gets
																					// the energy one.
																					if (accType.getName()
																							.equalsIgnoreCase("Gas"))
																						m_paymentDescription = "Gas Payment";
																					else
																						m_paymentDescription = "Energy Payment";

																					int m_paymentAmount = topUpRequest
																							.getPaymentAmount();

																					m_cardLoadTask = new PrepayTopUpTask(
																							activity,
																							accountId,
																							"Loading",
																							m_paymentTitle, // title
																							m_paymentAmount,
																							m_paymentDescription, // description
																							saveAsDefaultCheckBox
																									.isChecked(),
																							paymentOrdersSvc, m_meterPointNumber,
																							includeVend, newCardToken,
																							m_accountType, accountId,
																							m_paymentOrdersConnection);
																					m_cardLoadTask.execute();
																					// Cleared after the task starts, so the guard above
																					// rejects later callbacks and onDestroy skips
																					// unbinding this connection; the connection object
																					// is handed to the task.
																					m_isPaymentSvcBound = false;
																				}

																			}

																			@Override
																			public void onServiceDisconnected(
																					ComponentName name) {

																				// Dropping the binder and the flag stops the guard
																				// from starting a task with a dead service.
																				paymentOrdersSvc = null;
																				m_isPaymentSvcBound = false;
																			}
																		};

	/**
	 * Binder of the card token service, null until connected; the delete dialog passes it to
	 * CardOperationTask.
	 */
	private CardDetailsSvc	tokenSvc;
	private boolean			isTokenSvcBound	= false;

	private final ServiceConnection	m_cardTokenServiceConnection	= new ServiceConnection() {
																			@Override
																			public void onServiceConnected(
																					ComponentName name, IBinder service) {

																				// Becomes true only once connected, so onDestroy
																				// unbinds the token service only if the connection
																				// was made.
																				isTokenSvcBound = true;
																				tokenSvc = (CardDetailsSvc) service;
																			}

																			@Override
																			public void onServiceDisconnected(
																					ComponentName name) {

																				isTokenSvcBound = false;
																			}
																		};


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each flag is cleared before its unbind, so the same connection is not unbound twice.
		if (m_paymentOrdersConnection != null && m_isPaymentSvcBound) {
			m_isPaymentSvcBound = false;
			unbindService(m_paymentOrdersConnection);
		}
		if (isTokenSvcBound) {
			isTokenSvcBound = false;
			unbindService(m_cardTokenServiceConnection);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 1 and 2 end the journey: the same code is returned as this screen's result
		// and the screen closes.
		if (requestCode == 1) {
			setResult(1);
			TestLog.debug(TAG, "Journey complete - finishing");
			finish();
		}
		if (requestCode == 2) {
			setResult(2);
			TestLog.debug(TAG, "Journey complete - finishing");
			finish();
		}
	}
}
