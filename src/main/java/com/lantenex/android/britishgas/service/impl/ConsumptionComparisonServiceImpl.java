package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentValues;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.comparison.ConsumptionLevel;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.ProvisioningService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.TariffQuoteSvc;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service implementation that grabs the consumption comparison data and
 * stores it within the application's database.
 * 
 */
public class ConsumptionComparisonServiceImpl extends BaseServiceImpl implements ProvisioningService {

    // parameters for the service
    private URL        endpointUrl;
    private String     endpointPath;

    /**
     * Reused by every call on this instance. Both public entry points clear it first, and
     * fetchComparison adds the common fields last.
     */
    HashMap<String, String> requestParams = new HashMap<String, String>();

    /**
     * Constructor for the {@code ConsumptionComparisonServiceImpl} class.
     * 
     * @param application
     *            Global object
     */
    public ConsumptionComparisonServiceImpl(Application application) {
        super(application);
    }

    /**
     * Sends the comparison request and parses the response.
     * 
     * @return the result of the operation.
     * @throws ServiceException
     *             if something goes wrong when contacting the server
     */
    private TariffQuoteSvc.QuoteResult fetchComparison(int accountFk, int contractAccFk, boolean save, String refid)
            throws ServiceException {

        // These common fields are added on top of what the caller already put in requestParams, so
        // the account fields must be filled in before this method runs.
        requestParams.put("clientVersion", getClientVersion());
        requestParams.put("channel", getChannel());
        requestParams.put("deviceVersion", Build.DEVICE);
        requestParams.put("iOSVersion", Build.VERSION.RELEASE);
        requestParams.put("responseType", "JSON");

        // The handler carries the account and contract keys so that parsing can store rows against
        // them.
        ComparisonResponseHandler responseHandler = new ComparisonResponseHandler(accountFk, contractAccFk, save);

        // The handler sets its result only when handleStream completes, so getResult returns null
        // if handleStream never ran.
        sendRequest(this.endpointUrl, requestParams, "POST", responseHandler, refid, true, false);

        return responseHandler.getResult();
    }

