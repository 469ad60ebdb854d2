package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service which handles the grabbing of all consumption data for an account
 * and stores the data it can within the local sqlite database.
 */
public class ConsumptionDataServiceDBImpl extends BaseServiceImpl {

    /**
     * SimpleDateFormat keeps mutable state. These static instances are shared by every service
     * object, so they must only be used by one thread at a time.
     */
    private static final SimpleDateFormat inputDateFormat        = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

    /**
     * Locale.UK keeps month names in English whatever the device locale is. Meter read dates go
     * from day/month-number/year to day, short month name and year separated by spaces.
     */
    private static final SimpleDateFormat dayMonthNameYearFormat = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

    /**
     * Consumption start and end dates arrive with the short month name between slashes and are
     * stored with month numbers.
     */
    private static final SimpleDateFormat monthNameDateFormat    = new SimpleDateFormat("dd/MMM/yyyy", Locale.UK);

    private static final SimpleDateFormat outputDateFormat       = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

    // Application Context
    private Context                       context;

    /**
     * Public Constructor for the {@code ConsumptionDataServiceDBImpl} class.
     * 
     * @param application
     *            Global object
     */
    public ConsumptionDataServiceDBImpl(Application application) {
        super(application);
        // Kept for the tariff register check in saveConsumptions.
        this.context = application;
    }

    /**
     * Accesses the API accordingly to retrieve consumption data for the serial provided for the contract type provided.
     * 
     * @param serial      the account number
     * @param type        the contract type
     * @param refid       reference passed on with the request
     * @throws InterruptedException Timeout exception
     * @throws ServiceException Exception if API call fails
     */

    public final void fetchConsumptionData(String serial, Cursors.AccountType type, String refid)
            throws InterruptedException, ServiceException {

        URL endpoint;
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("clientVersion", this.getClientVersion());
        requestParams.put("channel", this.getChannel());
        requestParams.put("deviceVersion", this.getClientVersion());
        requestParams.put("iOSVersion", Build.VERSION.RELEASE);
        requestParams.put("contractAccountNumber", serial);
        requestParams.put("responseType", "JSON");
        requestParams.put("accountNumber", serial);
        // Any type other than GAS is sent as ELECTRICITY.
        requestParams.put("accountType", type.equals(Cursors.AccountType.GAS) ? "GAS" : "ELECTRICITY");

        try {
            String endpointPath = this.buildUrl("/mobile/iphone/secure/ConsumptionData");
            endpoint = new URL(endpointPath);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
            // A failed build is printed only when testing, and the request is still sent with a
            // null endpoint.
            endpoint = null;
        }

        // The handler looks up the contract account when the response arrives, not at request
        // time.
        this.sendRequest(endpoint, requestParams, "POST", new DataResponseHandler(serial, type), refid, true, false);

    }

    /**
     * Saves meter reading values into the database for a specific contract
     * account id
     * 
     * @param meterReadings
     *            all meter readings found
     * @param contractAccId
     *            id to save against
     * @param type
     *            the energy type of the readings
     * @throws JSONException
     *             exception to throw
     */
    private void saveMeterReadings(JSONArray meterReadings, int contractAccId,
            Cursors.AccountType type) throws JSONException, ServiceException {

        // Existing readings for this contract are deleted only when the response holds at least
        // one reading. The handler also clears this contract's meter readings before calling this
        // method.
        int meterReadingsSize = meterReadings.length();

        // Sized exactly so that every slot is filled by the loop. An empty array leads to a bulk
        // insert of nothing.
        ContentValues[] readingCV = new ContentValues[meterReadingsSize];
        ContentResolver cr = getContext().getContentResolver();

        if (meterReadingsSize > 0) {
            String selection = "contract_ac_fk=?";
            String[] selectionArgs = { Integer.toString(contractAccId) };

            cr.delete(Cursors.MeterRead.uri, selection, selectionArgs);
        }

        for (int i = 0; i < meterReadingsSize; i++) {
            JSONObject reading = meterReadings.getJSONObject(i);

            ContentValues values = new ContentValues();
            readingCV[i] = values;
            values.put("contract_ac_fk", contractAccId);
            values.put("energy", type.getLabel());
            // A missing Date becomes an empty string, which fails to parse and is stored as an
            // empty string.
            String dateStr = getString(reading, "Date", "");
            dateStr = convertDateFormat(dateStr, ConsumptionDataServiceDBImpl.inputDateFormat,
                    ConsumptionDataServiceDBImpl.dayMonthNameYearFormat);
            values.put("date", dateStr);

            // The tariff array is stored wrapped by formatTariffDetails. When there is no array,
            // an empty string is stored.
            if (reading.has("TariffDetails")) {
                TestLog.debug("ccc ConsumptionDataServiceDBImpl", " ****** Array Content ******** : "
                        + formatTariffDetails(reading.getJSONArray("TariffDetails").toString()));
                values.put("tariff_details",
                        formatTariffDetails(reading.getJSONArray("TariffDetails").toString()));
            } else {
                TestLog.debug("ccc ConsumptionDataServiceDBImpl", " ****** Array Content ******** : " + "BLANK");
                values.put("tariff_details", "");
            }

            values.put("type", getString(reading, "ReadType", ""));
            values.put("timestamp", System.currentTimeMillis());
        }
        //bulk insert to db
        try {
            // Any failure here becomes a ServiceException. By this point this contract's earlier
            // readings have already been deleted.
            cr.bulkInsert(Cursors.MeterRead.uri, readingCV);
        } catch (Exception se) {
            if (BritishGasApplication.isTesting()) {
                TestLog.error("ccc ConsumptionDataServiceDBImpl", "Exception Executing Batch Insert Payment History",
                        se);
            }
            throw new ServiceException("Unable to retrieve meter readings.");

        }

    }

