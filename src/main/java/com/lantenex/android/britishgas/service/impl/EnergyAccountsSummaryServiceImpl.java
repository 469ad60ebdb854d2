/*
 * Fetches an energy account's balance summary over an authenticated GET request.
 * getEnergyAccountSummary builds the endpoint URL from the configured back end, decrypts the
 * stored access token from shared preferences using keys held by CryptoHelper, and sends the
 * request only when a token is available. The inner parser turns the JSON reply into a details
 * object, which the method returns. Token decryption takes one of two paths by API level: AES-GCM
 * keys on Android M and later, otherwise an RSA-wrapped AES key used in ECB mode. The token fields
 * live on the instance rather than in locals, so they persist between calls.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.service.EnergyAccountSummaryService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.EnergyAccountsSummarySvc;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PreferencesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnergyAccountsSummaryServiceImpl extends BaseServiceImpl implements EnergyAccountSummaryService {


	private SharedPreferences prefs;
	private CryptoHelper crypto;
	private String accessToken;
	@SuppressWarnings("unused")
	private String refreshToken;
	private Context context;
	/**
	 * Read once when the instance is created; it decides whether requests go to the production
	 * host or to the CLOUD_SERVER_NEW1 base URL.
	 */
	private BackEndServer backEnd = BritishGasApplication.getInstance()
			.getBackEndServer();

	public EnergyAccountsSummaryServiceImpl(Application a) {
		super(a);
		context = a;
	}

	/**
	 * This class handles the service response for the energy account summary.
	 */
	public final class EnergyAccountSummaryParser extends ResponseHandler {

		/**
		 * Holds the result of the most recent parseResponse. It stays null until a reply is
		 * parsed, and getEnergyAccountSummary reads it after sendRequest returns.
		 */
		private EnergyAccountsSummarySvc.EnergyAccountSummaryDetails details;

		@Override
		final void parseResponse(InputStream response) throws ServiceException {
			JSONObject json = readJson(response);
			try {
				EnergyAccountsSummarySvc.EnergyAccountSummaryDetails details;
				details = new EnergyAccountsSummarySvc.EnergyAccountSummaryDetails();
				// An error entry that has a message marks the details through activate() instead
				// of throwing. A reply carrying both errors and data therefore yields an object
				// that is both activated and populated.
				if (json.has("errors")) {
					JSONArray errorsArray = json.getJSONArray("errors");
					for (int i = 0; i < errorsArray.length(); i++) {
						JSONObject errorModel = errorsArray.getJSONObject(i);
						if (errorModel.has("message")) {
							details.activate();
						}
					}

				}
				if (json.has("data")) {
					JSONObject data = json.getJSONObject("data");
					// getJSONObject throws JSONException when data has no attributes object; the
					// catch below turns that into a ServiceException.
					JSONObject attributes = data.getJSONObject("attributes");
					if (attributes.has("balance-type")) {
						// The balance-type string is stored through setAccountNumber, with "" used
						// when the value is absent.
						details.setAccountNumber(getString(attributes, "balance-type", ""));
					}
					if (attributes.has("balance")) {
						// The balance is set only when the key is present; otherwise the details
						// keep their default balance.
						details.setBalance(getDouble(attributes, "balance"));
					}
					
				}

				// Store details object
				this.details = details;

			} catch (JSONException wrapped) {
				// Every JSON structure error is reported with this fixed message, and the original
				// exception is not attached.
				throw new ServiceException(
						"Sorry couldn't verify your credentials at the moment. Please try again later.");
			}
		}

	}

	/**
	 * Fetches the summary of the given energy account using the stored UAA
	 * access token.
	 *
	 * @throws InterruptedException
	 * @throws ServiceException
	 */
	@Override
	public final EnergyAccountsSummarySvc.EnergyAccountSummaryDetails getEnergyAccountSummary(
			String accountNumber, String messageId) throws InterruptedException,
			ServiceException {
		prepareRequest();

		// Variables
		URL serviceURL = null;
		try {
			// With PRODUCTION the fixed host is used, and any other back end uses
			// CLOUD_SERVER_NEW1. For example, account number 123 gives a URL ending in
			// /v1/energy-accounts/123. The account number is appended as given, without encoding.
			String uaaEndPoint = backEnd == BackEndServer.PRODUCTION
					? "https://api.energy-provider.example/v1/energy-accounts/" + accountNumber
					: BackEndServer.CLOUD_SERVER_NEW1.getBaseUrl() + "/v1/energy-accounts/" + accountNumber;
			serviceURL = new URL(uaaEndPoint);
		} catch (Exception wrapped) {
			if (BritishGasApplication.isTesting()) {
				wrapped.printStackTrace();
			}
		}

		try {
			PreferencesHelper.getInstance();
			// The token ciphertexts, IVs and wrapped key are read from the preferences file named
			// by the uaa_token resource.
			prefs = PreferencesHelper.getPreferences(context, context.getString(R.string.uaa_token));
			crypto = CryptoHelper.getInstance();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Both aliases must exist. If either is missing, accessToken is not reassigned on
				// this path.
				if (crypto.hasAlias("uaaAccess") && crypto.hasAlias("uaaRefresh")) {
					// Each token is decrypted with its own keystore key, using the ciphertext and
					// IV stored in preferences. A missing preference entry is read as "".
					accessToken = CryptoHelper.decryptAesGcm(crypto.getOrCreateAesKey("uaaAccess"),
							prefs.getString(context.getString(R.string.uaa_access_token), ""),
							prefs.getString(context.getString(R.string.uaa_access_token_iv), ""));
					refreshToken = CryptoHelper.decryptAesGcm(crypto.getOrCreateAesKey("uaaRefresh"),
							prefs.getString(context.getString(R.string.uaa_refresh_token), ""),
							prefs.getString(context.getString(R.string.uaa_refresh_token_iv), ""));
				}
			} else if (crypto.hasAlias("uaaRSAAccessRefresh")) {
				// Before M, the random AES key is stored RSA-encrypted. It is unwrapped with the
				// private key and then decrypts the token in ECB mode; the unwrapping is repeated
				// once for each token.
				accessToken = CryptoHelper.decryptAesEcb(
						CryptoHelper.decryptRsaToAesKey(
								crypto.getPrivateKey("uaaRSAAccessRefresh"),
								prefs.getString(context.getString(R.string.uaa_random_aes), "")),
						prefs.getString(context.getString(R.string.uaa_access_token), ""));
				refreshToken = CryptoHelper.decryptAesEcb(
						CryptoHelper.decryptRsaToAesKey(
								crypto.getPrivateKey("uaaRSAAccessRefresh"),
								prefs.getString(context.getString(R.string.uaa_random_aes), "")),
						prefs.getString(context.getString(R.string.uaa_refresh_token), ""));
			}
		} catch (NoSuchPaddingException | NoSuchAlgorithmException | NoSuchProviderException
				| InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException
				| KeyStoreException | IllegalBlockSizeException | CertificateException | IOException
				| UnrecoverableEntryException | InvalidParameterSpecException wrapped) {
			// Crypto failures are swallowed, and accessToken is cleared so that no token from an
			// earlier call is sent.
			accessToken = null;
			if (BritishGasApplication.isTesting()) {
				wrapped.printStackTrace();
			}
		}

			// The request is sent only with a non-empty token. Otherwise the method returns null
			// without any network call, so callers must handle a null result.
			if (accessToken != null && accessToken.length() > 0){

				EnergyAccountSummaryParser parser = new EnergyAccountSummaryParser();
				sendRequest(serviceURL, null,"GET",parser, messageId, false, true, accessToken);
				// Returns the object that parseResponse stored on this parser.
				return parser.details;
		}
		return null;
	}

}
