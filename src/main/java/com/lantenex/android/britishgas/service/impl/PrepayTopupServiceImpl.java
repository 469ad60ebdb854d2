/*
 * Sends prepay top-up, saved-card and personal-preference requests to the server's mobile
 * endpoints and turns each JSON reply into a result object. Each public method calls
 * prepareRequest, starts from buildCommonParams, adds its own form fields, builds the endpoint URL
 * and posts it through sendRequest with a new handler, then returns whatever that handler stored.
 * The handlers are inner classes whose parseResponse reads one named root object, and their result
 * field stays null until parseResponse finishes. Card values parsed by CardDetailsHandler are the
 * ones topUp and getTopUpDetails later send back, and PersonalPreferenceHandler replaces rows in a
 * local preference table.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpResponseDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.prepay.topup.dto.VendStatusFlags;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionDetails;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.PrepayTopUpService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepayTopupServiceImpl extends BaseServiceImpl implements PrepayTopUpService {
	private static final String TAG = "PrepayTopupServiceImpl";

	/**
	 * Kept so getTopUpDetails can read the add-card action string from the app resources.
	 */
	private Context context;

	public PrepayTopupServiceImpl(Application context) {
		super(context);
		this.context = context;
	}

	/**
	 * Asks for the saved payment cards of the given ucrn, with the isMobile and isWorldPay flags
	 * set to "true". Returns null if the handler never stored a result.
	 */
	@Override
	public final GetCardDetailsSessionDto getCardDetailsSession(String ucrn) throws ServiceException {
		prepareRequest();
		TestLog.debug("", " Get top up card details ");

		final HashMap<String, String> postParams = buildCommonParams();
		postParams.put("ucrn", ucrn);
		postParams.put("isMobile", "true");
		postParams.put("isWorldPay", "true");
		URL url = null;

		try {
			url = new URL(buildUrl("/mobile/iphone/secure/GetCardDetails"));
		} catch (Exception e) {

			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}

		}
		final CardDetailsHandler handler = new CardDetailsHandler();
		sendRequest(url, postParams, "POST", handler, "", true, false);
		return handler.getCardDetails();

	}

	/**
	 * Posts a top-up for the amount in params, paid with the saved card in details. The card
	 * fields are sent back through the same getters that CardDetailsHandler filled, so a card from
	 * getCardDetailsSession can be passed in unchanged.
	 */
	@Override
	public final TopUpResponseDto topUp(TopUpRequestParamsDto params, CardDetailsSessionTopUp details)
			throws ServiceException {
		prepareRequest();

		TestLog.debug("", " Top up prepay account ");

		// For a card parsed by CardDetailsHandler, getEncryptedExpiryDate holds CardExpiryMonth
		// and getEncryptedCardNumber holds CardExpiryYear. So month "07" and year "27" give
		// "07/27".
		final String expiryDate = details.getEncryptedExpiryDate() + "/" + details.getEncryptedCardNumber();

		final HashMap<String, String> postParams = buildCommonParams();

		// When isAutoRenew is true, the request carries isGiftTopUp="true" plus the recipient and
		// sender fields below. Optional fields are added only when their getter is not null, and
		// personalMsgTxt also needs non-blank text.
		if (params != null && params.isAutoRenew()) {
			TestLog.debug(TAG, " Its Gift top up ");
			postParams.put("isGiftTopUp", Boolean.toString(params.isAutoRenew()));
			postParams.put("address", params.getMobile());
			postParams.put("giftEmail", params.getPostcode());
			postParams.put("myEmail", params.getEmail());

			if (params.getMerchantReference() != null) {
				postParams.put("title", params.getMerchantReference());
			}

			if (params.getCardToken() != null) {
				postParams.put("firstName", params.getCardToken());
			}

			if (params.getPaymentType() != null) {
				postParams.put("surName", params.getPaymentType());
			}

			if (params.getDescription() != null && params.getDescription().trim().length() > 0) {
				postParams.put("personalMsgTxt", params.getDescription());
			}

		} else {
			// Without the gift flag, only the meter number goes under "address", and none of the
			// gift fields are sent.
			postParams.put("address", params.getMeterNumber());
		}

		if (params.getAddressLine1() != null) {
			postParams.put("scn", params.getAddressLine1());
		}

		// issueNumber is left out for both null and an empty string, whereas scn above is left out
		// only for null.
		if (params.getCounty() != null && params.getCounty().length() != 0) {
			postParams.put("issueNumber", params.getCounty());
		}

		postParams.put("fuelType", params.getCustomerId());
		// The int amount is sent as its decimal string, so 2000 becomes "2000".
		postParams.put("amount", Integer.toString(params.getPaymentAmount()));

		// card details
		postParams.put("cardType", details.getEncryptedCardHolderName());
		// The card number is trimmed here but sent untrimmed by getTopUpDetails.
		postParams.put("cardNumber", details.getEncryptedPostcode().trim());
		postParams.put("nameOnCard", details.getEncryptedSecurityCode());
		postParams.put("cardExpiryDate", expiryDate);
		postParams.put("cvvNumber", params.getTown());
		postParams.put("accountNumber", params.getAddressLine2());
		postParams.put("cardSequenceNumber", details.getEncryptedToken());

		URL url = null;

		try {
			url = new URL(buildUrl("/mobile/iphone/secure/TopUp"));
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
		final TopUpHandler handler = new TopUpHandler();
		sendRequest(url, postParams, "POST", handler, "", true, false);
		return handler.getTopUpResponse();

	}

	/**
	 * Posts a ManageCards request for the given action, sending that action as both "action" and
	 * "profile". The reply's status code and message come back as a VendResult.
	 */
	@Override
	public final VendResult getTopUpDetails(String action,CardDetailsSessionTopUp details) throws ServiceException {
		prepareRequest();

		final HashMap<String, String> postParams = buildCommonParams();
		postParams.put("action", action);
		postParams.put("profile", action);
		// retrieveCard and defaultcard are sent only when the action matches the add or change
		// operation name, compared without regard to case. The isDefault flag becomes "yes" or
		// "no".
		if (action.equalsIgnoreCase(PrepayManageTopupCardHelper.ManageCardOperation.ADD_CARD.getOperationName()) || action.equalsIgnoreCase(PrepayManageTopupCardHelper.ManageCardOperation.CHANGE_CARD.getOperationName())){
		postParams.put("retrieveCard", "true");
		postParams.put("defaultcard", details.isDefault() ? "yes" : "no");
		}
		// card details
		postParams.put("cardType", details.getEncryptedCardHolderName());
		postParams.put("cardNumber", details.getEncryptedPostcode());
		postParams.put("nameOnCard", details.getEncryptedSecurityCode());
		postParams.put("expiryMonth", details.getEncryptedExpiryDate());
		postParams.put("expiryYear", details.getEncryptedCardNumber());
		// The sequence number is left out when the action equals the add-card string resource,
		// compared without regard to case. Every other action sends the existing card's sequence
		// number.
		if(!action.equalsIgnoreCase(context.getResources().getString(R.string.manage_card_add_card_action)))
			postParams.put("cardSequenceNumber", details.getEncryptedToken());

		URL url = null;

		try {
			url = new URL(buildUrl("/mobile/iphone/secure/ManageCards"));
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
		final ManageCardsHandler handler = new ManageCardsHandler();
		sendRequest(url, postParams, "POST", handler, "", true, false);
		return handler.getResult();
	}

	/**
	 * Reads the personal preferences for accountNumber. smartCardNumber is not posted; the handler
	 * stores it in the cached preference row.
	 */
	@Override
	public final VendTransactionDetails getVendDetails(String accountNumber, String smartCardNumber)
			throws ServiceException {
		prepareRequest();

		final HashMap<String, String> postParams = buildCommonParams();
		postParams.put("accountNumber", accountNumber);

		URL url = null;

		try {
			url = new URL(buildUrl("/mobile/iphone/secure/GetPersonalPreferences"));
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
		final PersonalPreferenceHandler handler = new PersonalPreferenceHandler(smartCardNumber, "GetPreference");
		sendRequest(url, postParams, "POST", handler, "PersonalPreference", true, false);
		return handler.getPreference();
	}

	/**
	 * Posts the changed preferences in flags for the account, which goes under the plural key
	 * "accountNumbers". The reply is parsed in SavePreference mode.
	 */
	@Override
	public final VendTransactionDetails getTopUpResult(VendStatusFlags flags, String accountNumber, String smartCardNumber)
			throws ServiceException {
		prepareRequest();

		final HashMap<String, String> postParams = buildCommonParams();
		postParams.put("accountNumbers", accountNumber);

		postParams.put("cpNumber", flags.getCpNumber());

		// smsPreference is sent only when the SMS setting changed. Otherwise the key is left out.
		if (flags.isSmsChanged()) {
			postParams.put("smsPreference", Boolean.toString(flags.isSmsOn()));
		}
		// mobileNumber is left out when null, so the server gets the key only when a number is
		// set.
		if (flags.getMobileNumber() != null) {
			postParams.put("mobileNumber", flags.getMobileNumber());
		}
		// Only when the meter read setting changed does this send isHalfHourly() as
		// isMeterPreferenceUpdated.
		if (flags.isMeterReadChanged()) {
			postParams.put("isMeterPreferenceUpdated", Boolean.toString(flags.isHalfHourly()));

		}
		URL url = null;

		try {
			url = new URL(buildUrl("/mobile/iphone/secure/ChangePersonalPreferences"));
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
		final PersonalPreferenceHandler handler = new PersonalPreferenceHandler(smartCardNumber, "SavePreference");
		sendRequest(url, postParams, "POST", handler, "SavePersonalPreference", true, false);
		return handler.getPreference();
	}

	/**
	 * Builds the request parameters shared by every call of this service.
	 */
	private HashMap<String, String> buildCommonParams() {
		// Each call returns a new map, so a caller's added fields never leak into another request.
		final HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("clientVersion", getClientVersion());
		postParams.put("channel", getChannel());
		// The same client version string is sent under both clientVersion and deviceVersion, and
		// the Android release goes under iOSVersion.
		postParams.put("deviceVersion", getClientVersion());
		postParams.put("iOSVersion", Build.VERSION.RELEASE);
		postParams.put("responseType", "JSON");
		return postParams;
	}

	/**
	 * Parses the GetCardDetails reply. The status, card count and ErrorText, stored as reference,
	 * are always copied. The card list and default card number are set only for a non-negative
	 * status.
	 */
	private final class CardDetailsHandler extends ResponseHandler {
		private GetCardDetailsSessionDto cardDetails;

		public final GetCardDetailsSessionDto getCardDetails() {
			return cardDetails;
		}

		@Override
		public final void parseResponse(final InputStream input) throws ServiceException {
			final JSONObject data = readJson(input);
			try {
				final GetCardDetailsSessionDto cardDetails = new GetCardDetailsSessionDto();
				String defaulTopUpCardNumber = "";
				TestLog.debug(TAG, " Get Card Details response:\n" + data.toString());
				if (!data.has("GetCardDetails")) {
					TestLog.warning(TAG, "No Get card details Tag in JSON. Assume failure.");
					throw new ServiceException("Problem getting details");
				} else {
					final JSONObject topup = data.getJSONObject("GetCardDetails");
					// A missing StatusCode defaults to "-1", which counts as failure at the
					// statusCode >= 0 check below.
					final String status = getString(topup, "StatusCode", "-1");
					final int statusCode = Integer.parseInt(status);
					TestLog.debug(TAG, "Status: " + statusCode);
					final String cardCount = getString(topup, "CardCount", "");
					TestLog.debug(TAG, "Card count: " + cardCount);
					cardDetails.setReference(getString(topup, "ErrorText", ""));
					cardDetails.setStatusCode(statusCode);
					cardDetails.setCardCount(cardCount);
					// For a negative status, sessions and defaultCardNumber are never set on the
					// returned object.
					if (statusCode >= 0) {
						final ArrayList<CardDetailsSessionTopUp> details = new ArrayList<CardDetailsSessionTopUp>();
						// A reply without a Cards array still yields an empty list and an empty
						// default card number.
						if(topup.has("Cards")){
						JSONArray topupOptions = topup.getJSONArray("Cards");
						int size = topupOptions.length();
						for (int i = 0; i < size; i++) {
							final JSONObject card = topupOptions.getJSONObject(i);
							final CardDetailsSessionTopUp detail = new CardDetailsSessionTopUp();
							// Server card fields are stored under differently named setters: year,
							// month, holder name, type, number and sequence number go to card
							// number, expiry date, security code, holder name, postcode and token.
							// topUp and getTopUpDetails read them back through the matching
							// getters.
							detail.setEncryptedCardNumber(getString(card, "CardExpiryYear", ""));
							detail.setEncryptedExpiryDate(getString(card, "CardExpiryMonth", ""));
							detail.setEncryptedSecurityCode(getString(card, "CardHolderName", ""));
							detail.setEncryptedCardHolderName(getString(card, "CardType", ""));
							detail.setEncryptedPostcode(getString(card, "CardNumber", ""));
							// The ExpiredCard flag is what setSaved receives.
							detail.setSaved(getJsonBoolean(card, "ExpiredCard"));
							// If several cards are flagged DefaultCard, the last one in the array
							// sets the default card number.
							if (getJsonBoolean(card, "DefaultCard")) {
								defaulTopUpCardNumber = getString(card, "CardNumber", "");
							}
							detail.setDefault(getJsonBoolean(card, "DefaultCard"));
							detail.setEncryptedToken(getString(card, "CardSequenceNumber",""));
							details.add(detail);
						}
					}
						cardDetails.setDefaultCardNumber(defaulTopUpCardNumber);
						cardDetails.setSessions(details);
					}
				
				this.cardDetails = cardDetails;
				}
			} catch (final JSONException e) {
				TestLog.debug(TAG, "JSON Exception", e);
				throw new ServiceException("Sorry we can't handle your query at the moment. Please try again later.");
			}
		}
	}

	/**
	 * Parses the PPMateTopUp reply. A missing root object throws ServiceException, so a null
	 * result only remains if parsing never ran.
	 */
	private final class TopUpHandler extends ResponseHandler {
		private TopUpResponseDto topUpResponse;

		public final TopUpResponseDto getTopUpResponse() {
			return topUpResponse;
		}

		@Override
		final void parseResponse(final InputStream input) throws ServiceException {
			final JSONObject data = readJson(input);
			try {
				final TopUpResponseDto response = new TopUpResponseDto();
				TestLog.debug(TAG, " Top up response:\n" + data.toString());
				if (!data.has("PPMateTopUp")) {
					TestLog.warning(TAG, "No PPMate top up tag in JSON. Assume failure.");
					throw new ServiceException("Problem getting details");
				} else {
					final JSONObject topup = data.getJSONObject("PPMateTopUp");
					final String status = getString(topup, "StatusCode", "-1");
					int statuscode = Integer.parseInt(status);
					response.setStatusCode(statuscode);
					TestLog.debug(TAG, "Status: " + statuscode);
					// vendCode goes into message, paymentReferenceNumber into transactionId and
					// Message into receipt. Each defaults to an empty string when absent.
					final String vendCode = getString(topup, "vendCode", "");
					response.setMessage(vendCode);
					TestLog.debug(TAG, "Vend code: " + vendCode);
					final String paymentRef = getString(topup, "paymentReferenceNumber", "");
					response.setTransactionId(paymentRef);
					TestLog.debug(TAG, "Payment reference number: " + paymentRef);
					final String message = getString(topup, "Message", "");
					response.setReceipt(message);
					TestLog.debug(TAG, "Message: " + message);
					this.topUpResponse = response;
				}
			} catch (final JSONException e) {
				TestLog.debug(TAG, "JSON Exception", e);
				throw new ServiceException("Sorry we can't handle your query at the moment. Please try again later.");
			}
		}
	}

	/**
	 * Parses both preference replies, choosing the branch from the action passed in
	 * ("GetPreference" or "SavePreference"). Any other action leaves preference null.
	 */
	private final class PersonalPreferenceHandler extends ResponseHandler {
		private VendTransactionDetails preference;
		private String smartCardNumber = "";
		private String action = "";

		public PersonalPreferenceHandler(String smartCardNumber, String action) {
			super();
			this.smartCardNumber = smartCardNumber;
			this.action = action;
		}

		public final VendTransactionDetails getPreference() {
			return preference;
		}

		@Override
		public final void parseResponse(final InputStream input) throws ServiceException {
			final JSONObject data = readJson(input);
			try {
				// A reply without PPMatePersonalPref returns an empty details object and leaves
				// the local table untouched.
				if (action.equalsIgnoreCase("GetPreference")) {
					TestLog.debug(TAG, " Personal Preference response : " + data.toString());
					VendTransactionDetails details = new VendTransactionDetails();
					if (data.has("PPMatePersonalPref")) {
						// Every cached preference row is deleted before the new one is inserted,
						// so the table holds at most the row from the latest successful read.
						TableQueryHelper.delete(Cursors.PrepayPersonalPreference.uri);
						JSONObject vendAdded = data.getJSONObject("PPMatePersonalPref");
						String status = getString(vendAdded, "StatusCode", "-1");
						int statuscode = Integer.parseInt(status);
						details.setStatus(statuscode);
						// The server's Message text is what is stored as the account number.
						details.setAccountNumber(getString(vendAdded, "Message", ""));
						
						ContentValues prepayPref = new ContentValues();
						prepayPref.put("smart_card_number", smartCardNumber);
						prepayPref.put("email", getString(vendAdded, "Email", ""));
						prepayPref.put("mobile_number", getString(vendAdded, "MobileNumber", ""));
						// Missing boolean fields default to "false" before Formats.parseBoolean
						// runs, so an absent SMSPreference is stored as false.
						prepayPref.put("sms_preference",Formats.parseBoolean(getString(vendAdded, "SMSPreference", "false")));
						prepayPref.put("existing_meter_frequency",getString(vendAdded, "MeterReadType", ""));
						boolean meterReadingPreference = Formats.parseBoolean(getString(vendAdded, "MeterReadPreference", "false"));
						prepayPref.put("meter_read_frequency_preference",meterReadingPreference);
						prepayPref.put("cp_number",getString(vendAdded, "CPNumber", ""));
						TestLog.debug(TAG," Meter read preference : " +meterReadingPreference);
						prepayPref.put("status_code", statuscode);
						TableQueryHelper.insert(Cursors.PrepayPersonalPreference.uri,prepayPref);
					}
					preference = details;
				} else if (action.equalsIgnoreCase("SavePreference")) {
					VendTransactionDetails personalPreference = new VendTransactionDetails();
					
					// With ChangePPMatePersonalPref present, the cached preference rows are
					// deleted and no new row is written. A later getVendDetails call has to refill
					// them.
					if(data.has("ChangePPMatePersonalPref")){
					   TableQueryHelper.delete(Cursors.PrepayPersonalPreference.uri);
					   JSONObject chageVend = data.getJSONObject("ChangePPMatePersonalPref");
					   personalPreference.setStatus(Integer.parseInt(getString(chageVend, "StatusCode", "-1")));
					   personalPreference.setAccountNumber(getString(chageVend, "Message", ""));
					   // ErrorText takes priority, and Message is used as the error text only when
					   // ErrorText is absent.
					   if (chageVend.has("ErrorText")) {
							personalPreference.setErrorText(getString(chageVend, "ErrorText", ""));
						} else if (chageVend.has("Message")) {
							personalPreference.setErrorText(getString(chageVend, "Message", ""));
		
						}
						if(chageVend.has("smsErrorText")){
							personalPreference.setSmsErrorText(getString(chageVend, "smsErrorText", ""));
						}
						if(chageVend.has("mobileNumberErrorText")){
							personalPreference.setMobileNumberErrorText(getString(chageVend, "mobileNumberErrorText", ""));
						}
						if(chageVend.has("meterReadErrorText")){
							personalPreference.setMeterReadErrorText(getString(chageVend, "meterReadErrorText", ""));
						}
					}
					
					preference = personalPreference;
				}
			} catch (final JSONException e) {
				TestLog.debug(TAG, "Exception parsing Personal Preference Response", e);
				throw new ServiceException(
						"Sorry couldn't verify your credentials at the moment. Please try again later.");
			}
		}
	}

	/**
	 * Parses the ManageCards reply. Unlike the other handlers, a missing root object does not
	 * throw; it returns an empty VendResult.
	 */
	private final class ManageCardsHandler extends ResponseHandler {
		private VendResult result;

		public final VendResult getResult() {
			return result;
		}

		@Override
		final void parseResponse(final InputStream input) throws ServiceException {
			final JSONObject data = readJson(input);
			try {
				VendResult response = new VendResult();
				TestLog.debug(TAG, " Manage card response:\n" + data.toString());
				if (data.has("ManageCards")) {
					final JSONObject topup = data.getJSONObject("ManageCards");
					final String status = getString(topup, "StatusCode", "-1");
					int statuscode = Integer.parseInt(status);
					response.setStatusCode(statuscode);
					TestLog.debug(TAG, "Status: " + statuscode);
					final String msg = getString(topup, "Message", "");
					response.setMessage(msg);
					TestLog.debug(TAG, "Message: " + msg);
				}
				this.result = response;
			} catch (final JSONException e) {
				TestLog.debug(TAG, "JSON Exception", e);
				throw new ServiceException("Sorry we can't handle your query at the moment. Please try again later.");
			}
		}
	}

}