    /**
     * Try to parse the consumption comparison data the client, this will store
     * the data if everything is as expected.
     * 
     * @param jsonResult
     *            which contains the comparison data.
     * @return result which holds the code & message from the comparison data.
     * @throws ServiceException
     *             if anything goes wrong during parsing etc.
     */
    private static TariffQuoteSvc.QuoteResult parseComparison(JSONObject jsonResult, int accountFk, int contractAccFk,
            boolean saveProperty) throws ServiceException, JSONException {

        TariffQuoteSvc.QuoteResult result = new TariffQuoteSvc.QuoteResult();

        // confirm the "ConsumptionComparison" node exists, if not throw a
        // service exception
        if (!jsonResult.has("ConsumptionComparison")) {
            TestLog.warning("ConsumptionComparisonServiceImpl", "Problem saving information");
            throw new ServiceException("Sorry couldn't retrieve data at the moment. Please try again later.");
        }
        // get the "ConsumptionComparison" node
        JSONObject jsonTypes = jsonResult.getJSONObject("ConsumptionComparison");

        // retrieve the status code assoc. to the response and set it into the
        // result object
        int code = getInt(jsonTypes, "StatusCode", 0);
        // A missing StatusCode becomes 0. Zero is not positive, so nothing is stored below, but
        // the code and message are still returned.
        result.setCode(code);
        // retrieve the message assoc. to the response and set it into the result
        // object
        String message = getString(jsonTypes, "Message", "");
        result.setMessage(message);

        // if this node isn't available throw a service exception
        if (!jsonTypes.has("consumptioncomparisonresponse")) {
            TestLog.warning("ConsumptionComparisonServiceImpl", "Problem saving information");
            // The server's message becomes the exception text, and it is empty when Message was
            // absent.
            throw new ServiceException(message);
        }
        // try to insert the new comparison data into the provider database
        try {

            // build the content values object
            ContentValues data = new ContentValues();
            // The row is keyed by contract account, and timestamp is the local save time in
            // milliseconds.
            data.put("contract_acc_fk", contractAccFk);
            data.put("timestamp", System.currentTimeMillis());

            // get comparison data from the JSON object passed in
            JSONObject jsonComparison = jsonTypes.getJSONObject("consumptioncomparisonresponse");

            // extract the data for the comparison data
            String kwh = getString(jsonComparison, "yourconsumptionkwh", "");
            // Values are kept as the strings received. A missing field is stored as an empty
            // string.
            data.put("your_kwh", kwh);
            String cost = getString(jsonComparison, "yourconsumptionmonetary", "");
            data.put("your_cost", cost);
            String co2 = getString(jsonComparison, "yourconsumptionco2", "");
            data.put("your_co2", co2);
            String minKwh = getString(jsonComparison, "minimumgroupconsumption", "");
            data.put("min_kwh", minKwh);
            String maxKwh = getString(jsonComparison, "maximumgroupconsumption", "");
            data.put("max_kwh", maxKwh);
            String avKwh = getString(jsonComparison, "averagegroupconsumption", "");
            data.put("av_kwh", avKwh);
            String minCo2 = getString(jsonComparison, "minimumgroupconsumptionco2", "");
            data.put("min_co2", minCo2);
            String maxCo2 = getString(jsonComparison, "maximumgroupconsumptionco2", "");
            data.put("max_co2", maxCo2);
            String avCo2 = getString(jsonComparison, "averagegroupconsumptionco2", "");
            data.put("av_co2", avCo2);
            String minCost = getString(jsonComparison, "minimumgroupconsumptionmonetary", "");
            data.put("min_cost", minCost);
            String maxCost = getString(jsonComparison, "maximumgroupconsumptionmonetary", "");
            data.put("max_cost", maxCost);
            String avCost = getString(jsonComparison, "averagegroupconsumptionmonetary", "");
            data.put("av_cost", avCost);
            String yourLevel = getString(jsonComparison, "yourconsumptionlevel", "");
            // The level is matched case-insensitively against each label and stored by enum name.
            // If no label matches, your_level is left out of the row.
            for (ConsumptionLevel cl : ConsumptionLevel.values()) {
                if (cl.getLabel().equalsIgnoreCase(yourLevel)) {
                    data.put("your_level", cl.name());
                    break;
                }
            }
            // Only a positive code writes anything. The whole comparison table is cleared first,
            // not just this contract's rows, so rows for any earlier contract are removed.
            if (code > 0) {
                // just in cases there are previous results, lets delete them
                TableQueryHelper.delete(Cursors.ComparisonData.uri);

                // set the comparison data values in the provider
                TableQueryHelper.upsert(Cursors.ComparisonData.uri, data,
                        Cursors.ComparisonData.columns,
                        ProviderColumns.ContractAccountKeyColumns.columns);

                // Server-sent property details are saved only on request. getComparisonForProperty
                // passes false because it has already saved the values the user entered. Missing
                // fields are saved as 0.
                if (saveProperty) {

                    int pType = getInt(jsonComparison, "propertytype", 0);
                    int beds = getInt(jsonComparison, "noofrooms", 0);
                    int age = getInt(jsonComparison, "ageofproperty", 0);
                    int occupants = getInt(jsonComparison, "noofoccupants", 0);
                    saveComparisonRecord(pType, beds, occupants, age, accountFk, contractAccFk);
                }
            }
        } catch (NumberFormatException e) {
            // A number format failure while reading the fields gets the same generic message as a
            // missing node.
            TestLog.error("ConsumptionComparisonServiceImpl", "Number format exception after recieving information back",
                    e);
            throw new ServiceException("Sorry couldn't retrieve data at the moment. Please try again later.");
        }

        // return the result to notify the caller of the status code & message
        return result;
    }

