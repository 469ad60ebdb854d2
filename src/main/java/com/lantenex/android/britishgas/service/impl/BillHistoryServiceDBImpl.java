/*
 * Fetches one account's bill details from the server and stores them in the app's content provider
 * tables. fetchBillHistory records the account number in a field and posts a request to the
 * BillDetails endpoint, with a BillHistoryResponseHandler to handle the reply. When the reply
 * arrives, the handler looks up the local account row by that number and upserts the bill summary
 * row. It then inserts adjustment, discount and meter-read rows that point back to the summary
 * row's id. Last, it copies the last bill and payment figures onto the account row and writes a
 * GetBillHistory service status of SUCCESS or FAIL for that account.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ContactDetailsService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.cells.DateFormatter;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android implementation of the bill history service.
 */
public class BillHistoryServiceDBImpl extends BaseServiceImpl implements ContactDetailsService {

    /**
     * Set by fetchBillHistory and read by the response handler when it looks up the account row, so
     * the handler sees the account number of the latest fetchBillHistory call on this instance.
     */
    private String accountNumber = "";

    public BillHistoryServiceDBImpl(Application app) {
        super(app);
    }

    @Override
    public final void fetchBillHistory(String account, String messageId) throws InterruptedException, ServiceException {

        // This must be stored before sendRequest, because the handler reads the field rather than
        // a value passed to it.
        accountNumber = account;

        // Send HTTP Request to Server
        HashMap<String, String> paramMap = new HashMap<String, String>();
        // Note, this is the client version, not the client build...
        paramMap.put("clientVersion", getClientVersion());
        paramMap.put("channel", getChannel());
        paramMap.put("deviceVersion", getClientVersion());
        paramMap.put("iOSVersion", android.os.Build.VERSION.RELEASE);
        paramMap.put("responseType", "JSON");
        paramMap.put("accountNumber", account);

        URL serviceUrl = null;
        try {
            // If building the URL throws, the exception is only printed in testing builds, and
            // serviceUrl stays null when it is passed on below.
            serviceUrl = new URL(buildUrl("/mobile/iphone/secure/BillDetails"));
        } catch (Exception ex) {
            if (BritishGasApplication.isTesting()) {
                ex.printStackTrace();
            }
        }

        // fetchBillHistory returns nothing. All results of the call reach the database through the
        // handler's parseResponse.
        sendRequest(serviceUrl, paramMap, "POST", new BillHistoryResponseHandler(), messageId, true, false);

    }

    /**
     * Turns the BillDetails JSON reply into rows. It uses the outer instance's context and its
     * accountNumber field, so it cannot be moved out as a static class.
     */
    private final class BillHistoryResponseHandler extends ResponseHandler {

