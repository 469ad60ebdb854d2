/*
 * Downloads account summaries and open appointments as JSON over POST and writes them into the
 * app's content-provider tables. fetchAccountSummaries stores two per-call flags in fields and
 * then sends the request; AccountSummaryHandler reads those flags while parsing, so they must be
 * set before sendRequest runs. The handler may wipe many tables, then walks each account and calls
 * the save helpers, which store contact, landlord, smart card, contract account, proposition,
 * appointment and priority-question rows. Each upsert returns a row id that becomes the foreign
 * key of child rows, so propositions lead to products, then appliances, then faults, and
 * appointments lead to booked faults. fetchOpenAppointments sends one request per account, and
 * OpenAppointmentsHandler rebuilds only that account's appointments and booked faults.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.meterread.MeterType;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.ArrayNotificationService;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.DateUtils;
import com.lantenex.android.britishgas.util.Formats;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two fetch calls of ArrayNotificationService. The HTTP plumbing and the JSON
 * getters (getString, getInt, getDouble, getJsonBoolean) come from BaseServiceImpl, and the
 * getters supply the given default when a key is missing.
 */
public class AccountSummaryServiceDBImpl extends BaseServiceImpl implements ArrayNotificationService {

    /**
     * Kept so the inner handlers and the instance save helpers can pass a Context to the crypto
     * and account helpers.
     */
    private Context context;

    public AccountSummaryServiceDBImpl(Application application) {
        super(application);
        context = application;
    }

    /**
     * Day-first pattern shared by the instance field below and by the separate format built in
     * saveLandlordDetails.
     */
    private static final String FORMAT = "dd/MM/yyyy";
    /**
     * Used only by saveOpenAppointments to turn slot dates into epoch millis.
     */
    private DateFormat dateFormat = new SimpleDateFormat(FORMAT, Locale.UK);
    /**
     * Copied from refreshDB on each fetchAccountSummaries call. When true, the handler deletes the
     * listed tables once, before any account from the response is stored.
     */
    private boolean clearBeforeSync = false;
    /**
     * The inverse of logLoginDtls. It is passed to sendRequest and also decides whether raw
     * responses are appended to the encrypted login log.
     */
    private boolean suppressLogging = false;

    /**
     * Sends every account number in a single POST. The handler object given to sendRequest does
     * the parsing and database writes.
     */
    @Override
    public final void fetchAccountSummaries(String[] accountNumbers, String sessionId, boolean refreshDB, boolean logLoginDtls) throws InterruptedException, ServiceException {
        // These fields must be assigned before sendRequest, because AccountSummaryHandler reads
        // them from the enclosing instance while it parses.
        clearBeforeSync = refreshDB;
        suppressLogging = !logLoginDtls;

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("clientVersion", getClientVersion());
        data.put("channel", getChannel());
        data.put("deviceVersion", getClientVersion());
        data.put("iOSVersion", Build.VERSION.RELEASE);
        data.put("responseType", "JSON");
        // All accounts go in one request here; fetchOpenAppointments sends one request per account.
        data.put("accountNumbers", joinNumbers(accountNumbers));
        URL url = null;
        // If building the URL throws, url stays null and is passed to sendRequest as it is. The
        // stack trace is printed only when the application reports testing mode.
        try {
            String endPoint = buildUrl("/mobile/iphone/secure/AccountSummary");
            url = new URL(endPoint);
        } catch (Exception ex) {
            if (BritishGasApplication.isTesting()) {
                ex.printStackTrace();
            }
        }
        sendRequest(url, data, "POST", new AccountSummaryHandler(), sessionId, suppressLogging, false);

    }

