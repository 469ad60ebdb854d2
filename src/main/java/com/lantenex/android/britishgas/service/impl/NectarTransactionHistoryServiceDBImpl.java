/*
 * Requests step 2 of the Nectar summary flow, the points transaction history for a set of loyalty
 * membership ids, and stores the reply in two content-provider tables. manageTransactions saves
 * the reference number in the ucrn field and posts the form.
 * NectarTransactionHistoryResponseHandler then writes one status row to NectarTransactionStatus
 * and, when the reply lists transactions, replaces the NectarTransactionHistory rows through
 * insertTransactions. Both tables take ucrn as their foreign key, read from the outer instance at
 * parse time.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.SubscriptionService;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NectarTransactionHistoryServiceDBImpl extends BaseServiceImpl
        implements SubscriptionService {
	/**
	 * Set on each manageTransactions call and written by the handler as ucrn_fk; it is not sent in
	 * the request.
	 */
	private String ucrn = "";

	/**
	 * Instantiates a new nectar transaction history service db impl.
	 *
	 * @param app the app
	 */
	public NectarTransactionHistoryServiceDBImpl(Application app) {
		super(app);
	}

	@Override
    public final void manageTransactions(String memberIds, String ucrn, String handlerKey) throws InterruptedException, ServiceException {
		TestLog.debug("NectarTransactionHistoryServiceDBImpl", " ******** manageTransactions ********* ");
		this.ucrn = ucrn;
		HashMap<String, String> params = new HashMap<>();
		params.put("clientVersion", getClientVersion());
		params.put("channel", getChannel());
		params.put("deviceVersion", getClientVersion());
		params.put("iOSVersion", Build.VERSION.RELEASE);
		params.put("responseType", "JSON");
		params.put("loyaltyMembershipIds", memberIds);
		// Same endpoint as the summary request; step 2 with loyaltyMembershipIds instead of ucrn
		// selects the history reply.
		params.put("step", "2");
		URL url = null;
		try {
			String endPoint = buildUrl("/mobile/nectar/summary");
			url = new URL(endPoint);
		} catch (Exception e) {
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
		sendRequest(url, params, "POST", new NectarTransactionHistoryResponseHandler(), handlerKey, true, false);
	}

	private final class NectarTransactionHistoryResponseHandler extends BaseServiceImpl.ResponseHandler {
		@Override
		final void parseResponse(InputStream inputStream) throws ServiceException {
			try {
				JSONObject json = BaseServiceImpl.readJson(inputStream);
				// The status table is cleared first, so a reply without NectarSummary leaves no
				// status row.
				TableQueryHelper.delete(Cursors.NectarTransactionStatus.uri);
				if (json.has("NectarSummary")) {
					TestLog.debug("NectarTransactionHistoryServiceDBImpl", " ******** NECTAR_TRANSACTION_HISTORY_TAG ********* ");
					JSONObject transactionHistory = json.getJSONObject("NectarSummary");
					ContentValues cv = new ContentValues();
					cv.put("ucrn_fk", NectarTransactionHistoryServiceDBImpl.this.ucrn);
					cv.put("nectar_step", Integer.valueOf(BaseServiceImpl.getInt(transactionHistory, "Step", 0)));
					cv.put("status_error_text", BaseServiceImpl.getString(transactionHistory, "ErrorText", ""));
					cv.put("status_code", Integer.valueOf(BaseServiceImpl.getInt(transactionHistory, "StatusCode", 0)));
					// Each status row is stamped with the current time in milliseconds.
					cv.put("timestamp", Long.valueOf(System.currentTimeMillis()));
					TableQueryHelper.upsert(Cursors.NectarTransactionStatus.uri, cv, Cursors.NectarTransactionStatus.columns, ProviderColumns.UcrnFkColumns.columns);
					// History rows change only when TransactionDetails is present; otherwise the
					// earlier history stays.
					if (transactionHistory.has("TransactionDetails")) {
						Context context = NectarTransactionHistoryServiceDBImpl.this.getContext();
						String ucrn = NectarTransactionHistoryServiceDBImpl.this.ucrn;
						ContentResolver resolver = context.getContentResolver();
						String[] selectionArgs = new String[]{ucrn};
						// Removes this reference number's rows before the new list is inserted.
						resolver.delete(Cursors.NectarTransactionHistory.uri, "ucrn_fk=?", selectionArgs);
						insertTransactions(transactionHistory.getJSONArray("TransactionDetails"));
					}
				}
			} catch (JSONException e) {
				TestLog.error("NectarTransactionHistoryServiceDBImpl", "JSON Exception", e);
				throw new ServiceException("Unable to retrieve Nectar Transaction History. Please try later..");
			}
		}

		/**
		 * Clears the whole history table, then inserts one row per array element in reply order,
		 * with idx counting from 1, so three transactions get idx 1, 2 and 3. Missing text fields
		 * become empty strings, and an empty array leaves the table empty. A non-object element
		 * throws JSONException partway, leaving the rows inserted so far.
		 */
		private void insertTransactions(JSONArray transactions) throws JSONException {
			int count = transactions.length();
			TableQueryHelper.delete(Cursors.NectarTransactionHistory.uri);
			for (int i = 0; i < count; i++) {
				JSONObject item = transactions.getJSONObject(i);
				ContentValues cv = new ContentValues();
				cv.put("transaction_id_fk", BaseServiceImpl.getString(item, "TransactionId", ""));
				cv.put("ucrn_fk", NectarTransactionHistoryServiceDBImpl.this.ucrn);
				cv.put("transaction_points", BaseServiceImpl.getString(item, "Points", ""));
				cv.put("transaction_date", BaseServiceImpl.getString(item, "Date", ""));
				cv.put("transaction_description", BaseServiceImpl.getString(item, "Description", ""));
				cv.put("transaction_additional_description", BaseServiceImpl.getString(item, "AdditionalDescription", ""));
				cv.put("transaction_type_code", BaseServiceImpl.getString(item, "TransactionTypeCode", ""));
				cv.put("transaction_point_id", BaseServiceImpl.getString(item, "TransactionsPointID", ""));
				cv.put("transaction_status", BaseServiceImpl.getString(item, "Status", ""));
				cv.put("idx", Integer.valueOf(i + 1));
				// The timestamp is read per row, so rows in one batch can differ by a few
				// milliseconds.
				cv.put("timestamp", Long.valueOf(System.currentTimeMillis()));
				Uri uri = Cursors.NectarTransactionHistory.uri;
				String[] columns = Cursors.NectarTransactionHistory.columns;
				TableQueryHelper.insert(uri, cv);
			}
		}
	}
}