        /**
         * The summary row is written first because its id becomes the bill_details_fk of every
         * adjustment, discount and meter-read row inserted after it.
         */
        @Override
        final void parseResponse(InputStream inputStream) throws ServiceException {
            JSONObject responseJSON = readJson(inputStream);

            int newAccountId;
            try {
                // A negative id means no local account row matches accountNumber. Nothing can be
                // linked to the bill in that case, so the reply is rejected before anything is
                // written.
                newAccountId = AccountHelper.getAccountIdByKey(BillHistoryServiceDBImpl.this.getContext(), accountNumber);

                if (newAccountId < 0) {
                	throw new ServiceException("Can't find Account: " + accountNumber);
                }
                
                // Bill Details
                if (responseJSON.has("BillDetails")) {
                    // Without a BillDetails object the handler stores nothing and writes no
                    // service status.
                    JSONObject billDetails = responseJSON.getJSONObject("BillDetails");

                    ContentValues billDetailsValues = new ContentValues();
                    billDetailsValues.put("account_fk", newAccountId);
                    billDetailsValues.put("date_of_bill", getString(billDetails, "DateOfBilling", ""));
                    billDetailsValues.put("dd_text", getString(billDetails, "DdTextMessage", ""));
                    // Numeric fields go through getDouble, while text fields use getString with ""
                    // as the fallback.
                    billDetailsValues.put("discount_amt", getDouble(billDetails, "DiscountAmount"));
                    billDetailsValues.put("due_amt", getDouble(billDetails, "DueAmount"));
                    billDetailsValues.put("elec_cost", getDouble(billDetails, "ElecCost"));
                    billDetailsValues.put("gas_cost", getDouble(billDetails, "GasCost"));
                    billDetailsValues.put("prev_balance", getDouble(billDetails, "PreviousBillBalance"));
                    billDetailsValues.put("prev_paid_amt", getDouble(billDetails, "PreviousPaidAmount"));
                    billDetailsValues.put("start_balance", getDouble(billDetails, "StartingBalance"));
                    billDetailsValues.put("stmp_period", getString(billDetails, "StatementPeriod", ""));
                    billDetailsValues.put("sub_total", getDouble(billDetails, "SubTotal"));
                    billDetailsValues.put("adjustment_amt", getDouble(billDetails, "AdjustmentAmount"));
                    billDetailsValues.put("adjustment_stat", getString(billDetails, "AdjusStat", ""));

                    // The two VAT columns are put only when a Vat object is present. Otherwise
                    // they are left out of the upsert values.
                    if (billDetails.has("Vat")) {
                        JSONObject vatObject = billDetails.getJSONObject("Vat");
                        billDetailsValues.put("vat_rate", getDouble(vatObject, "Percentage"));
                        billDetailsValues.put("vat_amount", getDouble(vatObject, "Amount"));
                    }
                    billDetailsValues.put("new_balance", getDouble(billDetails, "BalanceOnBillDate"));

                    // Add Bill Details
                    final int newBillDetailsId = TableQueryHelper.upsert(Cursors.BillDetails.uri,
                            billDetailsValues,
                            Cursors.BillDetails.columns,
                            ProviderColumns.AccountFkColumns.columns);

                    // Bill Adjustments
                    if (billDetails.has("AdjustmentList")) {
                        // This try is separate from the outer one. A malformed AdjustmentList is
                        // logged and skipped, and the rest of the bill is still stored rather than
                        // the whole reply failing.
                        try {
                            JSONArray jsonArray = billDetails.getJSONArray("AdjustmentList");
                            insertAdjustments(jsonArray,newBillDetailsId);
                        } catch (JSONException e) {
                            TestLog.warning(BillHistoryServiceDBImpl.class.getSimpleName(),"problem parsing Bill Adjustmnet details");
                        }
                    }

                    // Bill Discount
                    if (billDetails.has("DiscountList")) {
                        // If one entry in the array is malformed, the discounts before it stay
                        // inserted, the rest are skipped, and processing moves on to the meter
                        // reads.
                        try {
                            JSONArray jsonArray = billDetails.getJSONArray("DiscountList");
                            if (jsonArray != null) {
                                for (int ii = 0; ii < jsonArray.length(); ii++) {
                                    ContentValues billDiscountValues = new ContentValues();
                                    JSONObject discountObject = jsonArray.getJSONObject(ii);
                                    billDiscountValues.put("bill_details_fk", newBillDetailsId);
                                    billDiscountValues.put("type", getString(discountObject, "DiscountType", ""));
                                    billDiscountValues.put("value", getString(discountObject, "DiscountValue", ""));

                                    // Add Discount
                                    TableQueryHelper.insert(Cursors.BillDiscount.uri, billDiscountValues);
                                }
                            }
                        } catch (JSONException e) {
                            TestLog.warning(BillHistoryServiceDBImpl.class.getSimpleName(),"problem parsing Bill Discount details");
                        }
                    }

                    // Bill Meter Reads
                    if (billDetails.has("MeterRead")) {
                        try {
                            JSONArray jsonArray = billDetails.getJSONArray("MeterRead");
                            if (jsonArray != null) {
                                for (int ii = 0; ii < jsonArray.length(); ii++) {
                                    ContentValues billMeterReadValues = new ContentValues();
                                    JSONObject meterReadObject = jsonArray.getJSONObject(ii);
                                    billMeterReadValues.put("bill_details_fk", newBillDetailsId);
                                    billMeterReadValues.put("energy_type", getString(meterReadObject, "Type", ""));

                                    // The type is read again with the GAS name as the fallback and
                                    // mapped through AccountType.fromName. Any name starting with
                                    // "Elec" is then forced to ELECTRICITY whatever fromName
                                    // returned, so for example "Electric" and "Electricity" both
                                    // end up as the ELECTRICITY label.
                                    String typename = getString(meterReadObject, "Type", Cursors.AccountType.GAS.getName());
                                    Cursors.AccountType tp = Cursors.AccountType.fromName(typename);
                                    if (typename.startsWith("Elec")) {
                                        tp = Cursors.AccountType.ELECTRICITY;
                                    }
                                    billMeterReadValues.put("energy_type", tp.getLabel());

                                    // MeterType holds a register's long name and is stored as its
                                    // short code. A missing MeterType falls back to SINGLE's long
                                    // name.
                                    Cursors.RegisterType rt = Cursors.RegisterType.fromLongName(
                                            getString(meterReadObject, "MeterType", Cursors.RegisterType.SINGLE.getLongName()));
                                    billMeterReadValues.put("register", rt.getCode());

                                    String datestring = getString(meterReadObject, "Date", "");
                                    billMeterReadValues.put("date", datestring);
                                    // date_long, the parsed date in epoch milliseconds, is set
                                    // only for a non-empty date string. An empty string leaves
                                    // that column out of the row.
                                    if (datestring != null && datestring.length() > 0) {
                                        Date date = DateFormatter.parse(datestring);
                                        billMeterReadValues.put("date_long", date.getTime());
                                    }

                                    billMeterReadValues.put("reading", getString(meterReadObject, "Reading", ""));
                                    billMeterReadValues.put("read_type", getString(meterReadObject, "MeterReadType", ""));

                                    // Add Meter Reads
                                    TableQueryHelper.parseIdFromUri(
                                            TableQueryHelper.insert(Cursors.BillMeterRead.uri, billMeterReadValues));
                                }
                            }
                        } catch (JSONException e) {
                            TestLog.warning(BillHistoryServiceDBImpl.class.getSimpleName(),"problem parsing Bill Meter Reads");
                        }
                    }

                    // Now update the account table as follows
                    ContentValues accountValues = new ContentValues();

                    // Update last bill amount
                    if (getString(billDetails, "LastBillAmount", null) != null) {
                        // Each of these four account fields is put only when the reply contains a
                        // non-null value for it, so fields missing from the reply are not included
                        // in the account update.
                        accountValues.put("last_bill_amount", getDouble(billDetails, "LastBillAmount"));
                    }

                    // Update last bill date
                    if (getString(billDetails, "LastBillDate", null) != null) {
                        accountValues.put("last_bill_date", getString(billDetails, "LastBillDate", ""));
                    }

                    // Update last payment amount
                    if (getString(billDetails, "LastPaymentAmount", null) != null) {
                        accountValues.put("last_payment_amount", getDouble(billDetails, "LastPaymentAmount"));
                    }

                    // Update last payment date
                    if (getString(billDetails, "LastPaymentDate", null) != null) {
                        accountValues.put("last_payment_date", getString(billDetails, "LastPaymentDate", ""));
                    }

                    // Update account
                    if (newAccountId > 0) {
                        // Appending the id to the Account URI targets that single account row for
                        // updateById. An id of 0 passes the earlier negative check but skips this
                        // update.
                        final Uri uriByKey = ContentUris.withAppendedId(Cursors.Account.uri, newAccountId);

                        TableQueryHelper.updateById(uriByKey,
                                accountValues, 
                                0);
                    }

                    // -1000 stands for a missing StatusCode, so a reply without one is recorded as
                    // FAIL with code "-1000".
                    int statusCode = -1000;
                    if (billDetails.has("StatusCode")) {
                        statusCode = getInt(billDetails, "StatusCode", -1000);
                    }

                    // Only exactly 1000 counts as success. For example, a StatusCode of 1001 or 0
                    // writes FAIL together with that code as a string, tagged with the same
                    // account id used for the rows above.
                    if (statusCode == 1000) {
                        // correct status code returned
                        // update the get bill history status
                        AccountHelper.writeServiceStatus(BillHistoryServiceDBImpl.this.getContext(),
                                Service.Name.GetBillHistory, Service.Status.SUCCESS,
                                Integer.toString(statusCode), newAccountId);
                    } else {
                        // status code incorrect, there was an issue
                        AccountHelper.writeServiceStatus(BillHistoryServiceDBImpl.this.getContext(),
                                Service.Name.GetBillHistory, Service.Status.FAIL, Integer.toString(statusCode), newAccountId);
                    }
                }
            } catch (JSONException e) {
                // JSON errors outside the three list blocks reach here. Any rows already written
                // stay in place, and the caller gets a user-facing ServiceException instead.
                TestLog.error(BillHistoryServiceDBImpl.class.getSimpleName(),"JSON Exception", e);
                throw new ServiceException("Unable to retrieve Bill History. Please try later..");
            }

        }
        /**
         * Inserts one bill_adjustment row per array entry, each linked to fkid. A JSONException on
         * any entry propagates to the caller's catch, which leaves earlier entries inserted.
         */
        private void insertAdjustments(JSONArray jsonArray, int fkid) throws JSONException {
            // A null array is treated as having no adjustments.
            if (jsonArray == null) return;

            for (int ii = 0; ii < jsonArray.length(); ii++) {
                ContentValues billAdjustmentValues = new ContentValues();
                JSONObject adjustmentObject = jsonArray.getJSONObject(ii);
                billAdjustmentValues.put("bill_details_fk", fkid);
                billAdjustmentValues.put("date", getString(adjustmentObject, "AdjustmentDate", ""));
                billAdjustmentValues.put("code", getString(adjustmentObject, "AdjustmentMainCode", ""));
                billAdjustmentValues.put("amt_str", getString(adjustmentObject, "AmountInString", ""));
                billAdjustmentValues.put("suffix", getString(adjustmentObject, "Suffix", ""));
                // Add Adjustments

                TestLog.debug(BillHistoryServiceDBImpl.class.getSimpleName(), "Inserted Adjustment");
                // The amount is stored in its string form from AmountInString, not as a number.
                TableQueryHelper.insert(Cursors.BillAdjustment.uri, billAdjustmentValues);
            }
        }
    }

}
