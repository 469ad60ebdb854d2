/*
 * Fetches direct debit details, manage and save results, and per-account summaries from remote
 * endpoints, and parses each JSON response. Each public method builds a parameter map, resolves
 * the endpoint URL, passes a new parser to sendRequest, then reads the parsed object back from
 * that parser. The first three methods POST client, channel and device fields and ask for JSON.
 * The summaries call uses GET with only the account numbers plus an access token. Parsers create a
 * fresh result object before reading, copy fields only when their top-level key is present, and
 * turn JSONException into ServiceException; the summary parser also upserts one content-provider
 * row per array element.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.ContentValues;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.service.DirectDebitService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;
import com.lantenex.android.britishgas.svc.DirectDebitSvc.DDCPSSummary;
import com.lantenex.android.britishgas.svc.DirectDebitSvc.DirectDebitDetails;
import com.lantenex.android.britishgas.svc.DirectDebitSvc.DirectDebitPlanStatus;
import com.lantenex.android.britishgas.svc.DirectDebitSvc.DirectDebitSummary;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call builds its own parser instance, so parse results are never shared between concurrent
 * calls on the same service object.
 */
public class DirectDebitServiceImpl extends BaseServiceImpl implements DirectDebitService {

    /**
     * Constructor
     * 
     * @param application client application to use for access to services
     */
    public DirectDebitServiceImpl(final Application application) {
        super(application);
    }

