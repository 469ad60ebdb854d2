/*
 * Fetches saved top-up cards for an account and routes the user by journey identifier; it also
 * holds a vend-then-payment chain for paying by card. For TOP_UP_SCREEN, finishProgress opens the
 * default-card or add-card screen and binds PaymentOrdersSvc, whose connection callback fills
 * accountNumber, meterPointNumber and paymentType. For ACCOUNT_SUMMARY, it opens
 * MyPaymentCardsActivity or the add-card screen. In the chain, vendCreationConnection starts
 * CreateVendAsyncTask. A successful vend fills worldPayParams and binds the make-payment service,
 * whose connection starts MakePaymentAsyncTask, and that task's finish calls launchWorldPay. The
 * inner tasks and connections share state through this object's fields, so each step depends on
 * fields the previous one set.
 */
package com.lantenex.android.britishgas.prepay.topup.async;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.prepay.topup.MyPaymentCardsActivity;
import com.lantenex.android.britishgas.prepay.topup.PrepayAddPaymentCardActivity;
import com.lantenex.android.britishgas.prepay.topup.PrepayWorldPayActivity;
import com.lantenex.android.britishgas.prepay.topup.PrepayYourDefaultCardActivity;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.PaymentOrdersSvc;
import com.lantenex.android.britishgas.svc.PrepayVendCreationSvc;
import com.lantenex.android.britishgas.svc.PrepayVendMakeAPaymentSvc;
import com.lantenex.android.britishgas.svc.TopUpSvc;
import com.lantenex.android.britishgas.svc.impl.PaymentOrdersSvcImpl;
import com.lantenex.android.britishgas.svc.impl.PrepayVendMakeAPaymentSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.ParcelableHashMap;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Async task to make the request for CardDetailsList.
 */