    /**
     * Parses the AccountSummary response and writes it to the database, using the clearBeforeSync
     * and suppressLogging fields of the outer instance.
     */
    private final class AccountSummaryHandler extends ResponseHandler {
        @Override
        public final void parseResponse(InputStream response) throws ServiceException {

            JSONObject object = readJson(response);

            try {
                // The whole response text is appended to the encrypted log only when logging is
                // not suppressed. The same check guards the append in the catch block.
                if(!suppressLogging)
                appendToExceptionLog(" AccountSummaryResponseDetails: ", object.toString());
                TestLog.debug("AccountSummaryServiceDBImpl", " Database delete flag : " + clearBeforeSync);
                // A response without the AccountSummary key raises ServiceException with its own
                // message. Any JSONException raised below is turned into a different
                // ServiceException.
                if (object.has("AccountSummary")) {
                    JSONObject root = object.getJSONObject("AccountSummary");
                    JSONArray accounts = root.getJSONArray("Accounts");
                    int accountLength = accounts.length();

                    // A refresh empties these tables once per response, so after a successful
                    // parse they hold only rows from this response. It also drops the stored
                    // service records for GetBillHistory and GetPrepayDetails.
                    if (clearBeforeSync) {
                        TableQueryHelper.delete(Cursors.ContactDetails.uri);
                        TableQueryHelper.delete(Cursors.BillDetails.uri);
                        TableQueryHelper.delete(Cursors.BillAdjustment.uri);
                        TableQueryHelper.delete(Cursors.BillDiscount.uri);
                        TableQueryHelper.delete(Cursors.BillMeterRead.uri);
                        TableQueryHelper.delete(Cursors.ContractAccount.uri);
                        TableQueryHelper.delete(Cursors.Proposition.uri);
                        TableQueryHelper.delete(Cursors.Product.uri);
                        TableQueryHelper.delete(Cursors.Appliance.uri);
                        TableQueryHelper.delete(Cursors.ApplianceFault.uri);
                        TableQueryHelper.delete(Cursors.OpenAppointment.uri);
                        TableQueryHelper.delete(Cursors.BookedFault.uri);
                        TableQueryHelper.delete(Cursors.PriorityQuestion.uri);
                        TableQueryHelper.delete(Cursors.SmartPrePayAccountDetails.uri);                     
                        
                        AccountHelper.deleteServiceRecords(getContext(), Service.Name.GetBillHistory);
                        AccountHelper.deleteServiceRecords(getContext(), Service.Name.GetPrepayDetails);

                    }

                    // Each element of Accounts is handled on its own. Rows written for earlier
                    // accounts stay if a later one throws, because this code opens no transaction.
                    for (int i = 0; i < accountLength; i++) {
                        JSONObject accountObject = accounts.getJSONObject(i);

                        String accountKey = getString(accountObject, "AccountNumber", "");
                        // Local row id of the account. The account row update and the landlord and
                        // contact saves run only when it is positive, but every section below
                        // still runs with whatever id came back.
                        int accountFK = AccountHelper.getAccountIdByKey(getContext(), accountKey);

                        // StatusCode is only read when it is present and not empty
                        int statusCode = (!getString(accountObject, "StatusCode", "").equals("")) ? accountObject.getInt("StatusCode") : 0;
                        // Columns for the existing account row. _id is set to the looked-up id,
                        // and the row is updated by that id further down.
                        ContentValues values = new ContentValues();
                        values.put("esmart_bill_msg", getString(accountObject, "EsmartBillMessage", ""));
                        values.put("energy_extra_in_dd", getJsonBoolean(accountObject, "EnergyExtraInDD"));
                        values.put("customer_account_message_text", getString(accountObject, "customerAccountMessageText", ""));
                        values.put("_id", accountFK);
                        values.put("status", getString(accountObject, "CustomerAccountStatus", ""));
                        values.put("account_code", getInt(accountObject, "CustomerAccountCode", 0));
                        values.put("cur_balance", getDouble(accountObject, "CurrentAccountBalance"));
                        values.put("recommended_payment_amount", getDouble(accountObject, "RecommendedPaymentAmount"));                        
                        values.put("payment_option", getString(accountObject, "PaymentOption", ""));
                        values.put("status_code", statusCode);
                        values.put("status_message", getString(accountObject, "Message", ""));

                        // Customer name and email columns are put only when CustomerDetails is
                        // present, so those keys are missing from the update otherwise.
                        if (accountObject.has("CustomerDetails")) {
                            JSONObject cusDet = accountObject.getJSONObject("CustomerDetails");
                            values.put("email", getString(cusDet, "Email", ""));
                            values.put("title", getString(cusDet, "Title", ""));
                            values.put("first_name", getString(cusDet, "FirstName", ""));
                            values.put("last_name", getString(cusDet, "LastName", ""));
                            values.put("ucrn", getString(cusDet, "Ucrn", ""));
                        }

                        // The two eligibility flags are put only when their keys exist, so an
                        // absent key leaves the column out of the update instead of writing a
                        // default.
                        if (accountObject.has("EligibleToBookAnnualServiceVisit")) {
                            values.put("eligible_to_book_annual_service_visit", getJsonBoolean(accountObject, "EligibleToBookAnnualServiceVisit"));
                        }
                        if (accountObject.has("EligibleToBookFirstServiceVisit")) {
                          values.put("eligible_to_book_first_service_visit", getJsonBoolean(accountObject, "EligibleToBookFirstServiceVisit"));
                        }                        
                        if (accountFK > 0) {

                            // Targets the single account row, for example the Account uri followed
                            // by /42 when accountFK is 42.
                            Uri accUri = ContentUris.withAppendedId(Cursors.Account.uri, accountFK);
                            TableQueryHelper.updateById(accUri, values, 0);

                            // save landlord and contact details
                            saveLandlordDetails(accountObject, accountFK);
                            saveContactDetails(accountObject, accountFK);
                        }
                        
                        // save smart card number
                        if(accountObject.has("SCN"))
                        {   
                            String smartCardNumber = getString(accountObject, "SCN", "");
                            saveSmartCardNumber(smartCardNumber , accountFK);
                        }
                        

                        // Each of these sections runs only when its key is present, so missing
                        // sections leave the existing rows as they were, unless the refresh wipe
                        // already removed them.
                        if (accountObject.has("ContractAccount")) {
                            JSONArray products = accountObject.getJSONArray("ContractAccount");
                            saveContractAccounts(products, accountFK);
                        }

                        if (accountObject.has("Proposition")) {
                            JSONArray propositions = accountObject.getJSONArray("Proposition");
                            savePropositions(propositions, accountFK);
                        }

                        // Old appointments of this account are deleted before the new list is
                        // saved, so appointments missing from the response disappear.
                        if (accountObject.has("OpenAppointment")) {
                            AccountHelper.deleteAppointmentsForAccount(getContext(), accountFK);
                            JSONArray appointments = accountObject.getJSONArray("OpenAppointment");
                            saveOpenAppointments(appointments, accountFK);
                        }

                        // Priority questions carry no account key. Every account's list is
                        // upserted into the same table.
                        if (accountObject.has("PriorityQuestions")) {
                            JSONArray priorityQuestions = accountObject.getJSONArray("PriorityQuestions");
                            savePriorityQuestions(priorityQuestions);
                        }

                        // The integers are joined into one property string, each followed by a
                        // semicolon: [1, 3] becomes "1;3;" and an empty array becomes "". The
                        // property is global, so the last account in the response that has this
                        // key wins.
                        if (accountObject.has("PriorityBookingControl")) {
                            JSONArray priorityBC = accountObject.getJSONArray("PriorityBookingControl");
                            StringBuilder pbcArray = new StringBuilder();
                            for (int index = 0; index < priorityBC.length(); index++) {
                                pbcArray.append(priorityBC.getInt(index)+";");
                            }
                            PropertiesHelper.setProperty(Cursors.Properties.Values.PRIORITY_BOOKING_CONTROL,
                                pbcArray.toString());
                        }
                        
                        // Question and ContactNumber are read with the strict getString of
                        // JSONObject, so if either is missing a JSONException goes to the catch
                        // below. Both properties are global, so the last account wins.
                        if (accountObject.has("UrgentSituationContent")) {

                            JSONObject urgentSituationContent = accountObject
                                    .getJSONObject("UrgentSituationContent");
                            String urgetSituationQuestion = urgentSituationContent
                                    .getString("Question");
                            PropertiesHelper.setProperty(Cursors.Properties.Values.URGENT_SITUATION_QUESTION, urgetSituationQuestion);

                            String urgetSituationNumber = urgentSituationContent
                                    .getString("ContactNumber");
                            PropertiesHelper.setProperty(Cursors.Properties.Values.URGENT_SITUATION_NUMBER, urgetSituationNumber);
                        } 
                        
                        // This global flag is overwritten by each account that carries the key, so
                        // the last one wins.
                        if(accountObject.has("BookingJourneyControl"))
                        {
                             boolean bookingjourneyControl =  getJsonBoolean(accountObject,"BookingJourneyControl");
                             PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL,bookingjourneyControl);
                        }                    


                    }
                } else {
                    TestLog.warning("AccountSummaryServiceDBImpl", "JSON: Missing Account Summary Tag");
                    throw new ServiceException("Unable to get Account Details");
                }

            } catch (JSONException e) {
                // On a parse failure the raw response is logged under an exception tag, unless
                // logging is suppressed.
                if(!suppressLogging)
                appendToExceptionLog(" AccountSummaryExceptionDetails: ", object.toString());
                throw new ServiceException("Unable to retrieve Account Summary. Please try later..");
            }

        }