    @Override
    public final DirectDebitDetails getDirectDebitDetails(final String accountNumber, final String ucrn,
            final String messageId) throws ServiceException {
        // URL http://<host>:port/mobile/iphone/secure/DirectDebit
        Map<String, String> parameters = new HashMap<String, String>();
        // Every POST in this class sends these client, channel and device fields; deviceName is a
        // fixed string and iOSVersion carries the Android release string.
        parameters.put("clientVersion", getClientVersion());
        parameters.put("channel", getChannel());
        parameters.put("ucrn", ucrn);
        parameters.put("accountNumber", accountNumber);

        parameters.put("deviceName", "TestDevice");
        parameters.put("iOSVersion", Build.VERSION.RELEASE);
        parameters.put("deviceVersion", getClientVersion());

        // Asks the server for a JSON body, which the parser reads through readJson.
        parameters.put("responseType", "JSON");

        URL url = null;

        String urlString;
        // Any failure while building or parsing the URL is only printed in testing mode, and url
        // stays null when sendRequest is called.
        try {
            urlString = buildUrl("/mobile/iphone/secure/DirectDebit");
            url = new URL(urlString);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        DirectDebitDetailsParser getParser = new DirectDebitDetailsParser();

        // The parser's fields are filled during sendRequest, so getDetails must be read only after
        // this call returns; it is null if parseResponse never ran.
        sendRequest(url, parameters, "POST", getParser, messageId, true, false);

        return getParser.getDetails();
    }

    @Override
    public final DirectDebitSummary getManageDirectDebit(final String accountNumber, final int modellingAmount,
            final String ucrn, final String messageId) throws ServiceException {

        // URL http://<host>:port/mobile/iphone/secure/ManageDirectDebit
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("clientVersion", getClientVersion());
        parameters.put("channel", getChannel());
        parameters.put("ucrn", ucrn);
        parameters.put("accountNumber", accountNumber);
        // journeyType 0 here and 1 in getManageDirectDebitWithAccountType separate the two calls
        // that share the ManageDirectDebit endpoint; modellingAmount goes as decimal text, so 85
        // is sent as "85".
        parameters.put("journeyType", Integer.toString(0));
        parameters.put("modellingAmount", Integer.toString(modellingAmount));

        parameters.put("deviceName", "TestDevice");
        parameters.put("iOSVersion", Build.VERSION.RELEASE);
        parameters.put("deviceVersion", getClientVersion());

        parameters.put("responseType", "JSON");

        URL url = null;
        String urlString;
        try {
            urlString = buildUrl("/mobile/iphone/secure/ManageDirectDebit");
            url = new URL(urlString);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        // This parser reads next instalment amount, plan status and balance as well as message and
        // status.
        ManageDirectDebitParser saveParser = new ManageDirectDebitParser();

        sendRequest(url, parameters, "POST", saveParser, messageId, true, false);

        return saveParser.getResult();
    }

    @Override
    public final DirectDebitSummary getManageDirectDebitWithAccountType(final String accountNumber,
            final int modellingAmount, final String ucrn, final String accountType, final String messageId)
            throws ServiceException {

        // URL http://<host>:port/mobile/iphone/secure/ManageDirectDebit
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("clientVersion", getClientVersion());
        parameters.put("channel", getChannel());
        parameters.put("ucrn", ucrn);
        // accountType is sent only by this variant.
        parameters.put("accountType", accountType);
        parameters.put("accountNumber", accountNumber);
        parameters.put("journeyType", Integer.toString(1));
        parameters.put("modellingAmount", Integer.toString(modellingAmount));

        parameters.put("deviceName", "TestDevice");
        parameters.put("iOSVersion", Build.VERSION.RELEASE);
        parameters.put("deviceVersion", getClientVersion());

        parameters.put("responseType", "JSON");

        URL url = null;
        String urlString;
        try {
            urlString = buildUrl("/mobile/iphone/secure/ManageDirectDebit");
            url = new URL(urlString);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        // SaveDirectDebitParser reads only Message and StatusCode, so the returned summary leaves
        // instalment amount, plan status and balance unset.
        SaveDirectDebitParser saveParser = new SaveDirectDebitParser();

        sendRequest(url, parameters, "POST", saveParser, messageId, true, false);

        return saveParser.getResult();
    }

    @Override
    public final DDCPSSummary getDirectDebitSummaries(final String accessToken, String accountNumbers,
            final String messageId) throws ServiceException {

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.clear();

        // The whole accountNumbers string goes under the singular accountNumber key; no client,
        // channel or device fields go with this request.
        parameters.put("accountNumber", accountNumbers);

        URL url = null;
        String urlString;
        try {
            urlString = buildUrl("/api/secure/direct-debit-summaries");
            url = new URL(urlString);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        DDCPSSummaryParser getParser = new DDCPSSummaryParser();

        // This sendRequest overload also takes the access token, and the request is a GET rather
        // than a POST.
        sendRequest(url, parameters, "GET", getParser, messageId, true, false, accessToken);

        // The returned summary carries only the status string; the per-account rows are written to
        // the content provider while parsing.
        return getParser.getSummary();

    }

    // Handler for DirectDebit JSON Response.
    private final class DirectDebitDetailsParser extends ResponseHandler {

        /**
         * Null until parseResponse runs, then a new object on every parse.
         */
        private DirectDebitDetails details;

        public final DirectDebitDetails getDetails() {
            return details;
        }

        @Override
        public final void parseResponse(final InputStream stream) throws ServiceException {
            TestLog.debug("DirectDebitServiceImpl.GetServiceParser", "Parsing DirectDebit Get Response");
            // Creating the object before reading means a body without a DirectDebit key still
            // yields an empty details object, not null.
            details = new DirectDebitDetails();
            JSONObject json = readJson(stream);

            try {
                if (json.has("DirectDebit")) {
                    JSONObject directDebitResponse = json.getJSONObject("DirectDebit");
                    // The Message field is what gets stored as the account holder name.
                    String accountHolderName = getString(directDebitResponse, "Message", "");
                    details.setAccountHolder(accountHolderName);

                    // A missing StatusCode falls back to the GENERAL_FAILURE code, while a missing
                    // OverallPlanStatus falls back to the ON_TARGET code.
                    int statusCode = getInt(directDebitResponse, "StatusCode",
                            DirectDebitSvc.DDServiceStatus.GENERAL_FAILURE.getCode());
                    DirectDebitSvc.DDServiceStatus status = DirectDebitSvc.DDServiceStatus.fromCode(statusCode);
                    details.setServiceStatus(status);

                    String statusPlan = getString(directDebitResponse, "OverallPlanStatus",
                            DirectDebitPlanStatus.ON_TARGET.getCode());
                    DirectDebitPlanStatus planStatus = DirectDebitPlanStatus.fromCode(statusPlan);
                    details.setPlanStatus(planStatus);

                    // The double is narrowed to float, so the balance keeps only float precision.
                    double balance = getDouble(directDebitResponse, "YearEndBalance");
                    details.setBalance((float)balance);

                    if (directDebitResponse.has("AdjustmentThreshold")) {
                        JSONObject jsonInstallmentCount = directDebitResponse
                                .getJSONObject("AdjustmentThreshold");

                        // RecommendedAmount, default 0, is stored as installmentsRemaining and is
                        // the value both tolerances are clamped against.
                        int installmentsRemaining = getInt(jsonInstallmentCount, "RecommendedAmount", 0);

                        // Clamp the tolerances so that min <= recommended <= max
                        details.setInstallmentsRemaining(installmentsRemaining);
                        // With RecommendedAmount 6 and MinimumTolerance 8, min is lowered to 6;
                        // with MinimumTolerance 3 it is kept. A missing minimum defaults to 0,
                        // which is kept unless recommended is negative.
                        int minCommitment = getInt(jsonInstallmentCount, "MinimumTolerance", 0);
                        if (minCommitment > installmentsRemaining) {
                            TestLog.warning("DirectDebitServiceImpl.GetServiceParser", String.format("Min Tolerance %d > recommended %d using recommended as Min",
                                    minCommitment, installmentsRemaining));
                            minCommitment = installmentsRemaining;
                        }
                        // The clamped minimum is stored through setPaymentsMade and the clamped
                        // maximum through setInstallmentCount.
                        details.setPaymentsMade(minCommitment);
                        // With RecommendedAmount 6 and MaximumTolerance 4, max is raised to 6; a
                        // missing maximum defaults to 0 and is raised to the recommended value
                        // whenever that is above 0.
                        int maxCommitment = getInt(jsonInstallmentCount, "MaximumTolerance", 0);
                        if (maxCommitment < installmentsRemaining) {
                            TestLog.warning("DirectDebitServiceImpl.GetServiceParser", 
                            String.format("Max Tolerance %d < recommended %d using recommended as Max", maxCommitment, installmentsRemaining));
                            maxCommitment = installmentsRemaining;
                        }
                        details.setInstallmentCount(maxCommitment); 

                        // IsOnFlexPlan is stored as the autoPay flag.
                        boolean autoPay = getJsonBoolean(jsonInstallmentCount, "IsOnFlexPlan");
                        details.setAutoPay(autoPay);
                        // PlanEndDate is parsed day first with the dd/MM/yyyy pattern and stored
                        // as the start date.
                        java.util.Date startDate = getDate(jsonInstallmentCount, "PlanEndDate", "dd/MM/yyyy");
                        details.setStartDate(startDate);
                        // Stepper defaults to 1 and is stored as the day of month.
                        int dayOfMonth = getInt(jsonInstallmentCount, "Stepper", 1);
                        details.setDayOfMonth(dayOfMonth);

                    }
                    // The NextInstalment block is optional: its date becomes the end date and its
                    // amount becomes the amount due; if it is absent, both stay unset.
                    if (directDebitResponse.has("NextInstalment")) {
                        JSONObject jsonNextInstalment = directDebitResponse.getJSONObject("NextInstalment");

                        java.util.Date nextInstalmentDate = getDate(jsonNextInstalment,
                                                                    "NextInstalmentDate", "dd/MM/yyyy");
                        details.setEndDate(nextInstalmentDate);
                        double nextInstalmentAmount = getDouble(jsonNextInstalment,
                                                                "NextInstalmentAmount");
                        details.setAmountDue((float)nextInstalmentAmount);
                    }
                }
            } catch (JSONException e) {
                // Only the log keeps the original exception; callers get a generic message.
                TestLog.error("DirectDebitServiceImpl.GetServiceParser", "JSON Exception", e);
                throw new ServiceException("Please try later");
            }
        }

    }

    /**
     * Parses the ManageDirectDebit response for journeyType 0, filling a new summary with message,
     * status, next instalment amount, plan status and balance.
     */
    private final class ManageDirectDebitParser extends ResponseHandler {

        private DirectDebitSummary manageResult;

        public final DirectDebitSummary getResult() {
            return manageResult;
        }

        @Override
        public final void parseResponse(final InputStream stream) throws ServiceException {
            TestLog.debug("DirectDebitServiceImpl", "Parsing DirectDebit Manage Response");

            manageResult = new DirectDebitSummary();

            JSONObject json = readJson(stream);

            try {
                if (json.has("ManageDirectDebit")) {
                    JSONObject directDebitManageResponse = json.getJSONObject("ManageDirectDebit");
                    String message = getString(directDebitManageResponse, "Message", "");
                    manageResult.setMessage(message);

                    int statusCode = getInt(directDebitManageResponse, "StatusCode",
                            DirectDebitSvc.DDServiceStatus.GENERAL_FAILURE.getCode());
                    DirectDebitSvc.DDServiceStatus status = DirectDebitSvc.DDServiceStatus.fromCode(statusCode);
                    manageResult.setServiceStatus(status);

                    // NextInstalmentAmount is read as an int with default 0.
                    int nextInstAmt = getInt(directDebitManageResponse, "NextInstalmentAmount", 0);
                    manageResult.setNextInstalmentAmount(nextInstAmt);

                    String overallStatus = getString(directDebitManageResponse, "OverallPlanStatus",
                            DirectDebitPlanStatus.ON_TARGET.getCode());
                    DirectDebitPlanStatus planStatus = DirectDebitPlanStatus.fromCode(overallStatus);
                    manageResult.setPlanStatus(planStatus);

                    double yearEndBalance = getDouble(directDebitManageResponse, "YearEndBalance");
                    // The cast through int truncates toward zero before widening to float, so
                    // 123.75 becomes 123.0 and -12.6 becomes -12.0.
                    manageResult.setBalance((float) (int) yearEndBalance);
                }
            } catch (JSONException e) {
                TestLog.error("DirectDebitServiceImpl", "JSON Exception", e);
                throw new ServiceException("Please try later");
            }
        }

    }

    /**
     * Reads the same ManageDirectDebit root key as ManageDirectDebitParser but keeps only the
     * message and status code.
     */
    private final class SaveDirectDebitParser extends ResponseHandler {

        private DirectDebitSummary saveResult;

        public final DirectDebitSummary getResult() {
            return saveResult;
        }

        @Override
        public final void parseResponse(final InputStream stream) throws ServiceException {
            TestLog.debug("DirectDebitServiceImpl", "Parsing DirectDebit Save Response");

            saveResult = new DirectDebitSummary();

            JSONObject json = readJson(stream);

            try {
                // With no ManageDirectDebit key, the result is an empty summary rather than null.
                if (json.has("ManageDirectDebit")) {
                    JSONObject directDebitManageResponse = json.getJSONObject("ManageDirectDebit");
                    String message = getString(directDebitManageResponse, "Message", "");
                    saveResult.setMessage(message);

                    int statusCode = getInt(directDebitManageResponse, "StatusCode",
                            DirectDebitSvc.DDServiceStatus.GENERAL_FAILURE.getCode());
                    DirectDebitSvc.DDServiceStatus status = DirectDebitSvc.DDServiceStatus.fromCode(statusCode);
                    saveResult.setServiceStatus(status);

                }
            } catch (JSONException e) {
                TestLog.error("DirectDebitServiceImpl", "JSON Exception", e);
                throw new ServiceException("Please try later");
            }
        }

    }

    /**
     * Delegates to the static parseDirectDebitSummaries and maps a JSONException from it to a
     * ServiceException with an empty message.
     */
    private final class DDCPSSummaryParser extends ResponseHandler {

        private DDCPSSummary summary;

        public final DDCPSSummary getSummary() {
            return summary;
        }

        @Override
        public final void parseResponse(final InputStream stream) throws ServiceException {
            TestLog.debug("DirectDebitServiceImpl.GetServiceParser", "Parsing DirectDebit Get Response");
            try {
                summary = parseDirectDebitSummaries(stream);
            } catch (JSONException e) {
                TestLog.error("DirectDebitServiceImpl.GetServiceParser", "JSON Exception", e);
                throw new ServiceException("");
            }
        }
    }

    /**
     * Reads the summaries body, copies the top-level status into the returned object, and upserts
     * each element of data.directDebitSummaries into the DDCPSSummary provider table. Missing keys
     * at either level are simply skipped.
     */
    private static DDCPSSummary parseDirectDebitSummaries(final InputStream stream)
            throws ServiceException, JSONException {

        TestLog.debug("DirectDebitServiceImpl", "Parsing DirectDebit Manage Response");

        DDCPSSummary ddcpsSummary = new DDCPSSummary();

        JSONObject json = readJson(stream);

        try {

            if (json.has("status")) {
                TestLog.debug("DirectDebitServiceImpl", " Status : " + json.getString("status"));
                ddcpsSummary.setStatus(json.getString("status"));
            }
            if (json.has("data")) {
                // The data object is logged through getString before it is read as a JSONObject.
                TestLog.debug("DirectDebitServiceImpl", " Data : " + json.getString("data"));
                JSONObject directDebitResponse = json.getJSONObject("data");

                if (directDebitResponse.has("directDebitSummaries")) {

                    TestLog.debug("DirectDebitServiceImpl", " CPS summary ");

                    JSONArray ddcpsSummaryArray = directDebitResponse
                            .getJSONArray("directDebitSummaries");

                    TestLog.debug("DirectDebitServiceImpl", " CPS summary : " + ddcpsSummaryArray.toString());

                    int length = ddcpsSummaryArray.length();
                    // One ContentValues row is built and upserted per array element; an empty
                    // array writes nothing and still returns the status.
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonInstalment = ddcpsSummaryArray.getJSONObject(i);

                        ContentValues cv = new ContentValues();

                        // String fields use an empty-string default and the amounts go through
                        // getDouble; instalmentChangeHonoured is stored under the key
                        // isInstalmentChangeHonoured, and recommendedInstalmentAmount is kept as a
                        // string.
                        cv.put("account", getString(jsonInstalment, "account", ""));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 1 ");
                        cv.put("nextPaymentAmount", getDouble(jsonInstalment, "nextPaymentAmount"));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 11 ");
                        cv.put("nextPaymentDate", getString(jsonInstalment, "nextPaymentDate", ""));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 12 ");
                        cv.put("previousReassessmentDate", getString(jsonInstalment,
                                                                    "previousReassessmentDate", ""));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 13 ");
                        cv.put("eventType", getString(jsonInstalment, "eventType", ""));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 14 ");
                        cv.put("oldInstalmentAmount", getDouble(jsonInstalment,
                                                                "oldInstalmentAmount"));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 15 ");
                        cv.put("newInstalmentAmount", getDouble(jsonInstalment,
                                                                "newInstalmentAmount"));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 16 ");
                        cv.put("newInstalmentEffectiveDate", getString(jsonInstalment,
                                                                       "newInstalmentEffectiveDate",
                                                                       ""));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 17 ");
                        cv.put("isInstalmentChangeHonoured", getJsonBoolean(jsonInstalment,
                                                                        "instalmentChangeHonoured"));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 18 ");
                        cv.put("reassessmentType", getString(jsonInstalment, "reassessmentType", ""));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 19 ");
                        cv.put("recommendedInstalmentAmount", getString(jsonInstalment,
                                                                        "recommendedInstalmentAmount",
                                                                        ""));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 20 ");
                        cv.put("contracts", getString(jsonInstalment, "contracts", ""));
                        TestLog.debug("DirectDebitServiceImpl", " CPS summary 21 ");
                        // Each row is written as soon as it is built, so a JSONException on a
                        // later element leaves earlier rows already stored before the
                        // ServiceException is thrown.
                        TableQueryHelper.upsert(Cursors.DDCPSSummary.uri, cv,
                                                Cursors.DDCPSSummary.columns,
                                                ProviderColumns.AccountColumns.columns);
                    }
                }
            }

        } catch (JSONException e) {
            TestLog.error("DirectDebitServiceImpl", "JSON Exception", e);
            throw new ServiceException("Please try later");
        }

        // Only the status field is set on this object; callers read the per-account rows from the
        // provider.
        return ddcpsSummary;
    }

}
