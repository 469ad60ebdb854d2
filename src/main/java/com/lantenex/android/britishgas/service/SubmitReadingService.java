/*
 * Builds a meter reading submission from the selected account's stored data and the completed
 * journey steps, posts it to the residential or business submit endpoint, and turns the JSON reply
 * into a WebserviceCallStatus. The first step decides the branch for the whole call. Residential
 * accounts add contract account meter fields per step version, while business accounts add site
 * and meter fields from the linked account row. The endpoint URL and branch flag are kept in
 * instance fields, so each call overwrites the values left by the previous one.
 */
package com.lantenex.android.britishgas.service;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.meterread.MeterReadJourneyStep;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.impl.BaseServiceImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.ResponseFileCache;
import com.lantenex.android.britishgas.view.cells.DateFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits meter readings.
 */
@Deprecated
public class SubmitReadingService extends BaseServiceImpl
{
    private String endpointUrl = null;
    private URL serviceUrl = null;

    private boolean mpanAccount;
    /**
     * @param app context
     */
    public SubmitReadingService(final Application app)
    {
        super(app);
    }

    /**
     * Submit Meter Reading
     *
     * @param context - the context used to read the account data
     * @param steps - the journey steps that have been completed
     * @return the status of the web service call
     */
    public final WebserviceCallStatus submitReading(final Context context, final List<MeterReadJourneyStep> steps) throws ServiceException, InterruptedException
    {
        TestLog.debug("SubmitReadingService", "Submit meter reading");

        // Never null here, so outOfToleranceOverride is always sent as "true".
        Boolean override = true;

        // Only the first step's account type picks the branch; an empty list fails here with
        // IndexOutOfBoundsException before any request is made.
        mpanAccount = steps.get(0).accountType.isResidential();

        {
            // Prepare input parameters
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("clientVersion", getClientVersion());
            parameters.put("channel", getChannel());
            parameters.put("hardwareID", "abc123");
            parameters.put("deviceName", "abc123");
            parameters.put("responseType", "JSON");
            if (override != null)
            {
                parameters.put("outOfToleranceOverride", override.toString());
            }
            // Columns 1, 3, 4 and 5 of this row fill email, title, first name and last name for
            // both branches; the cursor stays open until both branches have finished.
            Cursor cursor = AccountHelper.getAccountCursorById(context, AccountHelper.getSelectedAccountId());
            parameters.put("title", cursor.getString(3));
            parameters.put("firstName", cursor.getString(4));
            parameters.put("lastName", cursor.getString(5));
            parameters.put("email", cursor.getString(1));

            if (mpanAccount)
            {
                parameters.put("UCRN", cursor.getString(2));

                parameters.put("contractAccountNumber", cursor.getString(6));

                // version starts at 0, so the first step always loads its contract account fields.
                int version = 0;
                String sfx = "";

                for(MeterReadJourneyStep step : steps)
                {
                    // Contract account fields are reloaded only when the step version differs from
                    // the previous step's. For steps with versions 1, 1, 2, the first step writes
                    // unsuffixed keys such as MPANMPRNumber and the third writes MPANMPRNumber2;
                    // the second reuses the first step's fields.
                    if (version == 0 || version != step.version)
                    {
                        // First step or version changed
                        version = step.version;

                        Cursor contractAccountCursor =
                                AccountHelper.getContractAccountCursorByType(context, AccountHelper.getSelectedAccountId(), step.accountType);

                        // A version of 1 or less leaves the suffix as it was, which is empty until
                        // a higher version is seen.
                        if (step.version > 1)
                        {
                            sfx = "" + step.version;
                        }
                        parameters.put("MPANMPRNumber" + sfx, contractAccountCursor.getString(6)); // MPRN / MPAN
                        parameters.put("meterSerialNumber" + sfx, contractAccountCursor.getString(7)); // Serial number
                        parameters.put("equipmentNumber" + sfx, contractAccountCursor.getString(8)); // Equipment number
                        parameters.put("registerNumber" + sfx, contractAccountCursor.getString(12)); // Register number
                        parameters.put("numberOfRegisters" + sfx, contractAccountCursor.getString(11)); // No of registers
                        parameters.put("accountType" + sfx, step.accountType.getLabel());
                        contractAccountCursor.close();
                    }

                    // NONE and DAY share the plain reading key; a later step with the same key and
                    // suffix overwrites an earlier one in the map.
                    if (step.meterType == MeterReadJourneyStep.MeterType.NONE || step.meterType == MeterReadJourneyStep.MeterType.DAY)
                    {
                        parameters.put("meterReading" + sfx, step.enteredReading);    // Reading value
                    }
                    else if (step.meterType == MeterReadJourneyStep.MeterType.EVENING)
                    {
                        parameters.put("meterReadingEvening" + sfx, step.enteredReading);    // Reading value
                    }
                    else
                    {
                        parameters.put("meterReadingNight" + sfx, step.enteredReading);    // Reading value
                    }
                }
            }
            else // Business
            {
                // Without a linked row, no site or reading fields are added, but the request is
                // still sent.
                Cursor siteCursor = AccountHelper.getAccountLinkedCursor(context, AccountHelper.getSelectedAccountId());

                if (siteCursor.moveToFirst())
                {
                    parameters.put("businessName", siteCursor.getString(8));
                    parameters.put("siteNumber", siteCursor.getString(9));
                    parameters.put("accountNumber", siteCursor.getString(1));
                    parameters.put("meterID", siteCursor.getString(10)); // Meter ID

                    parameters.put("meterPointReference", siteCursor.getString(11));
                    parameters.put("supplyNumber", siteCursor.getString(12));

                    // The read date is the time of submission, formatted by DateFormatter.
                    parameters.put("meterReadDate", DateFormatter.format(new Date()));


                    for(MeterReadJourneyStep step : steps)
                    {
                        // These keys carry no suffix, so the last step's account type and the last
                        // reading of each meter type are the values sent.
                        parameters.put("accountType", step.accountType.getLabel());

                        if (step.meterType == MeterReadJourneyStep.MeterType.NONE || step.meterType == MeterReadJourneyStep.MeterType.DAY)
                        {
                            parameters.put("meterReading", step.enteredReading);    // Reading value
                        }
                        else if (step.meterType == MeterReadJourneyStep.MeterType.EVENING)
                        {
                            parameters.put("meterReadingEvening", step.enteredReading);    // Reading value
                        }
                        else
                        {
                            parameters.put("meterReadingNight", step.enteredReading);    // Reading value
                        }
                    }
                }
                siteCursor.close();
            }
            cursor.close();

            try
            {
                // If building the URL fails, the exception is only printed when testing.
                // serviceUrl then keeps the value from the previous call, null on the first, and
                // that value is passed to sendRequest.
                this.endpointUrl = mpanAccount ? buildUrl("/mobile/iphone/SubmitReading") : buildUrl("/mobile/iphone/BusinessSubmitReading");
                this.serviceUrl = new URL(this.endpointUrl);
            }
            catch (Exception ex)
            {
                if (BritishGasApplication.isTesting())
                {
                    ex.printStackTrace();
                }
            }

            // Call web service
            InputStream responseStream =
                    sendRequest(this.serviceUrl, parameters, "POST", null, null, false, false);

            // Cache the response when testing
            if (BritishGasApplication.isTesting())
            {
                // When testing, the stream returned by ResponseFileCache replaces the original and
                // is the one parsed and closed below.
                responseStream = ResponseFileCache.cacheResponse(responseStream, "BusinessAccountRegisterService.xml");
            }

            // If the reply has neither wrapper object, the status keeps its defaults: code 0,
            // which isSuccessful treats as success.
            WebserviceCallStatus webserviceCallStatus = new WebserviceCallStatus();

            try
            {
                JSONObject root = readJson(responseStream);
                JSONObject statusReply;
                // StandardReply wins when both keys are present.
                if (root.has("StandardReply"))
                {
                    statusReply = root.getJSONObject("StandardReply");
                }
                else if (root.has("SubmitReading"))
                {
                    statusReply = root.getJSONObject("SubmitReading");
                }
                else
                {
                    statusReply = null;
                }

                if (statusReply != null)
                {
                    // A missing StatusCode reads as -1, which isSuccessful also counts as success.
                    final int errorCode = getInt(statusReply, "StatusCode", -1);
                    final String message = getString(statusReply, "Message", "");

                    webserviceCallStatus.setStatusCode(errorCode);
                    webserviceCallStatus.setErrorText(message);

                    // Positive codes drop the message, so for codes above 1 isError is true rather
                    // than hasWarning. For example, StatusCode 3 with Message "x" ends as code 3
                    // with null text. Code 1 counts as neither success, warning nor error.
                    if (errorCode > 0)
                    {
                        webserviceCallStatus.setErrorText(null);
                    }

                }
            }
            catch (JSONException ex)
            {
                if (BritishGasApplication.isTesting())
                {
                    TestLog.error("SubmitReadingService", "Problem Parsing JSON: " + ex.getMessage(), ex);
                }
                // Parse failures become a ServiceException carrying a fixed user message and the
                // JSONException as cause; the byte argument is ignored.
                throw new ServiceException("Sorry couldn't submit your reading at the moment. Please try again later.", ex, (byte) 0);
            }
            finally
            {
                // The stream is closed on every path after the request, and close failures are
                // swallowed.
                try
                {
                    if (responseStream != null)
                    {
                        responseStream.close();
                    }
                }
                catch (IOException ex)
                {
                    if (BritishGasApplication.isTesting())
                    {
                        ex.printStackTrace();
                    }
                }
            }

            return webserviceCallStatus;
        }
    }
}
