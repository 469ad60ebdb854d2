/*
 * Lets the user pay a top-up with the default saved card by entering its three-digit security code
 * and, for cards whose brand value contains "master", an issue number. onCreateActivity binds the
 * top-up service and reads the request params and saved-card list from the launching intent. It
 * then picks the default card and sets up the icon, labels and unsupported-brand alert, after
 * which the text watchers gate the payment button. OnMakePaymentClick copies the entered values
 * into the request params, then either opens the gift confirmation screen when auto-renew is set
 * or runs TopUpAccountAsyncTask with the bound service. handleAnotherCard routes to the saved-card
 * list or the add-card screen, and onActivityResult closes this screen when a later one reports
 * completion or a return home.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.async.TopUpAccountAsyncTask;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.gift.GiftTopupEmailConfirmActivity;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.quicktip.QuickTipActivity;
import com.lantenex.android.britishgas.quicktip.QuickTipModule;
import com.lantenex.android.britishgas.svc.impl.PrepayTopupSvcImpl;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen state is filled once in onCreateActivity and read by the click handlers, so those
 * handlers rely on selectedCard and requestParams having been set there from the intent extras.
 */
public class PrepayYourDefaultCardActivity extends BritishGasBaseActivity {

	/**
	 * Static, so it is shared by every instance of this screen. onCreateActivity resets it to
	 * false whenever the QuickTipDefaultCardScreen content value is "true", and onResumeActivity
	 * shows the tip only while it is false.
	 */
	public static boolean quickTipShown;
	private Context context;
	private EditText editCvv, editIssueNumber;
	private ImageView cardTypeIcon;
	private TextView cardLastFourDigit, topUpAmountValue, topUpAmountLabel;
	private RelativeLayout enterCvvInfoLayout, issueNumberLayout;
	private Button makePaymentButton;
	private String loadingMessage = "", fuelType = "";
	private CardDetailsSessionTopUp selectedCard;
	/**
	 * Set asynchronously by serviceConnection once the bind started in onCreateActivity completes,
	 * and cleared on disconnect; the payment task receives whatever value this holds at click
	 * time.
	 */
	private TopUpSvc topUpService;
	/**
	 * Result of bindService; onDestroy unbinds only when this is true.
	 */
	private boolean serviceBound;
	private ArrayList<CardDetailsSessionTopUp> cardDetailsList;
	DecimalFormat decimalFormat;
	private LinearLayout cardTypeAlertLayout;
	/**
	 * False when the default card's brand is not supported; handleAnotherCard uses it to decide
	 * how many supported cards are enough to show the saved-card list.
	 */
	private boolean cardValid;
	private View dividerBelowIssueNumber;
	private TopUpRequestParamsDto requestParams;
	/**
	 * Exact code length required by OnMakePaymentClick, and the length at which both watchers
	 * reset their field's background.
	 */
	private final int cvvLength = 3;