    @Override
    public final TariffQuoteSvc.QuoteResult getComparisonForProperty(String serial, String type, int pType, int beds,
            int occupants, int age, String authToken) throws ServiceException {

        // Clears the previous call's parameters, including the four property fields that
        // getComparison never sends.
        requestParams.clear();
        // grab the account object for the currently selected account
        Cursors.AccountType aType = Cursors.AccountType.fromLabel(type);
        int contractAccFk = AccountHelper.getContractIdForSerialAndType(getContext(), serial, aType);
        int accountFk = AccountHelper.getAccountIdByKey(getContext(), serial);
        AddressHelper.Address address = AddressHelper.getAddressByAccount(accountFk);

        // Reset so that a failed build below leaves endpointUrl null rather than holding the
        // previous call's URL.
        this.endpointUrl = null;
        this.endpointPath = null;

        try {
            this.endpointPath = this.buildUrl("/mobile/iphone/secure/ConsumptionComparison");
            this.endpointUrl = new URL(this.endpointPath);
        } catch (Exception e) {
            // A failure is printed only when testing. The request is still sent with endpointUrl
            // null.
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        requestParams.put("accountno", serial);
        requestParams.put("accounttype", aType.getName());
        requestParams.put("postcode", address.getNotes());
        requestParams.put("mapclicked", "FALSE");

        requestParams.put("updatepremiseflag", "true");

        requestParams.put("propertytypechecked", "true");
        requestParams.put("noofoccupantschecked", "true");
        requestParams.put("noofroomschecked", "true");
        requestParams.put("ageofpropertychecked", "true");

        // beds is sent as noofrooms and saved as num_of_beds.
        requestParams.put("propertytype", String.valueOf(pType));
        requestParams.put("noofoccupants", String.valueOf(occupants));
        requestParams.put("noofrooms", String.valueOf(beds));
        requestParams.put("ageofproperty", String.valueOf(age));

        // Saved before the request, so the entered details remain stored even if the request or
        // parsing fails.
        saveComparisonRecord(pType, beds, occupants, age, accountFk, contractAccFk);

        // save is false because the record was written just above.
        return this.fetchComparison(accountFk, contractAccFk, false, authToken);
    }

    @Override
    public final TariffQuoteSvc.QuoteResult getComparison(String serial, String type, boolean save, String refid)
            throws ServiceException {

        requestParams.clear();
        // grab the account object for the currently selected account
        int accountFk = AccountHelper.getAccountIdByKey(getContext(), serial);
        Cursors.AccountType aType = Cursors.AccountType.fromLabel(type);
        int contractAccFk = AccountHelper.getContractIdForSerialAndType(getContext(), serial, aType);
        AddressHelper.Address address = AddressHelper.getAddressByAccount(accountFk);

        this.endpointUrl = null;
        this.endpointPath = null;

        try {
            this.endpointPath = this.buildUrl("/mobile/iphone/secure/ConsumptionComparison");
            this.endpointUrl = new URL(this.endpointPath);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        requestParams.put("accountno", serial);
        requestParams.put("accounttype", aType.getName());
        requestParams.put("postcode", address.getNotes());
        requestParams.put("mapclicked", "FALSE");

        // No property values are sent here, only FALSE for each of the checked flags.
        requestParams.put("updatepremiseflag", "FALSE");

        requestParams.put("propertytypechecked", "FALSE");
        requestParams.put("noofoccupantschecked", "FALSE");
        requestParams.put("noofroomschecked", "FALSE");
        requestParams.put("ageofpropertychecked", "FALSE");

        // save decides whether the property details returned by the server overwrite the stored
        // record.
        return this.fetchComparison(accountFk, contractAccFk, save, refid);

    }

    /**
     * Clears the entire property details table before the upsert, so after this call it holds only
     * this record.
     */
    private static void saveComparisonRecord(int pType, int beds, int occupants, int age, int accountFk, int contractAccFk) {

        ContentValues values = new ContentValues();
        values.put("account_fk", accountFk);
        values.put("contract_acc_fk", contractAccFk);
        values.put("property_type", pType);
        values.put("num_of_beds", beds);
        values.put("num_of_occupants", occupants);
        values.put("age_of_property", age);
        values.put("timestamp", System.currentTimeMillis());
        TableQueryHelper.delete(Cursors.PropertyDetails.uri);
        TableQueryHelper.upsert(Cursors.PropertyDetails.uri, values,
                Cursors.PropertyDetails.columns, ProviderColumns.ContractAccountColumns.columns);
    }

    /**
     * Inner class specialisation of the base service's ResponseHandler class.
     * Parses the JSON object from the stream and calls
     * parseComparison(JSONObject, int, int, boolean) to grab the result.
     */
    private final class ComparisonResponseHandler extends BaseServiceImpl.ResponseHandler {

        // the quote result!
        private TariffQuoteSvc.QuoteResult result;

        private int accountFk;
        private int contractAccFk;
        private boolean savePropertyDetails;

        public ComparisonResponseHandler(int accountFk, int contractAccFk, boolean save) {
            this.accountFk = accountFk;
            this.contractAccFk = contractAccFk;
            this.savePropertyDetails = save;
        }

        @Override
        public final void parseResponse(InputStream stream) throws ServiceException {
            // A JSONException from parsing is turned into the generic ServiceException message.
            JSONObject result = readJson(stream);

            try {
                this.result = ConsumptionComparisonServiceImpl.parseComparison(result, accountFk, contractAccFk,
                        savePropertyDetails);
            } catch (JSONException e) {
                throw new ServiceException("Sorry couldn't retrieve data at the moment. Please try again later.");
            }
        }

        public final TariffQuoteSvc.QuoteResult getResult() {
            return this.result;
        }

    } /* end ComparisonResponseHandler inner class definition */

}