    /**
     * Save consumption values into the database under a given date range.
     * 
     * @param consumptions
     *            list of consumption values to save
     * @param contractAccountId
     *            id to save against
     * @param type
     *            the {@link Cursors.AccountType} of the usage. e.g. ELECTRICITY or GAS
     * @param period
     *            the {@link Cursors.Consumption.ConsumptionPeriod} e.g. CURRENT_MONTHLY or
     *            CURRENT_QUARTERLY
     * @throws JSONException
     *             thrown on illegal json structure.
     */
    private void saveConsumptions(JSONArray consumptions, int contractAccountId, Cursors.AccountType type,
            Cursors.Consumption.ConsumptionPeriod period) throws JSONException {

        // Each period row is upserted on its own, matched on the consumption key columns.
        for (int i = 0; i < consumptions.length(); i++) {
            JSONObject consumption = consumptions.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("contract_ac_fk", contractAccountId);
            values.put("energy", type.getLabel());
            values.put("period", period.getLabel());
            values.put("time_stamp", System.currentTimeMillis());
            values.put("total_usage", getDouble(consumption, "UsageInkwh"));
            values.put("total_cost", getDouble(consumption, "UsageCost"));

            String startDate = getString(consumption, "StartDate", "");
            startDate = convertDateFormat(startDate, ConsumptionDataServiceDBImpl.monthNameDateFormat,
                    ConsumptionDataServiceDBImpl.outputDateFormat);
            values.put("start_date", startDate);
            String endDate = getString(consumption, "EndDate", "");
            endDate = convertDateFormat(endDate, ConsumptionDataServiceDBImpl.monthNameDateFormat,
                    ConsumptionDataServiceDBImpl.outputDateFormat);
            values.put("end_date", endDate );

            if (consumption.has("TariffDetails")) {
                TestLog.debug("ccc ConsumptionDataServiceDBImpl", " ****** Array Content ******** : "
                        + formatTariffDetails(consumption.getJSONArray("TariffDetails").toString()));
                values.put("tariff_details",
                        formatTariffDetails(consumption.getJSONArray("TariffDetails").toString()));
                // is_day_night is "true" only when tariff details are present and the contract is
                // time-of-use or multi-register. It is stored as the string "true" or "false".
                if(AccountHelper.isTouOrMultiRegister(context, contractAccountId)){
                    values.put("is_day_night",new Boolean(true).toString());
                }else{
                    values.put("is_day_night",new Boolean(false).toString());
                }
            } else {
                values.put("tariff_details", "");
                values.put("is_day_night",new Boolean(false).toString());
            }

            TableQueryHelper.upsert(Cursors.Consumption.uri, values,
                    Cursors.Consumption.columns, ProviderColumns.ConsumptionColumns.consumptionColumns);
        }
    }