	@SuppressLint("NewApi")
	TextWatcher cvvWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The button is enabled as soon as there is at least one character, provided the card
			// brand is supported; the exact length of three is only enforced later in
			// OnMakePaymentClick. An unsupported brand keeps the button disabled whatever is
			// typed.
			if (editCvv.getText().length() > 0 && AccountHelper.isCardBrandSupported(selectedCard.getEncryptedCardHolderName())) {
				makePaymentButton.setBackgroundResource(R.drawable.button_login_enable);
				makePaymentButton.setTextColor(Color.WHITE);
				makePaymentButton.setEnabled(true);
			} else {
				makePaymentButton.setBackgroundResource(R.drawable.button_disable);
				// getColor(int) is used on older releases, and the theme-aware overload with a
				// null theme otherwise.
				if (CommonUtils.isPreMarshmallow()) {
					makePaymentButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
				} else {
					makePaymentButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
				}
				makePaymentButton.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Once the third character is entered, the error border is cleared and focus moves on
			// to the issue number when that field is showing. The code-info panel is also
			// collapsed in the same way as onInfoClick closes it.
			if (s.length() == cvvLength) {
				editCvv.setBackgroundResource(android.R.drawable.editbox_background_normal);
				if (editIssueNumber.getVisibility() == View.VISIBLE) {
					editIssueNumber.requestFocus();
				}
				TextView cvvInfoLabel = (TextView) findViewById(R.id.cvvInfoLabel);
				cvvInfoLabel.setVisibility(View.GONE);
				ImageView cardIconCvvInfo = (ImageView) findViewById(R.id.cardIconCvvInfo);
				cardIconCvvInfo.setVisibility(View.GONE);
				ImageView accordionCloseIcon = (ImageView) findViewById(R.id.accordionCloseIcon);
				accordionCloseIcon.setVisibility(View.GONE);
				enterCvvInfoLayout.setVisibility(View.GONE);
			}
		}
	};

	TextWatcher issueNumberWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// Resets the field to the normal edit-box background once the issue number reaches the
			// same three-character length used for the code.
			if (s.length() == cvvLength) {
				editIssueNumber.setBackgroundResource(android.R.drawable.editbox_background_normal);
			}

		}

	};

	/**
	 * The binder returned for PrepayTopupSvcImpl is cast directly to TopUpSvc and kept for the
	 * payment task.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			topUpService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			topUpService = (TopUpSvc) service;
		}
	};

	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		// accountId comes from the base activity; a negative value means no account was supplied,
		// so the screen closes before binding the service or inflating the layout.
		if (accountId < 0) {
			TestLog.debug("PrepayYourDefaultCardActivity", "Missing account id");
			finish();
			return;
		}

		// When the content value is "true", in any letter case, the tip is armed again for
		// onResumeActivity.
		if (ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipDefaultCardScreen) != null
				&& ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipDefaultCardScreen).equalsIgnoreCase("true")) {
			quickTipShown = false;
		}
		context = this;
		/*
		 * Service binding
		 */
		TestLog.debug("PrepayYourDefaultCardActivity", " bindService bindService bindService bindService bindService ");
		Intent serviceIntent = new Intent(context, PrepayTopupSvcImpl.class);
		serviceIntent.setAction("com.lantenex.android.britishgas.svc.PrepayTopup");
		// BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later, so
		// topUpService is still null when this method returns.
		serviceBound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// The layout must be set before the findViewById calls that follow.
		setContentView(R.layout.ppmate_default_card);
		decimalFormat = new DecimalFormat(getString(R.string.prepay_decimal_format));
		cardTypeAlertLayout = (LinearLayout) findViewById(R.id.cardTypeAlertLayout);
		enterCvvInfoLayout = (RelativeLayout) findViewById(R.id.enterCvvInfoLayout);
		editCvv = (EditText) findViewById(R.id.editCvv);
		editCvv.setBackgroundResource(android.R.drawable.editbox_background_normal);
		editCvv.addTextChangedListener(cvvWatcher);
		editCvv.setLongClickable(false);
		issueNumberLayout = (RelativeLayout) findViewById(R.id.issueNumberLayout);
		editIssueNumber = (EditText) findViewById(R.id.editIssueNumber);
		editIssueNumber.setBackgroundResource(android.R.drawable.editbox_background_normal);
		dividerBelowIssueNumber = findViewById(R.id.dividerBelowIssueNumber);
		editIssueNumber.addTextChangedListener(issueNumberWatcher);
		topUpAmountLabel = (TextView) findViewById(R.id.topUpAmountLabel);
		cardTypeIcon = (ImageView) findViewById(R.id.cardTypeIcon);
		topUpAmountValue = (TextView) findViewById(R.id.topUpAmountValue);
		makePaymentButton = (Button) findViewById(R.id.makePaymentButton);
		// The request parcel and the card list are expected in the intent; later steps dereference
		// requestParams and selectedCard without checks.
		if (getIntent().getExtras().getParcelable("top_up_request_param_parcel") != null) {
			requestParams = (TopUpRequestParamsDto) getIntent().getExtras().getParcelable("top_up_request_param_parcel");
			// The amount is formatted by AccountHelper.formatAmount and prefixed with a pound
			// sign.
			topUpAmountValue.setText("£" + AccountHelper.formatAmount(String.valueOf(requestParams.getPaymentAmount())));
		}
		if (getIntent().getParcelableArrayListExtra("cardDetailsArrayList") != null) {
			cardDetailsList = getIntent().getParcelableArrayListExtra("cardDetailsArrayList");
			selectedCard = getSelectedCard(cardDetailsList);
			TestLog.debug("PrepayYourDefaultCardActivity", " Get card array list : " + cardDetailsList.size());
		}

		// The brand is detected from the lower-cased value of getEncryptedCardHolderName. A "visa"
		// match hides the issue-number row and its divider, a "master" match shows them, and any
		// other value leaves the layout defaults.
		if (selectedCard.getEncryptedCardHolderName() != null) {
			ImageView cardImageView = cardTypeIcon;
			if (selectedCard.getEncryptedCardHolderName().toLowerCase(Locale.UK).contains("visa")) {
				cardImageView.setBackgroundResource(R.drawable.visa_icon);
				issueNumberLayout.setVisibility(View.GONE);
				editIssueNumber.setVisibility(View.GONE);
				dividerBelowIssueNumber.setVisibility(View.GONE);
			} else if (selectedCard.getEncryptedCardHolderName().toLowerCase(Locale.UK).contains("master")) {
				cardImageView.setBackgroundResource(R.drawable.mastercard_icon);
				issueNumberLayout.setVisibility(View.VISIBLE);
				editIssueNumber.setVisibility(View.VISIBLE);
				dividerBelowIssueNumber.setVisibility(View.VISIBLE);
			}

			cardLastFourDigit = (TextView) findViewById(R.id.cardLastFourDigit);
			if (getIntent().getStringExtra("default_card_param") != null) {
				String lastFourDigitsTemp = getIntent().getStringExtra("default_card_param");
				// Shows the last four characters of the extra; for a 16-character value that is
				// the substring starting at index 12.
				cardLastFourDigit.setText("Ending in " + lastFourDigitsTemp.substring(lastFourDigitsTemp.length() - 4));
				TestLog.debug("PrepayYourDefaultCardActivity", " lastFourDigits " + lastFourDigitsTemp);
			}
		}

		// For a normal top-up, the meter number and customer id are filled from the account's
		// display name and energy type. For auto-renew, the fuel type is read back out of the
		// customer id already in the params.
		if (!requestParams.isAutoRenew()) {
			String accountRes = AccountHelper.getAccountDisplayName(accountId);
			fuelType = AccountHelper.getContractAccountType(context, accountId).getEnergyType();
			requestParams.setMeterNumber(accountRes);
			requestParams.setCustomerId(fuelType);
		} else {
			fuelType = requestParams.getCustomerId();
		}

		// The label reads like "Gas top up amount".
		topUpAmountLabel.setText(fuelType + " top up amount");

		// Auto-renew records the gift page name; otherwise the standard page name is recorded and
		// the failure return URL is set on the params.
		if (requestParams.isAutoRenew()) {
			OmnitureTracker.trackPage(context, getString(R.string.gift_your_default_card_screen),
					getString(R.string.prepay_smart_app_area));
		} else {
			OmnitureTracker.trackPage(context, getString(R.string.your_default_card_screen),
					getString(R.string.prepay_smart_app_area));
			requestParams.setReturnUrl(getString(R.string.your_default_card_screen_top_up_now_failure));
		}

		// The card is assumed valid unless a brand value is present and not supported; a null
		// brand value leaves it true and the alert hidden.
		cardValid = true;
		if (selectedCard.getEncryptedCardHolderName() != null) {
			if (!AccountHelper.isCardBrandSupported(selectedCard.getEncryptedCardHolderName())) {
				cardTypeAlertLayout.setVisibility(View.VISIBLE);
				cardValid = false;
			}
		}

	}

	@Override
	protected final void onResumeActivity() {
		super.onResumeActivity();
		// Reads the same content flag as onCreateActivity. The tip activity is started with
		// request code 10 each time this screen resumes while quickTipShown stays false.
		if (ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipDefaultCardScreen) != null
				&& ContentHelper.getRawValue(this, ContentHelper.Key.QuickTipDefaultCardScreen).equalsIgnoreCase("true")
				&& !quickTipShown) {
			Intent intent = new Intent(this, QuickTipActivity.class);
			intent.putExtra("quicktipKey", QuickTipModule.TOP_UP_DEFAULT_CARD);
			startActivityForResult(intent, 10);
		}
	}

	/**
	 * Copies the six encrypted fields of the card flagged default into a fresh object. With no
	 * default card, the result has none of these fields set; with several, the last one in list
	 * order wins because each match overwrites the previous one.
	 */
	private static CardDetailsSessionTopUp getSelectedCard(List<CardDetailsSessionTopUp> cardDetailsArrayList) {
		CardDetailsSessionTopUp listCardDet = new CardDetailsSessionTopUp();
		for (int index = 0; index < cardDetailsArrayList.size(); index++) {
			if (cardDetailsArrayList.get(index).isDefault() == true) {
				listCardDet.setEncryptedCardNumber(cardDetailsArrayList.get(index).getEncryptedCardNumber());
				listCardDet.setEncryptedExpiryDate(cardDetailsArrayList.get(index).getEncryptedExpiryDate());
				listCardDet.setEncryptedSecurityCode(cardDetailsArrayList.get(index).getEncryptedSecurityCode());
				listCardDet.setEncryptedPostcode(cardDetailsArrayList.get(index).getEncryptedPostcode());
				listCardDet.setEncryptedCardHolderName(cardDetailsArrayList.get(index).getEncryptedCardHolderName());
				listCardDet.setEncryptedToken(cardDetailsArrayList.get(index).getEncryptedToken());
			}
		}
		return listCardDet;
	}

	public void handleAnotherCard(View view) {

		if (requestParams.isAutoRenew()) {
			OmnitureTracker.trackPage(context,
					getString(R.string.gift_your_default_screen_use_another_card_click),
					getString(R.string.prepay_smart_app_area));
		} else {
			OmnitureTracker.trackPage(context,
					getString(R.string.your_default_card_screen_use_another_card_click),
					getString(R.string.prepay_smart_app_area));
		}

		// Routing example: with a supported default card (cardValid true) and 2 supported entries,
		// the list screen opens with another card to pick. With only 1 supported entry, that entry
		// is the default itself, so the add-card screen opens instead. With an unsupported
		// default, one supported card is enough for the list.
		ArrayList<CardDetailsSessionTopUp> supportedCards = AccountHelper.getSupportedCards(cardDetailsList);
		if (supportedCards != null && (supportedCards.size() > 0 && !cardValid || supportedCards.size() > 1 && cardValid)) {
			Intent savedPaymentCardIntent = new Intent(context, SavedPaymentCardsActivity.class);
			savedPaymentCardIntent.putExtra("account.id", accountId);
			savedPaymentCardIntent.putParcelableArrayListExtra("cardDetailsArrayList", cardDetailsList);
			savedPaymentCardIntent.putExtra("top_up_request_param_parcel", requestParams);
			startActivityForResult(savedPaymentCardIntent, 2);
		} else {
			// When some saved cards were filtered out as unsupported, for example 3 saved and 1
			// supported, the params are marked urgent before the add-card screen opens.
			if ((cardDetailsList.size() != supportedCards.size())) {
				requestParams.markUrgent();
			}

			Intent addPaymentCardIntent = new Intent(this, PrepayAddPaymentCardActivity.class);
			addPaymentCardIntent.putExtra("account.id", accountId);
			addPaymentCardIntent.putExtra("identifier.intent.param",
					PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN.getIdentifierName());
			addPaymentCardIntent.putExtra("top_up_request_param_parcel", requestParams);
			startActivityForResult(addPaymentCardIntent, 2);
		}
	}

	public void onInfoClick(View view) {
		// The close icon and the info icon toggle the same panel, so tapping either opens it when
		// hidden and closes it when shown. The text comes from the PrepayInfoMessages content,
		// with a string resource as the default.
		switch (view.getId()) {
			case R.id.accordionCloseIcon:
				TextView cvvInfoLabel = (TextView) findViewById(R.id.cvvInfoLabel);
				ImageView cardIconCvvInfo = (ImageView) findViewById(R.id.cardIconCvvInfo);
				ImageView accordionCloseIcon = (ImageView) findViewById(R.id.accordionCloseIcon);
				if (enterCvvInfoLayout.getVisibility() == View.GONE) {
					String cvvInfoMessages = ContentHelper.getJsonValue(view.getContext(), ContentHelper.Key.PrepayInfoMessages, "CvvNumberInfo",
							view.getContext().getString(R.string.cvv_info_default));
					enterCvvInfoLayout.setVisibility(View.VISIBLE);
					cvvInfoLabel.setVisibility(View.VISIBLE);
					cvvInfoLabel.setText(cvvInfoMessages);
					cardIconCvvInfo.setVisibility(View.VISIBLE);
					accordionCloseIcon.setVisibility(View.VISIBLE);
				} else if (enterCvvInfoLayout.getVisibility() == View.VISIBLE) {
					cvvInfoLabel.setVisibility(View.GONE);
					cardIconCvvInfo.setVisibility(View.GONE);
					accordionCloseIcon.setVisibility(View.GONE);
					enterCvvInfoLayout.setVisibility(View.GONE);
				}
				break;
			case R.id.cvvInfo:
				TextView cvvInfoLabel1 = (TextView) findViewById(R.id.cvvInfoLabel);
				ImageView cardIconCvvInfo1 = (ImageView) findViewById(R.id.cardIconCvvInfo);
				ImageView accordionCloseIcon1 = (ImageView) findViewById(R.id.accordionCloseIcon);
				if (enterCvvInfoLayout.getVisibility() == View.GONE) {
					String cvvInfoMessages = ContentHelper.getJsonValue(view.getContext(), ContentHelper.Key.PrepayInfoMessages, "CvvNumberInfo",
							view.getContext().getString(R.string.cvv_info_default));
					enterCvvInfoLayout.setVisibility(View.VISIBLE);
					cvvInfoLabel1.setVisibility(View.VISIBLE);
					cvvInfoLabel1.setText(cvvInfoMessages);
					cardIconCvvInfo1.setVisibility(View.VISIBLE);
					accordionCloseIcon1.setVisibility(View.VISIBLE);
				} else if (enterCvvInfoLayout.getVisibility() == View.VISIBLE) {
					cvvInfoLabel1.setVisibility(View.GONE);
					cardIconCvvInfo1.setVisibility(View.GONE);
					accordionCloseIcon1.setVisibility(View.GONE);
					enterCvvInfoLayout.setVisibility(View.GONE);
				}
				break;
			// Issue-number help is shown in a popup rather than in the inline panel.
			case R.id.issueNumberInfo:
				String moreInfoMessage = ContentHelper.getJsonValue(view.getContext(), ContentHelper.Key.PrepayInfoMessages, "IssueNumberInfo",
						view.getContext().getString(R.string.issue_number_info_default));
				Context mContext = view.getContext();
				PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title), mContext, moreInfoMessage, null, null, false);
				break;
		}
	}

	public void OnMakePaymentClick(View view) {

		// Anything but exactly three characters shows the error border and message, so a shorter
		// code cannot get through even though the button enables after one character.
		if (editCvv.getText().length() != cvvLength) {
			editCvv.setBackgroundResource(R.drawable.edit_text_red_border);
			editCvv.setError(getString(R.string.error_validation_cvv_minimum_digits));
		} else {
			editCvv.setBackgroundResource(android.R.drawable.editbox_background_normal);
			loadingMessage = getString(R.string.loading_message_top_up_payment);

			// The code text is passed through setTown and the issue-number text through setCounty;
			// the latter is set even when that field is empty or hidden.
			requestParams.setTown(editCvv.getText().toString());
			if (editIssueNumber.getText().toString() != null) {
				requestParams.setCounty(editIssueNumber.getText().toString());
			}

			// Auto-renew continues to the gift confirmation screen with the card and params.
			// Otherwise, the payment runs immediately in TopUpAccountAsyncTask using the service
			// bound in onCreateActivity.
			if (requestParams.isAutoRenew()) {
				OmnitureTracker.trackPage(context, getString(R.string.gift_your_default_card_screen_confirm_click),
						getString(R.string.prepay_smart_app_area));
				Intent giftTopUpConfirmIntent = new Intent(this, GiftTopupEmailConfirmActivity.class);
				giftTopUpConfirmIntent.putExtra("account.id", accountId);
				giftTopUpConfirmIntent.putExtra("default_card_param", selectedCard);
				giftTopUpConfirmIntent.putExtra("top_up_request_param_parcel", requestParams);
				startActivityForResult(giftTopUpConfirmIntent, 2);
			} else {
				OmnitureTracker.trackEvent(context, getString(R.string.your_default_card_screen_pay_now_click),
						getString(R.string.prepay_smart_app_area),
						getString(R.string.prepay_topup_click_event));

				new TopUpAccountAsyncTask((Activity) context, accountId, requestParams, selectedCard, loadingMessage, topUpService).execute();

			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only when bindService reported success in onCreateActivity.
		if (serviceBound && serviceConnection != null) {
			if (serviceBound) {
				context.unbindService(serviceConnection);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int result, final Intent data) {
		super.onActivityResult(requestCode, result, data);
		// RESULT_FIRST_USER from any child screen ends this screen without setting a result of its
		// own.
		if (result == Activity.RESULT_FIRST_USER) {
			TestLog.debug("PrepayYourDefaultCardActivity", "Journey complete - finishing");
			finish();

		}
		// RESULT_RETURN_HOME is passed up before finishing, so each screen in the chain closes in
		// turn.
		if (result == RESULT_RETURN_HOME) {
			TestLog.debug("PrepayYourDefaultCardActivity", " Activity Result 2 ");
			setResult(RESULT_RETURN_HOME);
			finish();

		}
	}

}