public final class TopUpAsyncTask extends ProgressDialogTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... parms) {
		// Returns null; the fetched data and any exception reach finishProgress through fields.
		return fetchCardDetails();
	}

	@Override
	protected void onPostExecute(final Void parms) {
		finishProgress(parms);
	}

	/**
	 * Queried with the account number from topUpRequestParams.
	 */
	private TopUpSvc cardDetailsSvc;

	private int accountId;

	/**
	 * Compared case-insensitively with the TOP_UP_SCREEN and ACCOUNT_SUMMARY identifier names. A
	 * value matching neither gets no screen on success, and a null value throws inside
	 * finishProgress and ends in the generic error popup.
	 */
	private String journeyIdentifier;

	/**
	 * This PrepayTopUpTask is separate from activity, which is the Activity used for every UI
	 * call; it is only read in the payment orders connection callback.
	 */
	PrepayTopUpTask topUpTask;

	private GetCardDetailsSessionDto cardDetails;

	private Activity activity;

	private TopUpRequestParamsDto topUpRequestParams;

	private ServiceException serviceException;

	private Exception exception;

	/**
	 * Empty until the payment orders connection replaces them; meterPointNumber can become null
	 * there.
	 */
	private String accountNumber = "";

	private String meterPointNumber = "";

	private String paymentType;

	/**
	 * Holds the result of bindService; onServiceConnected does its account lookups only when this
	 * is true.
	 */
	private boolean paymentServiceBound;

	private ServiceConnection paymentOrdersConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast succeeds only when the service hands back a binder that itself implements
			// PaymentOrdersSvc.
			paymentOrdersSvc = (PaymentOrdersSvc) service;
			if (paymentServiceBound) {
				// Account data is loaded only while no topUpTask is active, meaning it is null,
				// cancelled or finished.
				if (paymentOrdersConnection != null && (topUpTask == null || topUpTask.isCancelled()
						|| topUpTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
					accountNumber = AccountHelper.getAccountNumber(activity, accountId);
					Cursor cursor = AccountHelper.getContractAccountsCursor(activity, accountId);
					// Column index 6 is read only when the cursor has rows; with no rows
					// meterPointNumber becomes null rather than empty.
					if (cursor.getCount() > 0) {
						meterPointNumber = cursor.getString(6);
					} else {
						meterPointNumber = null;
					}

					cursor.close();
					// An energy type of "Gas" in any letter case gives "Gas Payment"; any other
					// value, such as "Electricity", gives "Energy Payment".
					if (AccountHelper.getAccountType(activity, accountId).getEnergyType().equalsIgnoreCase("Gas")) {
						paymentType = "Gas Payment";
					} else {
						paymentType = "Energy Payment";
					}

				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			paymentOrdersSvc = null;
		}
	};

	PaymentOrdersSvc paymentOrdersSvc;
	/**
	 * Assigned only on the TOP_UP_SCREEN path, and later put into the WorldPay bundle by
	 * launchWorldPay.
	 */
	private ArrayList<CardDetailsSessionTopUp> cardDetailsList;

	public TopUpAsyncTask(Context context, String loadingMessage, TopUpSvc cardDetailsSvc, TopUpRequestParamsDto paramsDto, int accountId,
			String journeyIdentifier) {
		super(context, loadingMessage);
		// Requires an Activity; another Context type throws ClassCastException.
		this.activity = (Activity) context;
		this.cardDetailsSvc = cardDetailsSvc;
		this.accountId = accountId;
		this.journeyIdentifier = journeyIdentifier;
		topUpRequestParams = paramsDto;

	}

	private Void fetchCardDetails() {
		try {
			// A failure here, including a NullPointerException from a null topUpRequestParams, is
			// caught and later shown by finishProgress as the generic card-details popup.
			cardDetails = cardDetailsSvc.getTopUpCardDetails(topUpRequestParams.getAccountNumber());

		} catch (ServiceException e) {
			serviceException = e;
		} catch (Exception e) {
			exception = e;
		}
		return null;
	}

	@Override
	protected void finishProgress(Void result) {
		try {
			super.finishProgress(result);
			String errorMessage = activity.getString(R.string.error_failed_to_get_card_details);

			if (exception != null) {
				TestLog.error("", "Get card details failed with Exception", exception);
				PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity, errorMessage, null, null,
						false);
				return;
			} else if (serviceException != null) {
				TestLog.error("", "Get card details failed with Service Exception", serviceException);
				PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity, errorMessage, null, null,
						false);
				return;
			}
			final Activity context = activity;
			TestLog.debug("GetCardDetailsAsyncTask", " Get card details success ");
			if (cardDetails != null) {

				// Negative codes other than -7001 are failures, so -5000 shows a popup, while
				// -7001, 0 or a positive code continues to the navigation branch.
				if (cardDetails.getStatusCode() < 0 && cardDetails.getStatusCode() != -7001) {
					// The service's reference text becomes the message; null or empty text falls
					// back to the generic card-details message.
					String errorDesc = cardDetails.getReference();
					if (errorDesc == null || errorDesc.length() <= 0) {
						errorDesc = errorMessage;
					}

					if (journeyIdentifier
							.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN.getIdentifierName())) {
						// On the top-up screen the auto-renew flag only selects which tracking key
						// is reported; the popup below is the same either way.
						if (topUpRequestParams.isAutoRenew()) {
							OmnitureTracker.trackDetailed(activity, activity.getString(R.string.gift_address_confirm_screen_getcard_failure),
									activity.getString(R.string.prepay_smart_app_area), errorDesc);
						} else {
							OmnitureTracker.trackDetailed(activity, activity.getString(R.string.meter_topup_screen_topup_getcard_failure),
									activity.getString(R.string.prepay_smart_app_area), errorDesc);
						}
					} else if (journeyIdentifier
							.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.ACCOUNT_SUMMARY.getIdentifierName())) {
						OmnitureTracker.trackDetailed(activity, activity.getString(R.string.account_summary_my_payment_cards_failure),
								activity.getString(R.string.account_summary), errorDesc);
					}
					// Shown for every journey identifier, including one that matched no tracking
					// branch.
					PopupDialogs.showPopupWithIntent(context.getString(R.string.popup_error_title_generic), context, errorDesc, null, null, false);

					return;
				} else {
					if (journeyIdentifier
							.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN.getIdentifierName())) {
						// Kept in the field so that launchWorldPay can pass the same list later.
						cardDetailsList = cardDetails.getSessions();
						// Saved cards open the default-card screen (the card chosen there, the gift
						// goes on to its e-mail step); with none, the add-card screen.
						Intent cardIntent = new Intent(context, cardDetailsList != null && cardDetailsList.size() > 0
								? PrepayYourDefaultCardActivity.class : PrepayAddPaymentCardActivity.class);
						if (cardDetailsList != null && cardDetailsList.size() > 0) {
							TestLog.debug("GetCardDetailsAsyncTask", " Card details available for the selected account ");
							// The default card's number is held in its postcode field.
							for (CardDetailsSessionTopUp card : cardDetailsList) {
								// If more than one card is flagged default, the last one in the
								// list overwrites the extra.
								if (card.isDefault()) {
									cardIntent.putExtra("default_card_param", card.getEncryptedPostcode());
								}
							}
						}
						cardIntent.putExtra("account.id", this.accountId);
						cardIntent.putExtra("identifier.intent.param", journeyIdentifier);
						// The list is attached even when it is null or empty.
						cardIntent.putParcelableArrayListExtra("cardDetailsArrayList", cardDetailsList);
						cardIntent.putExtra("top_up_request_param_parcel", this.topUpRequestParams);
						// Request code 2 is shared with the other screens this class opens.
						context.startActivityForResult(cardIntent, 2);

						// paymentServiceBound is assigned before onServiceConnected runs, because it is
						// delivered on the main thread after this method returns.
						Intent paymentSrv = new Intent(activity, PaymentOrdersSvcImpl.class);
						paymentSrv.setAction("com.lantenex.android.britishgas.svc.PaymentOrdersSvc");
						// Bound after the card screen is started; the connection callback then
						// reads account data into the fields.
						paymentServiceBound = activity.bindService(paymentSrv, paymentOrdersConnection, Context.BIND_AUTO_CREATE);

					} else if (journeyIdentifier
							.equalsIgnoreCase(PrepayManageTopupCardHelper.JourneyIdentifier.ACCOUNT_SUMMARY.getIdentifierName())) {
						// Local copies shadow the fields for the rest of this branch.
						GetCardDetailsSessionDto cardDetails = this.cardDetails;
						String journeyIdentifier = this.journeyIdentifier;
						// -7001 becomes an error only when the current activity is the add-card
						// screen; anywhere else it is navigated like success.
						if (cardDetails != null && cardDetails.getStatusCode() == -7001
								&& context instanceof PrepayAddPaymentCardActivity) {
							String errorDesc = cardDetails.getReference();

							if (errorDesc == null || errorDesc.length() <= 0) {
								errorDesc = errorMessage;
							}

							OmnitureTracker.trackDetailed(context, context.getString(R.string.account_summary_my_payment_cards_failure),
									context.getString(R.string.account_summary), errorDesc);
							PopupDialogs.showPopupWithIntent(context.getString(R.string.popup_error_title_generic), context, errorDesc, null, null, false);

							return;
						}

						// The branch is chosen by the size of the copy, but the
						// MyPaymentCardsActivity intent carries the field's original sessions
						// list.
						ArrayList<CardDetailsSessionTopUp> cardDetailsArrayList = AccountHelper.copyCardDetails(cardDetails.getSessions());
						if (cardDetailsArrayList != null && cardDetailsArrayList.size() > 0) {
							TestLog.debug("GetCardDetailsAsyncTask", " Card details available for the selected account ");
							Intent myPaymentIntent = new Intent(context, MyPaymentCardsActivity.class);
							myPaymentIntent.putExtra("account.id", this.accountId);
							myPaymentIntent.putParcelableArrayListExtra("cardDetailsArrayList", this.cardDetails.getSessions());
							context.startActivityForResult(myPaymentIntent, 2);
						} else {

							// Reached when the copy is null or empty. If the copy is empty while
							// sessions has entries (0 against 3, say), the request params are
							// marked urgent before the add-card screen opens.
							if (cardDetailsArrayList != null && cardDetails.getSessions() != null
									&& cardDetails.getSessions().size() != cardDetailsArrayList.size()) {
								topUpRequestParams.markUrgent();
							}

							Intent prepayAddPaymentCardIntent = new Intent(context, PrepayAddPaymentCardActivity.class);
							prepayAddPaymentCardIntent.putExtra("account.id", this.accountId);
							prepayAddPaymentCardIntent.putExtra("identifier.intent.param", journeyIdentifier);
							// handle.back.key.param 2 is sent only on this add-card launch.
							prepayAddPaymentCardIntent.putExtra("handle.back.key.param", 2);
							prepayAddPaymentCardIntent.putExtra("top_up_request_param_parcel", this.topUpRequestParams);
							context.startActivityForResult(prepayAddPaymentCardIntent, 2);
						}
					}

				}
			}
		} catch (IllegalArgumentException ex) {
			// Any IllegalArgumentException or other Exception thrown while handling the result,
			// for example during navigation or from a null field, ends in the generic card-details
			// popup.
			TestLog.error("", "Handling card details failed", ex);
			PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity,
					activity.getString(R.string.error_failed_to_get_card_details), null, null, false);
		} catch (Exception ex) {
			TestLog.error("", "Handling card details failed", ex);
			PopupDialogs.showPopupWithIntent(activity.getString(R.string.popup_error_title_generic), activity,
					activity.getString(R.string.error_failed_to_get_card_details), null, null, false);
		}
	}

	/**
	 * The last CreateVendAsyncTask started; it is checked so that a new one starts only when none
	 * is running.
	 */
	private CreateVendAsyncTask createVendTask;

	private PrepayVendCreationSvc vendCreationSvc;

	/**
	 * Gate read by vendCreationConnection; a vend task starts on connect only when this is true.
	 */
	private boolean creatingVend;

	/**
	 * Request parameters for vend creation; after a successful vend, worldPayParams refers to this
	 * same map.
	 */
	HashMap<String, String> vendParams;

	private PrepayVendCreationSvc.PrepayVendCreationDetails vendCreationDetails;

	/**
	 * A non-static inner class, so createVend and finishProgress read and write the outer task's
	 * fields directly.
	 */
	public final class CreateVendAsyncTask extends ProgressDialogTask<Void, Void, Void> {
		String loadingMessage;

		public CreateVendAsyncTask(Context context, String loadingMessage) {
			super(context, loadingMessage);
			this.loadingMessage = loadingMessage;

		}

		@Override
		protected Void doInBackground(Void... parms) {
			return createVend();
		}

		@Override
		protected void onPostExecute(final Void parms) {
			finishProgress(parms);
		}

		private Void createVend() {
			try {
				// Errors only print a trace and leave vendCreationDetails unchanged, so
				// finishProgress returns without a message when it is still null.
				vendCreationDetails = vendCreationSvc.createPrepayVend(String.valueOf(accountId), vendParams);
			} catch (ServiceException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void finishProgress(Void result) {
			super.finishProgress(result);
			if (vendCreationDetails == null) {
				return;
			}

			// Success is the status string "1000"; a null status goes to the failure branch.
			if (vendCreationDetails.getStatusCode() != null && vendCreationDetails.getStatusCode().equalsIgnoreCase("1000")) {// Vend
																														// success.
				worldPayParams = new HashMap<String, String>();
				// worldPayParams now refers to vendParams itself, so the keys put below are also
				// added to vendParams, and the map created just above is dropped.
				worldPayParams = vendParams;
				worldPayParams.put("vendCode", vendCreationDetails.getVendCode());
				worldPayParams.put("originalVendKeyRequest", vendCreationDetails.getOriginalVendKeyRequest());
				worldPayParams.put("newCard", "YES");
				worldPayParams.put("journeyType", "prepay");
				// The make-payment connection starts MakePaymentAsyncTask once the service
				// connects and makePaymentBound is true.
				bindMakePaymentService();
			} else { // vend creation failed.
				// A non-numeric status keeps -1, which takes the generic error path.
				int resultCode = -1;
				try {
					resultCode = Integer.parseInt(vendCreationDetails.getStatusCode());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// Only -6001 passes the service message to showVendError; any other code passes an
				// empty string, which maps to the default text.
				if (resultCode != -6001) {
					showVendError("");
				} else {
					showVendError(vendCreationDetails.getMessage());
				}
			}

		}

	}

	/**
	 * Calls the make-payment service with worldPayParams, then hands the outer activity to
	 * launchWorldPay.
	 */
	public final class MakePaymentAsyncTask extends ProgressDialogTask<Void, Void, Void> {
		String loadingMessage;

		public MakePaymentAsyncTask(Context context, String loadingMessage) {
			super(context, loadingMessage);
			this.loadingMessage = loadingMessage;
		}

		@Override
		protected Void doInBackground(Void... parms) {
			return makePayment();
		}

		@Override
		protected void onPostExecute(final Void parms) {
			finishProgress(parms);
		}

		private Void makePayment() {
			try {
				// Errors print a trace and leave paymentDetails as it was; launchWorldPay returns
				// at once when it is null.
				paymentDetails = makePaymentSvc.makePayment(String.valueOf(accountId), worldPayParams);
			} catch (ServiceException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void finishProgress(Void result) {
			super.finishProgress(result);
			launchWorldPay(activity);
		}

	}

	public PrepayVendMakeAPaymentSvc.PrepayVendMakeAPaymentDetails paymentDetails;

	private MakePaymentAsyncTask makePaymentTask;

	private boolean makePaymentBound;

	private PrepayVendMakeAPaymentSvc makePaymentSvc;

	HashMap<String, String> worldPayParams;

	/**
	 * Starts CreateVendAsyncTask on connect only when creatingVend is true and no earlier vend
	 * task is running.
	 */
	private ServiceConnection vendCreationConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			vendCreationSvc = (PrepayVendCreationSvc) service;

			if (creatingVend) {
				if (vendCreationConnection != null && (createVendTask == null ||

				createVendTask.isCancelled()

				|| createVendTask.getStatus().equals(AsyncTask.Status.FINISHED)

					)) {
					createVendTask = new CreateVendAsyncTask(activity, activity.getString(R.string.main_menu_static_content_loading));
					createVendTask.execute();
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			vendCreationSvc = null;
		}
	};

	/**
	 * Uses the same guard as the vend connection, but with makePaymentBound and makePaymentTask.
	 */
	private ServiceConnection makePaymentConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			makePaymentSvc = (PrepayVendMakeAPaymentSvc) service;

			if (makePaymentBound) {
				if (makePaymentConnection != null && (makePaymentTask == null ||

				makePaymentTask.isCancelled()

				|| makePaymentTask.getStatus().equals(AsyncTask.Status.FINISHED)

					)) {
					makePaymentTask = new MakePaymentAsyncTask(activity, activity.getString(R.string.main_menu_static_content_loading));
					makePaymentTask.execute();
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			makePaymentSvc = null;
		}
	};

	/**
	 * The connection callback is delivered on the main thread after this returns, so the guard
	 * there sees the value assigned here.
	 */
	protected void bindMakePaymentService() {

		Intent paymentSrv = new Intent(activity, PrepayVendMakeAPaymentSvcImpl.class);
		paymentSrv.setAction("com.lantenex.android.britishgas.svc.PrepayVendMakeAPaymentSvc");
		makePaymentBound = activity.bindService(paymentSrv, makePaymentConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Result "1000" with an empty iframe URL does nothing. Any other result shows a vend error.
	 * The parameter shadows the activity field.
	 */
	public void launchWorldPay(Activity activity) {

		if (paymentDetails == null) {
			return;
		}

		if (paymentDetails != null && (paymentDetails.getStatusCode() != null) && paymentDetails.getStatusCode().equalsIgnoreCase("1000")) {
			// With a non-empty iframe URL, the URL and order code are added to worldPayParams. An
			// intent for PrepayWorldPayActivity is then given a bundle of the account id, card
			// list, request params and a ParcelableHashMap copy of worldPayParams.
			if (paymentDetails.getIFrameUrl() != null && paymentDetails.getIFrameUrl().length() > 0) {
				worldPayParams.put("IFrameURL", paymentDetails.getIFrameUrl());
				worldPayParams.put("orderCode", paymentDetails.getOrderCode());
				Intent worldpayIntent = new Intent(activity, PrepayWorldPayActivity.class);

				Bundle bundle = new Bundle();
				bundle.putInt("account.id", accountId);
				bundle.putParcelableArrayList("cardDetailsArrayList", cardDetailsList);
				bundle.putParcelable("top_up_request_param_parcel", topUpRequestParams);
				ParcelableHashMap map = new ParcelableHashMap();
				map.putAll(worldPayParams); // the source HashMap
				bundle.putParcelable("paymentList", map);
				worldpayIntent.putExtras(bundle);
			}

		} else {
			// Parsed as on vend failure: -6001 passes the service message, and anything else,
			// including non-numeric text, passes an empty string.
			int resultCode = -1;
			try {
				resultCode = Integer.parseInt(paymentDetails.getStatusCode());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			if (resultCode != -6001) {
				showVendError("");
			} else {
				showVendError(paymentDetails.getMessage());
			}
		}

	}

	private void showVendError(String serviceErrorCode) {
		serviceErrorCode = serviceErrorCode == null ? "" : serviceErrorCode;
		String mesg = null;
		// The code is trimmed and lower-cased before matching, so " ERROR.MOBILE.MAX.VEND.REACHED
		// " selects the max-vend message; every other value, listed or not, gets the general
		// payment error text.
		switch (serviceErrorCode.trim().toLowerCase()) {
		case "error.mobile.max.vend.reached":
			mesg = activity.getString(R.string.worldpay_vend_max_limit_mesg);
			break;
		case "error.mobile.vend.creation.failed":
		case "error.mobile.vend.creation.invalid.field":
		case "error.mobile.make.a.payment.invalid.field":
		case "error.mobile.make.a.payment.reverse.vend":
		case "error.mobile.make.a.payment.vend.code.null":
		case "error.mobile.make.a.payment.confirmation.invalid.field":
			mesg = activity.getString(R.string.prepay_worldpay_payment_error_message);
			break;
		default:
			mesg = activity.getString(R.string.prepay_worldpay_payment_error_message);
		}
		// The popup title comes from push_notification_ticker_text rather than the generic error
		// title used elsewhere in this file.
		PopupDialogs.showPopupWithIntent(activity.getString(R.string.push_notification_ticker_text), activity, mesg, null, activity, false);
	}

}