        /**
         * Reads the decrypted log file, appends the tag and details, then encrypts and stores the
         * whole text again. When no previous content is returned, the text starts with a fixed
         * exception label and a trailing newline, and the passed tag is not used.
         */
        private void appendToExceptionLog(String tag, String details) {
            String previousContent = CommonUtils.decryptFromFile(context, "LoginExceptionFile","LoginExceptionPasskeyFile");
            if(previousContent != null)
            {
                previousContent = previousContent + tag  + details;
                TestLog.debug("AccountSummaryServiceDBImpl", "previousContent: " + previousContent);
            }
            else
            {
                previousContent = " AccountSummaryExceptionDetails: "+details+"\n";
                TestLog.debug("AccountSummaryServiceDBImpl", "previousContent: " + previousContent);
            }
            CommonUtils.encryptAndStore(context,"LoginExceptionFile",previousContent,"LoginExceptionPasskeyFile");
        }

    }

    /**
     * Sends one POST per account number, one after another. An exception from any request or parse
     * stops the remaining accounts, and those already done stay stored.
     */
    @Override
    public final void fetchOpenAppointments(String[] accountNumbers, String sessionId) throws InterruptedException, ServiceException {

        for (String accountNumber : accountNumbers) {

            HashMap<String, String> data = new HashMap<String, String>();

            data.put("clientVersion", getClientVersion());
            data.put("channel", getChannel());
            data.put("deviceVersion", getClientVersion());
            data.put("iOSVersion", Build.VERSION.RELEASE);
            data.put("responseType", "JSON");
            data.put("accountNumber", accountNumber);

            URL url = null;
            try {
                String endPoint = buildUrl("/mobile/iphone/secure/OpenAppointments");
                url = new URL(endPoint);
            } catch (Exception ex) {
                if (BritishGasApplication.isTesting()) {
                    ex.printStackTrace();
                }
            }
            // The logging argument is always true here, while the summary call passes
            // suppressLogging.
            sendRequest(url, data, "POST", new OpenAppointmentsHandler(), sessionId, true, false);

        }

    }

    /**
     * Rebuilds appointments and booked faults for the accounts in an OpenAppointments response. It
     * leaves all other tables alone.
     */
    private final class OpenAppointmentsHandler extends ResponseHandler {
        @Override
        public final void parseResponse(InputStream response) throws ServiceException {

            JSONObject object = readJson(response);
            JSONObject root;
            try {
                // The expected shape is OpenAppointments, then a ServiceAccount array, then
                // per-account OpenAppointment arrays.
                if (object.has("OpenAppointments")) {
                    root = object.getJSONObject("OpenAppointments");
                    JSONArray accounts = root.getJSONArray("ServiceAccount");
                    int accountLength = accounts.length();

                    for (int i = 0; i < accountLength; i++) {
                        JSONObject accountObject = accounts.getJSONObject(i);

                        String accountKey = getString(accountObject, "AccountNumber", "");

                        int accountFK = AccountHelper.getAccountIdByKey(getContext(), accountKey);

                        // the account must already be stored locally
                        if (accountFK < 0) {

                            // This ServiceException is not caught by the JSONException handler, so
                            // it reaches the caller directly. Accounts handled before it stay
                            // written.
                            throw new ServiceException("Can't find Account: " + accountKey);
                        }

                        // Each request asks for one account, so only the booked faults of the
                        // accounts in this response are cleared. They are rebuilt only from
                        // OpenAppointment entries that carry faults.
                        getContext().getContentResolver().delete(Cursors.BookedFault.uri,
                                "open_appt_fk IN (SELECT _id FROM open_appointment WHERE account_fk=?)",
                                new String[] {Integer.toString(accountFK)});

                        // Without an OpenAppointment key the old appointments remain, but their
                        // booked faults have already been removed above.
                        if (accountObject.has("OpenAppointment")) {

                            AccountHelper.deleteAppointmentsForAccount(getContext(), accountFK);
                            JSONArray appointments = accountObject.getJSONArray("OpenAppointment");
                            saveOpenAppointments(appointments, accountFK);
                        }
                        
                        if(accountObject.has("BookingJourneyControl"))
                        {
                             boolean bookingjourneyControl =  getJsonBoolean(accountObject,"BookingJourneyControl");
                             PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.BOOKING_JOURNEY_CONTROL,bookingjourneyControl);
                        }
                    }
                } else {
                    TestLog.warning("AccountSummaryServiceDBImpl", "JSON: Missing Account Summary Tag");
                    throw new ServiceException("Unable to get Account Details");
                }

            } catch (JSONException e) {
                // Unlike the summary handler, this path logs the exception through TestLog and
                // does not touch the encrypted log file.
                TestLog.error("AccountSummaryServiceDBImpl", "JSON Exception", e);
                throw new ServiceException("Unable to retrieve Account Summary. Please try later..");
            }

        }
    }

    /**
     * Stores each product of a proposition, keyed for upsert by the PropositionColumns set. The
     * returned product id links that product's appliances.
     */
    private static void saveProducts(JSONArray products, int propositionFK, int accountFK) throws JSONException {
        for (int i = 0, n = products.length(); i < n; i++) {
            JSONObject product = products.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put("proposition_fk", propositionFK);
            values.put("account_fk", accountFK);
            values.put("description", getString(product, "ProductDesc", ""));
            values.put("num_to_call", getString(product, "NotSupportedNumtoCall", ""));
            values.put("reason", getString(product, "NotSupportedReason", ""));
            values.put("superscript", getString(product, "SuperScript", ""));
            values.put("code", getString(product, "ProductServiceCode", ""));
            // Supported is true only when the reason is an empty string, and a missing
            // NotSupportedReason also gives "". So {"NotSupportedReason":"X"} stores false, while
            // no reason stores true.
            values.put("supported", values.get("reason").equals("")); // Supported is implied if there's no reason code.

            if(product.has("ProductBookable"))
            {
                TestLog.debug("AccountSummaryServiceDBImpl", " PRODUCT_BOOKABLE_TAG available ");
                
                JSONObject productBookable = product.getJSONObject("ProductBookable");
                // A missing Bookable value defaults to "No" before Formats.parseBoolean converts
                // it.
                values.put("product_breakdown_bookable", Formats.parseBoolean(getString(productBookable, "Bookable", "No")).booleanValue());
                values.put("product_breakdown_reason", getString(productBookable, "Reason", ""));
            }            

            TestLog.debug("AccountSummaryServiceDBImpl", values.toString());
            // The returned id is the product row's key and becomes product_fk for appliances and
            // faults.
            final int productFK = TableQueryHelper.upsert(Cursors.Product.uri, values, Cursors.Product.columns, ProviderColumns.PropositionColumns.columns);

            if (product.has("Appliance")) {
                JSONArray appliances = product.getJSONArray("Appliance");
                saveAppliances(appliances, productFK);
            }
        }
    }

    /**
     * Stores each appliance under its product. The returned id links that appliance's faults.
     */
    private static void saveAppliances(JSONArray appliances, int productFK) throws JSONException {
        for (int i = 0, n = appliances.length(); i < n; i++) {
            Thread.yield(); // Give other jobs on this thread a chance to run.
            JSONObject appliance = appliances.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put("product_fk", productFK);
            values.put("appliance_id", getString(appliance, "ApplianceID", ""));
            values.put("bus_sector", getInt(appliance, "BusinessSector", 0));
            values.put("description", getString(appliance, "ApplianceDesc", ""));
            values.put("is_inspectable", getJsonBoolean(appliance, "IsInspectable"));

            // The appliance row id is passed on together with productFK, so each fault row points
            // at both its appliance and its product.
            final int applianceFK = TableQueryHelper.upsert(Cursors.Appliance.uri, values, Cursors.Appliance.columns,
                ProviderColumns.ProductApplianceColumns.columns);

            if (appliance.has("Fault")) {
                JSONArray faults = appliance.getJSONArray("Fault");
                saveFaults(faults, applianceFK, productFK);
            }
        }
    }

    /**
     * Upserts fault rows keyed by the ApplianceFaultColumns set. Nothing below this level is
     * stored.
     */
    private static void saveFaults(JSONArray faults, int applianceFK, int productFK) throws JSONException {
        for (int i = 0, n = faults.length(); i < n; i++) {
            JSONObject fault = faults.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put("appliance_fk", applianceFK);
            values.put("product_fk", productFK);
            values.put("fault_code", getString(fault, "FaultCode", ""));
            values.put("short_desc", getString(fault, "ShortDesc", ""));
            values.put("long_desc", getString(fault, "LongDesc", ""));

            TableQueryHelper.upsert(Cursors.ApplianceFault.uri, values, Cursors.ApplianceFault.columns, ProviderColumns.ApplianceFaultColumns.columns);
        }
    }

    // stores landlord details
    private static final void saveLandlordDetails(JSONObject rootObject, int accountFK) {

        // Called only for accounts that have a positive local id, once per account per summary
        // response.
        TestLog.debug("AccountSummaryServiceDBImpl", "Handling Landlord Data");

        // notLandlord is true when the account is not a landlord account. The flag is negated, and
        // a missing IsLandlordAccount also gives true, so only an explicit true value goes on to
        // store landlord details.
        Boolean notLandlord = rootObject.has("IsLandlordAccount") ? !getJsonBoolean(rootObject,
            "IsLandlordAccount") : true;

        if (notLandlord)
        {
            TestLog.debug("AccountSummaryServiceDBImpl", "Not a Landlord");
            return;
        }

        // The row is added with insert, not upsert, so each call adds a new landlord row for the
        // account.
        ContentValues values = new ContentValues();
        values.put("account_fk", accountFK);

        if (rootObject.has("LandLordsCustServiceNumber")) {
            values.put("cust_svc_no",
                getString(rootObject, "LandLordsCustServiceNumber", ""));
        }
        if (rootObject.has("NextServiceVisitDate")) {
            String date = getString(rootObject, "NextServiceVisitDate", "");
            // getString already returns "" for a missing key; the length check skips empty dates.
            if (date != null && date.length() > 0) {
                TestLog.debug("AccountSummaryServiceDBImpl", "parsing date string " + date);
                // The parse gives the start of that day in the device's default time zone. The
                // stored cp12_exp value is the epoch millis of that moment.
                DateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
                try {
                    Date parsed = format.parse(date);
                    values.put("cp12_exp", parsed.getTime());
                } catch (ParseException e) {
                    TestLog.warning("AccountSummaryServiceDBImpl", "Parse Exception dd/MM/yyyy : " + date);
                }
            }
        }

        Uri uri = TableQueryHelper
            .insert(Cursors.LandlordDetails.uri, values);
        // The new row id is read from the returned uri only for the debug log.
        int id = TableQueryHelper.parseIdFromUri(uri);
        TestLog.debug("AccountSummaryServiceDBImpl", "Inserted Landlord Details id " + id);

    }

    /**
     * Save contact details for the given account
     */
    private static void saveContactDetails(JSONObject accountObject, int accountFK) throws JSONException {
        // Upserted by the AccountKeyColumns set. Home and mobile numbers are put only when
        // ContactNumbers exists.
        ContentValues values = new ContentValues();

        values.put("account_fk", accountFK);
        values.put("cust_care_num", getString(accountObject, "CustomerCareNumber", ""));
        if (accountObject.has("ContactNumbers")) {
            JSONObject contactNumbers = accountObject.getJSONObject("ContactNumbers");
            values.put("home_num", getString(contactNumbers, "HomeNumber", ""));
            values.put("mobile_num", getString(contactNumbers, "MobileNumber", ""));
        }
        values.put("timestamp", System.currentTimeMillis());

        final int contactFK = TableQueryHelper.upsert(Cursors.ContactDetails.uri, values, Cursors.ContactDetails.columns,
            ProviderColumns.AccountKeyColumns.columns);
    }

    // save smart card number
    private void saveSmartCardNumber(String smartCardNumber, int accountFK) {
        
        boolean isPrepayment = false;
        
        //find account type for prepayment
        // The account row's payment option is compared with "Prepayment" ignoring case. An account
        // that is not stored locally, or a null payment option, does not count as prepayment.
        if(AccountHelper.isPrepayPaymentMethod(this.context, accountFK))
        {
            isPrepayment = true;
        }
        
        
        // One smart card row per account, upserted by the SmartCardColumns set. Only the account
        // key and the card number are written.
        ContentValues values = new ContentValues();

        values.put("account_fk", accountFK);
        values.put("smart_card_number", smartCardNumber);
        TableQueryHelper.upsert(Cursors.SmartPrePayAccountDetails.uri, values, Cursors.SmartPrePayAccountDetails.columns, ProviderColumns.SmartCardColumns.columns);
        
    }
    
    /**
     * Stores each contract account (fuel supply) of an account. It also derives an
     * account_sub_type from three flags.
     */
    private void saveContractAccounts(JSONArray contractAccounts, int accountFK) throws JSONException {
        for (int i = 0, n = contractAccounts.length(); i < n; i++) {
            JSONObject contractAccount = contractAccounts.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put("account_fk", accountFK);
            // A missing AccountType falls back to the GAS name, and the label of the matched type
            // is what gets stored.
            values.put("type", Cursors.AccountType.fromName(getString(contractAccount, "AccountType", Cursors.AccountType.GAS.getName())).getLabel());
            values.put("tariff_name", getString(contractAccount, "TariffName", ""));
            values.put("mpanprn", getString(contractAccount, "MPANMPRNumber", ""));
            // meter equipment number
            values.put("meter_equipment_number",
                getString(contractAccount, "MeterEquipmentNumber", ""));

            // The meter kind comes from the read frequency text, not from the MeterType field. It
            // decides the smart flag below.
            MeterType meterType = MeterType.fromDisplayName(getString(contractAccount, "MeterReadFrequency", ""));
            values.put("mr_freq", getString(contractAccount, "MeterReadFrequency", ""));

            values.put("meter_serial_number", getString(contractAccount, "MeterSerialNumber", ""));
            values.put("meter_type", getString(contractAccount, "MeterType", ""));
            values.put("dials", getInt(contractAccount, "NumberOfDials", 0));
            values.put("num_of_registers", getInt(contractAccount, "NumberOfRegisters", 0));
            values.put("register_number", getString(contractAccount, "RegisterNumber", ""));
            values.put("mr_date", getString(contractAccount, "MeterReadDate", ""));
            values.put("last_reading", getString(contractAccount, "LastMeterRead", ""));
            values.put("last_day_reading", getString(contractAccount, "LastDayMeterRead", ""));
            values.put("last_night_reading", getString(contractAccount, "LastNightMeterRead", ""));
            
            // TouTariff is stored as text, and a missing key stores "false".
            if(contractAccount.has("TouTariff")){
            	values.put("is_tou_tariff", getString(contractAccount, "TouTariff", "false"));
            }else{
            	values.put("is_tou_tariff", "false");
            }

            values.put("timestamp", System.currentTimeMillis());

            
            // The account row is read once per contract account, and the payment option it gives is
            // the same on every pass. An account that is not stored locally, or a null payment
            // option, does not count as prepayment.
            boolean prePayment  = AccountHelper.isPrepayPaymentMethod(this.context, accountFK);
            
            // The result of isSmartAccount for the account. It is logged as isReportType and acts
            // as the service flag in the mapping below.
            boolean serviceAccount = AccountHelper.isSmartAccount(context, accountFK);
            boolean smartMeter = meterType == MeterType.SMART?true:false;
            
            TestLog.debug("Database", " isReportType : "+serviceAccount + " isSmart : "+smartMeter + " isPrepayment : "+prePayment + " accountFK : "+accountFK);
 
            // The three flags choose the sub type. For example, service with a smart meter and no
            // prepayment gives SER, and non-service with a smart meter and prepayment gives PP.
            // Both non-service, non-prepayment combinations fall through to OTHER.
            if(serviceAccount && !smartMeter && !prePayment)
            {    
                values.put("account_sub_type", "PSER");
            }
            else if(serviceAccount && smartMeter && !prePayment)
            {    
                values.put("account_sub_type", "SER");
            }
            else if(serviceAccount && !smartMeter && prePayment)
            {     
                values.put("account_sub_type", "PP_DUMB_PSER");
            }
            else if(serviceAccount && smartMeter && prePayment)
            {
                values.put("account_sub_type", "PP_PSER");
            }
            else if(!serviceAccount && !smartMeter && prePayment)
            {
                values.put("account_sub_type", "PP_DUMB");
            }
            else if(!serviceAccount && smartMeter && prePayment)
            {
                values.put("account_sub_type", "PP");
            }
            else
            {
                values.put("account_sub_type", "OTHER");
            } 
            
            // Upserted by the accountTypeColumns set of ProductTypeColumns.
            final int contractAccountFK = TableQueryHelper.upsert(Cursors.ContractAccount.uri, values, Cursors.ContractAccount.columns,
                ProviderColumns.ProductTypeColumns.accountTypeColumns);

        }
    }

    /**
     * Stores each proposition of an account, upserted by the AccountNameColumns set. The returned
     * id links the proposition's products.
     */
    private static void savePropositions(JSONArray propositions, int accountFK) throws JSONException {
        TestLog.debug("AccountSummaryServiceDBImpl", "prop length = " + propositions.length());
        for (int i = 0, n = propositions.length(); i < n; i++) {
            JSONObject proposition = propositions.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put("account_fk", Integer.toString(accountFK));
            values.put("timestamp", System.currentTimeMillis());

            values.put("name", getString(proposition, "Name", ""));
            values.put("superscript", getString(proposition, "SuperScript", ""));

            // The ASV and Breakdown bookability pairs are put only when their objects are present.
            if (proposition.has("ASV")) {
                JSONObject asv = proposition.getJSONObject("ASV");
                values.put("asv_bookable", getJsonBoolean(asv, "Bookable"));
                values.put("asv_reason", getString(asv, "Reason", ""));
            }
            if (proposition.has("Breakdown")) {
                JSONObject breakdown = proposition.getJSONObject("Breakdown");
                values.put("breakdown_bookable", getJsonBoolean(breakdown, "Bookable"));
                values.put("breakdown_reason", getString(breakdown, "Reason", ""));
            }

            final int propositionFK = TableQueryHelper.upsert(Cursors.Proposition.uri, values, Cursors.Proposition.columns,
                ProviderColumns.AccountNameColumns.columns);

            // Products are reached through ProductsCovered, then Products. Either level may be
            // absent, and then no product rows are written.
            if (proposition.has("ProductsCovered")) {
                JSONObject productsCovered = proposition.getJSONObject("ProductsCovered");
                if (productsCovered.has("Products")) {
                    JSONArray products = productsCovered.getJSONArray("Products");
                    saveProducts(products, propositionFK, accountFK);
                }
            }
        }
    }

    /**
     * An instance method because it uses the shared dateFormat field. It is called from both
     * handlers after their deletes.
     */
    private void saveOpenAppointments(JSONArray appointments, int accountFK) throws JSONException {
        for (int i = 0, n = appointments.length(); i < n; i++) {
            JSONObject appointment = appointments.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put("account_fk", accountFK);
            values.put("appt_title", getString(appointment, "AppointmentTitle", ""));
            values.put("contact_num", getString(appointment, "ContactNumber", ""));
            values.put("status_msg", getString(appointment, "StatusMessage", ""));
            values.put("status", getString(appointment, "Status", ""));
            values.put("priority", getJsonBoolean(appointment, "IsPriorityAppointment"));
            values.put("work_request", getString(appointment, "WorkRequestNumber", ""));
            values.put("cancellable", getJsonBoolean(appointment, "Cancellable"));
            values.put("rechedulable", getJsonBoolean(appointment, "ReSchedulable"));
            values.put("viewable", getJsonBoolean(appointment, "Viewable"));

            // slot_date keeps the raw text. slot_date_millis stays 0 when the date is empty or
            // DateUtils.parseDate returns null. The timestamp is set only inside this branch.
            if (appointment.has("Slot")) {
                JSONObject slot = appointment.getJSONObject("Slot");
                String slotDate = getString(slot, "AppointmentDate", "");
                long millis = 0;
                if (slotDate.length() > 0) {
                    Date date = DateUtils.parseDate(dateFormat, slotDate);
                    if (date != null) {
                        millis = date.getTime();
                    } else {
                        TestLog.warning("AccountSummaryServiceDBImpl", "Problem parsing slot date: " + slotDate);
                    }
                }
                values.put("slot_date", getString(slot, "AppointmentDate", ""));
                values.put("slot_date_millis", millis);
                values.put("slot_type", getString(slot, "SlotType", ""));
                values.put("start_time", getString(slot, "StartTime", ""));
                values.put("end_time", getString(slot, "EndTime", ""));
                values.put("timestamp", System.currentTimeMillis());
            }

            // Upserted by the WorkRequestRefColumns set. The returned id links this appointment's
            // booked faults.
            final int openAppointmentFK = TableQueryHelper.upsert(Cursors.OpenAppointment.uri, values, Cursors.OpenAppointment.columns,
                ProviderColumns.WorkRequestRefColumns.columns);

            if (appointment.has("Product")) {
                JSONArray products = appointment.getJSONArray("Product");
                for (int j = 0, m = products.length(); j < m; j++) {
                    JSONObject product = products.getJSONObject(j);
                    // Here Appliance is read as a single object per product, while saveProducts
                    // reads it as an array.
                    if (product.has("Appliance")) {
                        JSONObject appliance = product.getJSONObject("Appliance");
                        String applianceId = getString(appliance, "ApplianceID", "");
                        if (appliance.has("Fault")) {
                            JSONArray faults = appliance.getJSONArray("Fault");
                            for (int k = 0, s = faults.length(); k < s; k++) {
                                JSONObject fault = faults.getJSONObject(k);
                                ContentValues values2 = new ContentValues();

                                // A booked fault stores the appliance id text from the response,
                                // not an appliance row id.
                                values2.put("open_appt_fk", openAppointmentFK);
                                values2.put("appliance_id", applianceId);
                                values2.put("fault_code", getString(fault, "FaultCode", ""));
                                values2.put("long_desc", getString(fault, "LongDesc", ""));
                                values2.put("timestamp", System.currentTimeMillis());

                                TableQueryHelper.upsert(Cursors.BookedFault.uri, values2, Cursors.BookedFault.columns,
                                    ProviderColumns.AppointmentColumns.columns);
                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * Upserts each question, keyed by the PriorityQuestionColumns set. The sequence is stored as
     * text and no account key is written.
     */
    private static void savePriorityQuestions(JSONArray priorityQuestions) throws JSONException {
        for (int i = 0, n = priorityQuestions.length(); i < n; i++) {
            JSONObject priorityQuestion = priorityQuestions.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put("question", getString(priorityQuestion, "Question", ""));
            values.put("sequence", getString(priorityQuestion, "Sequence", ""));
            values.put("business_sector", getString(priorityQuestion, "BusinessSector", ""));

            final int priorityQuestionFK = TableQueryHelper.upsert(Cursors.PriorityQuestion.uri, values, Cursors.PriorityQuestion.columns,
                ProviderColumns.PriorityQuestionColumns.columns);
        }
    }
}
