/*
 * Fetches one account's payment history from the server and replaces that account's rows in the
 * local payment-history table. fetchPaymentHistory posts form parameters to the secure
 * PaymentHistory path through the inherited sendRequest, with a PaymentHistoryHandler bound to the
 * account number. The handler parses the JSON reply, finds the local account id, records the
 * service status and, on success, deletes the old rows and bulk-inserts one row per transaction.
 * Failure statuses and parse errors become a ServiceException carrying a message for the user.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.UserProfileService;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the account payment history and stores it in the database.
 * 
 *
 */
public class AccountPaymentHistoryServiceDBImpl extends BaseServiceImpl implements UserProfileService
{
	/**
	 * The Application given to the constructor, used by the handler for status writes, tracking
	 * and string lookups.
	 */
	private Context context;

	/**
	 * Parses one reply for the account number it was built with; a new handler is made for each
	 * request.
	 */
	private final class PaymentHistoryHandler extends ResponseHandler	
	{
		private String accountNumber;
		
		public PaymentHistoryHandler(String accountNumber)
		{
			this.accountNumber = accountNumber;
		}
		
		@Override
		public final void parseResponse(InputStream in) throws ServiceException
		{
		
			JSONObject response = readJson(in);
			
			try
			{
				// The account must already exist locally; a negative id means no match, and the
				// reply is dropped with a ServiceException before any status or rows are written.
				int accountId = AccountHelper.getAccountIdByKey(getContext(), accountNumber);
				if(accountId < 0)
				{
					TestLog.warning ("AccountPaymentHistoryServiceDBImpl", "Unable to find matching account Id");
					throw new ServiceException("Sorry couldn't retrieve your payment history at this time. Please try again later.");
				}
				
				JSONObject jo = response
				.getJSONObject("PaymentHistory");
		
				// A missing StatusCode defaults to 0, which takes the success branch; a missing
				// Message becomes the empty string.
				int statusCode = getInt(jo, "StatusCode", 0);
				String description = getString(jo, "Message", "");
				
				// The status is written as LOADING on both branches, before the status code is
				// checked.
				AccountHelper.writeServiceStatus (context, Service.Name.PaymentHistory, Service.Status.LOADING, description, accountId);
				
				// Any negative code, or exactly 1700, is a failure: 0 or 200 go on to store rows,
				// while -1 or 1700 throw.
				if (statusCode >= 0 && statusCode != 1700)
				{	
					// With no TransactionEntries array nothing is deleted or inserted, so the
					// stored rows stay; an empty array deletes them and inserts nothing.
					if(jo.has("TransactionEntries"))
					{
						JSONArray tEntries = jo
									.getJSONArray("TransactionEntries");
	
						int transactionEntries = tEntries.length();
						ContentResolver resolver = getContext().getContentResolver();
						String[] selectionArgs = { Integer.toString(accountId) }; 
						// Old rows of this account are removed first so the insert replaces its
						// history rather than adding to it.
						resolver.delete(Cursors.PaymentHistory.uri, "account_fk=?", selectionArgs);
						TableQueryHelper.delete (Cursors.PaymentHistory.uri);
	
						ContentValues paymentRows[] = new ContentValues[transactionEntries];
						for (int i = 0; i < transactionEntries; ++i)
						{
							JSONObject transaction = tEntries.getJSONObject(i);
							paymentRows [i] = new ContentValues ();
							// idx is 1-based in reply order: the first entry gets 1, the third
							// gets 3.
							paymentRows [i].put("idx", i + 1);
							paymentRows [i].put("account_fk", accountId);
							paymentRows [i].put("balance", transaction.getDouble("Balance"));

							// Credit, and Debit below, are stored only when present and not blank,
							// leaving the column unset otherwise; a non-numeric value makes
							// getDouble throw a JSONException, handled below.
							if(transaction.has("Credit")) {
								if(transaction.getString("Credit")!=null && 
										!transaction.getString("Credit").trim().equalsIgnoreCase("")) {
									paymentRows [i].put("credit", transaction.getDouble("Credit"));
								}
							}
							
							paymentRows [i].put("date", transaction.getString("Date"));

							if(transaction.has("Debit")) {
								if(transaction.getString("Debit")!=null && 
										!transaction.getString("Debit").trim().equalsIgnoreCase("")) {
									paymentRows [i].put("debit", transaction.getDouble("Debit"));
								}
							}

							// Every row carries the reply's status code and its own creation time
							// in milliseconds.
							paymentRows [i].put("status", statusCode);							
							paymentRows [i].put("type",transaction.getString("TransactionType"));
							paymentRows [i].put("timestamp", System.currentTimeMillis());

						}
						
						try
						{
							resolver.bulkInsert (Cursors.PaymentHistory.uri, paymentRows);
						}
						catch (Exception e)
						{
							TestLog.error ("AccountPaymentHistoryServiceDBImpl", "Exception Executing Batch Insert Payment History", e);
							throw new ServiceException("Unable to retrieve Account History.");
						}
					}
				}
				else 
				{
					// Both failure cases are reported to OmnitureTracker before throwing; the
					// reply's own message is preferred over the generic one.
					if (description != null && description.length() > 0) {
						OmnitureTracker.trackDetailed(context, AccountPaymentHistoryServiceDBImpl.this.context.getString(R.string.payment_history_screen), context.getString(R.string.account_summary), description);
						throw new ServiceException(description);
					}
					else
					{
						OmnitureTracker.trackDetailed(context, AccountPaymentHistoryServiceDBImpl.this.context.getString(R.string.payment_history_screen), context.getString(R.string.account_summary), "Payment History error");
						throw new ServiceException("Payment History error");
					}
				}
			}
			catch (JSONException e)
			{
				// Reached when PaymentHistory, Balance, Date or TransactionType is missing or
				// mistyped; ServiceExceptions thrown inside the try pass through unchanged.
				throw new ServiceException("Sorry couldn't retrieve your payment history at this time. Please try again later.");
			}
		}
	}
	
	public AccountPaymentHistoryServiceDBImpl(Application application)
	{
		super(application);
		context = application;
	}

	@Override
	public final void fetchPaymentHistory(String accountNumber, String messageId)
			throws InterruptedException, ServiceException
	{
		URL paymentHistoryMobileApi = null;
		HashMap<String, String> formParams = new HashMap<String, String>();
		
		formParams.put("clientVersion", getClientVersion());
		formParams.put("channel", getChannel());
		// deviceVersion repeats the client version, and the iOSVersion field carries the Android
		// release string.
		formParams.put("deviceVersion", getClientVersion());
		formParams.put("iOSVersion", Build.VERSION.RELEASE);
		formParams.put("contractAccountNumber", accountNumber);
		formParams.put("responseType", "JSON");
		
		try
		{
			String biUrl = buildUrl("/mobile/iphone/secure/PaymentHistory");
			paymentHistoryMobileApi = new URL(biUrl);
		}
		catch (Exception e)
		{
			// If building the URL throws, the exception is printed only when testing, and
			// sendRequest is then called with a null URL.
			if(BritishGasApplication.isTesting())
				e.printStackTrace();
		}
		
		sendRequest(paymentHistoryMobileApi, formParams, "POST",
				new PaymentHistoryHandler(accountNumber), messageId, true, false);
	}

}