    /**
     * Converts a date string from one format to another, returning it unchanged
     * if it can't be parsed.
     */
    private static String convertDateFormat(String inDate, SimpleDateFormat inputFormat, SimpleDateFormat outputFormat) {

        try {

            // Parsing is lenient by default, so out-of-range days roll over instead of failing.
            // Text after a matched date is ignored.
            inDate = outputFormat.format(inputFormat.parse(inDate));

        } catch (ParseException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        // An unparseable input, such as an empty string, is returned unchanged.
        return inDate;
    }

    /**
     * Wraps the tariff details JSON array in a TariffDetails object.
     */
    private static String formatTariffDetails(String tariffDetails) {

        // A JSON array string `[...]` becomes `{TariffDetails:[...]}`. The key is left unquoted.
        return "{TariffDetails:" +tariffDetails+"}";
    }
    /**
     * Inner class specialisation of the base service's ResponseHandler class.
     * Parses the consumption data JSON from the stream and stores it.
     */
    private final class DataResponseHandler extends BaseServiceImpl.ResponseHandler {

        private String      accountNumber;
        private Cursors.AccountType accountType;

        public DataResponseHandler(String accountNumber, Cursors.AccountType accountType) {
            this.accountNumber = accountNumber;
            this.accountType = accountType;
        }

        @Override
        public final void parseResponse(InputStream stream) throws ServiceException {
            JSONObject result = readJson(stream);

            try {
                int contractAccId = AccountHelper.getContractIdForSerialAndType(getContext(), this.accountNumber,
                        this.accountType);

                // A contract id of 0 means no matching contract account, and the handler fails
                // before storing anything.
                if (contractAccId > 0) {

                    // Without a ConsumptionData node, nothing is stored and no exception is
                    // thrown.
                    if (result.has("ConsumptionData")) {
                        JSONObject consRoot = result.getJSONObject("ConsumptionData");

                        // SapAvailable is treated as true when it isn't sent
                        boolean sapAvailable = true;
                        if(consRoot.has("SapAvailable")){
                            sapAvailable = consRoot.getBoolean("SapAvailable");
                        }
                        // Stored before the status check, so it is written even when the response
                        // is rejected below.
                        PropertiesHelper.setProperty(Cursors.Properties.Values.SAP_AVAILABLE, Boolean.toString(sapAvailable));

                        // A missing StatusCode becomes -1, which is rejected. Zero is accepted
                        // here.
                        int code = getInt(consRoot, "StatusCode", -1);
                        String message = getString(consRoot, "Message", "");

                        if (code >= 0) {

                            int accId = AccountHelper.getContractIdForSerialAndType(getContext(), this.accountNumber,
                                    this.accountType);

                            // The server message is written into both the message and status
                            // columns of the contract account row.
                            Uri uri = ContentUris.withAppendedId(Cursors.ContractAccount.uriWithId, accId);
                            ContentResolver cr = getContext().getContentResolver();

                            // update contract account details
                            ContentValues cv = new ContentValues();
                            cv.put("con_msg", message);
                            cv.put("con_status", message);
                            cr.update(uri,cv,null,null);

                            // This contract's consumption rows are cleared, and only when
                            // GraphData is present. Each quarterly or monthly list, current or
                            // previous, is then saved only if it is present.
                            if (consRoot.has("GraphData")) {
                                JSONObject dataRoot = consRoot.getJSONObject("GraphData");
                                // delete existing consumption values

                                cr.delete(Cursors.Consumption.uri, "contract_ac_fk=?",
                                        new String[] { Integer.toString(contractAccId) });

                                if (dataRoot.has("Quarterly")) {

                                    JSONObject dataQuarterly = dataRoot.getJSONObject("Quarterly");
                                    if (dataQuarterly.has("Consumptions")) {
                                        JSONObject dataQConsumptions = dataQuarterly.getJSONObject("Consumptions");

                                        if (dataQConsumptions.has("CurrentConsumption")) {
                                            JSONArray qCurrent = dataQConsumptions.getJSONArray("CurrentConsumption");
                                            saveConsumptions(qCurrent, contractAccId, this.accountType,
                                                    Cursors.Consumption.ConsumptionPeriod.CURRENT_QUARTERLY);
                                        }
                                        if (dataQConsumptions.has("PreviousConsumption")) {
                                            JSONArray qPrev = dataQConsumptions.getJSONArray("PreviousConsumption");
                                            saveConsumptions(qPrev, contractAccId, this.accountType,
                                                    Cursors.Consumption.ConsumptionPeriod.PREVIOUS_QUARTERLY);
                                        }
                                    }
                                }
                                if (dataRoot.has("Monthly")) {
                                    JSONObject dataMonthly = dataRoot.getJSONObject("Monthly");

                                    if (dataMonthly.has("Consumptions")) {
                                        JSONObject dataMConsumptions = dataMonthly.getJSONObject("Consumptions");

                                        if (dataMConsumptions.has("CurrentConsumption")) {
                                            JSONArray mCurrent = dataMConsumptions.getJSONArray("CurrentConsumption");
                                            saveConsumptions(mCurrent, contractAccId, this.accountType,
                                                    Cursors.Consumption.ConsumptionPeriod.CURRENT_MONTHLY);
                                        }
                                        if (dataMConsumptions.has("PreviousConsumption")) {
                                            JSONArray mPrev = dataMConsumptions.getJSONArray("PreviousConsumption");
                                            saveConsumptions(mPrev, contractAccId, this.accountType,
                                                    Cursors.Consumption.ConsumptionPeriod.PREVIOUS_MONTHLY);
                                        }
                                    }
                                }
                            }
                            // This contract's meter readings are cleared only when MeterReadHistory is
                            // present.
                            if (consRoot.has("MeterReadHistory")) {
                                JSONArray meterReadings = consRoot.getJSONArray("MeterReadHistory");
                                // delete this contract's previous meter readings
                                cr.delete(Cursors.MeterRead.uri, "contract_ac_fk=?",
                                        new String[] { Integer.toString(contractAccId) });
                                saveMeterReadings(meterReadings, contractAccId, this.accountType);
                            }
                        } else {
                            // The server's code and message are passed to the caller. Only
                            // SapAvailable has been stored by this point.
                            throw new ServiceException(code, message);
                        }
                    }
                } else {
                    throw new ServiceException("Unable to download consumption data");
                }
            } catch (JSONException e) {

                // Any JSONException, including one thrown partway through saving, is reported with
                // the generic message. Rows already written are kept.
                TestLog.error("ccc ConsumptionDataServiceDBImpl", "JSON Exception", e);
                throw new ServiceException("Sorry couldn't retrieve your consumption data at the moment. Please try again later.");
            }
        }

    } /* end DataResponseHandler inner class definition */

}
