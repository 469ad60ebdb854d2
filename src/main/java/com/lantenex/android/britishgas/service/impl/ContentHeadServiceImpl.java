/*
 * Decides whether the app must fetch fresh static content by sending a version check request to
 * the static content endpoint and comparing the ContentVersionNumber response header with the
 * version bundled in the app resources. needsContentUpdate returns true when the server is ahead.
 * Otherwise it calls loadLocalContent, which copies the bundled JSON asset into a private file,
 * takes the content string from JsonContentHelper and hands the parsed object to
 * processContentJson. That method sends each optional top-level section to a save method, and each
 * save method writes through ContentHelper, mostly by deleting a key and then putting the new
 * value.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.model.FlaggedValue;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.ContentHelper.Key;
import com.lantenex.android.britishgas.service.ConnectionCheck;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the request state reused across calls; needsContentUpdate overwrites contentPath,
 * contentUrl and requestParams each time it runs, and the save methods all write through the
 * context field.
 */
public class ContentHeadServiceImpl extends BaseServiceImpl implements
        ConnectionCheck {

    /**
     * URL string of the service
     */
    private String contentPath = null;

    /**
     * URL of the service
     */
    private URL contentUrl = null;

    /**
     * Request Params
     */
    private HashMap<String, String> requestParams = new HashMap<String, String>();

    /**
     * Application context
     */
    private Context context;

    /**
     * A simple constructor requiring the Application
     * 
     * @param application
     *            Application
     */
    public ContentHeadServiceImpl(Application application) {
        super(application);
        // Kept as a Context so resource lookups, the private file write and every ContentHelper
        // call in this class go through the application.
        context = application;
    }

    /**
     * 
     * Method to send the 'isHeadRequest=true' request and check whether the
     * static content needs to be requested
     * 
     * @return true if the server static content version is greater than the local one
     * @throws InterruptedException
     *             Exception
     * @throws ServiceException
     *             Exception
     */
    @Override
    public final boolean needsContentUpdate() throws InterruptedException,
            ServiceException {
        // Returns true only when the parsed server version is strictly greater than the bundled
        // one; the false result at the end of the method follows a call to loadLocalContent. Both
        // version strings go through Double.parseDouble, so a non-numeric resource or header value
        // raises NumberFormatException out of this method; in the header case this happens after
        // the finally block disconnects.
        TestLog.debug("ContentHeadServiceImpl", " getHeadContent Called ");

        double currentLocalStaticVersionValue = 0;
        double currentServerVersionValue = 0;

        String currentLocalVersionNumberStr = context.getResources().getString(
                R.string.localStaticContentVersion);
        // Versions compare as doubles, so "1.10" parses to 1.1 and ranks below "1.9"; version
        // strings must be written with that in mind.
        currentLocalStaticVersionValue = Double
                .parseDouble(currentLocalVersionNumberStr);
        // Defaults to the local version when no server version is read
        currentServerVersionValue = currentLocalStaticVersionValue;

        // requestParams is a field shared across calls, so it is emptied before this request's
        // parameters are added.
        requestParams.clear();
        // Set the url
        try {
            // A failure building the URL is only printed in testing, not thrown; contentUrl then
            // keeps its value from an earlier call, or null on the first call, and is still passed
            // to openConnection.
            contentPath = buildUrl("/mobile/iphone/secure/staticContent");
            contentUrl = new URL(contentPath);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        // The iOSVersion parameter is filled with the Android release string, and deviceVersion
        // repeats the client version.
        requestParams.put("channel", getChannel());
        requestParams.put("clientVersion", getClientVersion());
        requestParams.put("iOSVersion", Build.VERSION.RELEASE);
        // Marks this as the version check; the log messages below describe the full content
        // request as the one sent without this flag.
        requestParams.put("isHeadRequest", "true");
        requestParams.put("deviceVersion", getClientVersion());
        requestParams.put("responseType", "JSON");

        // A null connection skips the header block entirely, so the server version stays equal to
        // the local one and the method ends on the false path.
        HttpsURLConnection conn = openConnection(contentUrl, requestParams);

        // Read string from the connection
        if (conn != null) {
            try {
            c.a((URLConnection) conn);
            // When the ContentVersionNumber header is absent this is null, and the server version
            // keeps its local default, which leads to a false result.
            String headVersionNumberStr = conn.getHeaderField("ContentVersionNumber");
            c.b(conn);
            c.c(conn);
            if (null != headVersionNumberStr) {
                Double currentStoredVersionValue = 0.0;
                c.a((URLConnection) conn);
                String versionNumberServer = conn.getHeaderField("ContentVersionNumber");
                c.b(conn);
                c.c(conn);

                currentServerVersionValue = Double.parseDouble(versionNumberServer);
                // The server version is stored under StaticContentVersionNumber as soon as it is
                // parsed and before any comparison, so it is recorded whether or not an update
                // follows.
                ContentHelper.putValue(context,
                        Key.StaticContentVersionNumber, Double.toString(currentServerVersionValue));

                if (currentStoredVersionValue.doubleValue() == 0.0
                        || !(currentStoredVersionValue.doubleValue() < currentLocalStaticVersionValue)) {
                    if (currentStoredVersionValue.doubleValue() == currentServerVersionValue) {
                        if (BritishGasApplication.isTesting()) {
                            TestLog.debug("ContentHeadServiceImpl", "***********************************************************************************************************");
                            TestLog.debug("ContentHeadServiceImpl", "****Server Static Content Version is Lesser/Equal than Mobile Client Local Static Content Version.****");
                            TestLog.debug("ContentHeadServiceImpl", "****Current Server Static Version : " + currentServerVersionValue);
                            TestLog.debug("ContentHeadServiceImpl", "****Current Local Database Static Version : " + currentStoredVersionValue);
                            TestLog.debug("ContentHeadServiceImpl", "*****Skiping the Static Content Request Without 'isHeadRequest=true' Parameter****");
                            TestLog.debug("ContentHeadServiceImpl", "************************************************************************************************************");
                        }
                        loadLocalContent();
                        return false;
                    }
                } else {
                    currentServerVersionValue = currentLocalStaticVersionValue;
                }
            }
            } finally {
                // Runs on every exit from the header block, including a NumberFormatException from
                // parseDouble, so the connection is released in each case.
                conn.disconnect();
            }
        }

        // Worked example: bundled 1.5 with header 2.0 gives true; header 1.5, header 1.0 or no
        // header gives false after the bundled JSON is reloaded.
        if (currentServerVersionValue > currentLocalStaticVersionValue) {
            if (BritishGasApplication.isTesting()) {
                TestLog.debug("ContentHeadServiceImpl", "***********************************************************************************************************");
                TestLog.debug("ContentHeadServiceImpl", "****Currrent Server Static Content Version is Greater than Mobile Client Local Static Content Version.****");
                TestLog.debug("ContentHeadServiceImpl", "****Current Server Static Version : " + currentServerVersionValue);
                TestLog.debug("ContentHeadServiceImpl", "****Current Local Static Version : " + currentLocalStaticVersionValue);
                TestLog.debug("ContentHeadServiceImpl", "****Calling the Static Content Request Without 'isHeadRequest=true' Parameter****");
                TestLog.debug("ContentHeadServiceImpl", "***********************************************************************************************************");
            }
            // A true result leaves stored content untouched apart from the version number saved
            // above.
            return true;
        } else {
            if (BritishGasApplication.isTesting()) {
                TestLog.debug("ContentHeadServiceImpl", "***********************************************************************************************************");
                TestLog.debug("ContentHeadServiceImpl", "****Server Static Content Version is Lesser/Equal than Mobile Client Local Static Content Version.****");
                TestLog.debug("ContentHeadServiceImpl", "****Current Server Static Version : " + currentServerVersionValue);
                TestLog.debug("ContentHeadServiceImpl", "****Current Local Static Version : " + currentLocalStaticVersionValue);
                TestLog.debug("ContentHeadServiceImpl", "*****Skiping the Static Content Request Without 'isHeadRequest=true' Parameter****");
                TestLog.debug("ContentHeadServiceImpl", "************************************************************************************************************");
            }
            // Before returning false the bundled content is written back into storage through
            // loadLocalContent.
            loadLocalContent();
            return false;
        }
    }

    /**
     * Method to retrive the local json content and store it in the DB
     */
    private void loadLocalContent() {
        // Errors here are logged or printed, never thrown: an IOException opening the asset ends
        // the load and a JSONException from parsing is logged, so storage keeps its earlier values
        // and the caller gets no signal either way.
        TestLog.debug("ContentHeadServiceImpl", " Retrieve Local json called ");

        InputStream inStream = null;
        try {
            // The bundled JSON is read from the app assets under static_content_json.
            inStream = getContext().getAssets().open("static_content_json/StaticContentLocal.json");
            // writeContentToFile closes inStream itself; the finally block below closes it again.
            writeContentToFile(inStream);
            // The string to parse is taken from JsonContentHelper, not read from inStream, which
            // is already closed at this point.
            String data = JsonContentHelper.readStaticContent(context);

            JSONObject jObject = null;
            try {
                // read the byte array and convert it to string
                byte[] bArray = data.getBytes("UTF-8");
                // Encodes to UTF-8 bytes and decodes with the platform default charset, which is
                // UTF-8 on Android, so the string reaching JSONObject matches data.
                String jsonDataStr = new String(bArray);
                jObject = new JSONObject(jsonDataStr);
                // A parse failure stops before any section is saved; failures inside a single
                // section are handled in processContentJson.
                this.processContentJson(jObject);
            } catch (JSONException e) {
                TestLog.error("ContentHeadServiceImpl", e.getMessage(), e.getCause());
            }
        } catch (IOException exp) {
            if (BritishGasApplication.isTesting()) {
                exp.printStackTrace();
            }
        } finally {
            /**
             * Close the input stream
             * */
            try {
                // inStream is still null when the asset failed to open.
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException ioException) {
                TestLog.error("ContentHeadServiceImpl",
                        "Exception closing inStream", ioException);
            }
        }
    }

    /**
     * Copies the given stream into the private file StaticContent.txt and
     * closes the stream
     * 
     * @param inputStream
     *            Stream to copy
     */
    private void writeContentToFile(InputStream inputStream) {
        // Copies in 1024-byte chunks until read returns -1; MODE_PRIVATE replaces any existing
        // StaticContent.txt. Errors are only logged, so a failed copy can leave an empty or
        // partial file while the caller carries on.
        FileOutputStream fos = null;
        try {

            fos = context.openFileOutput("StaticContent.txt", Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                // Only the len bytes filled by this read are written, so a short final chunk adds
                // no stale bytes left from earlier reads.
                fos.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            TestLog.error("ContentHeadServiceImpl", "File not found exception");
        } catch (IOException e) {
            TestLog.error("ContentHeadServiceImpl", "IO Exception");
        } finally {
            // The input stream is closed here even though the caller opened it, so callers cannot
            // read from it after this returns.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    TestLog.error("ContentHeadServiceImpl", "Exception closing input stream");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    TestLog.error("ContentHeadServiceImpl", "Exception closing output stream");
                }
            }
        }
    }

    /**
     * Process the json data and store in the DB
     * 
     * @param jObject
     *            Json data
     */
    private void processContentJson(JSONObject jObject) {
        // Each section is optional and parsed in its own try block, so a malformed section is
        // logged and the remaining sections are still saved; a section that throws part way may
        // already have replaced some of its keys.
        TestLog.debug("ContentHeadServiceImpl", "Downloaded local static content...");
        if (jObject.has("EnergyPayment")) {
            try {
                saveEnergyPayment(jObject.getJSONObject("EnergyPayment"));
            } catch (JSONException e) {
                TestLog.error("ContentHeadServiceImpl", e.getMessage());
            }
        }

        if (jObject.has("Registration")) {
            try {
                saveRegistration(jObject.getJSONObject("Registration"));
            } catch (JSONException e) {
                TestLog.error("ContentHeadServiceImpl", e.getMessage());
            }
        }

        if (jObject.has("Nectar")) {
            try {
                saveNectar(jObject.getJSONObject("Nectar"));
            } catch (JSONException e) {
                TestLog.error("ContentHeadServiceImpl", e.getMessage());
            }
        }

        if (jObject.has("ModelSalesDiscount")) {
            try {
                saveModelSalesDiscount(jObject
                        .getJSONObject("ModelSalesDiscount"));
            } catch (JSONException e) {
                TestLog.error("ContentHeadServiceImpl", e.getMessage());
            }
        }

        if (jObject.has("HomeMove")) {
            try {
                saveHomeMove(jObject.getJSONObject("HomeMove"));
            } catch (JSONException e) {
                TestLog.error("ContentHeadServiceImpl", e.getMessage());
            }
        }

        if (jObject.has("PrepaySmart")) {
            try {
                savePrepaySmart(jObject.getJSONObject("PrepaySmart"));
            } catch (JSONException e) {
                TestLog.error("ContentHeadServiceImpl", e.getMessage());
            }
        }

        if (jObject.has("QuickTip")) {
            try {
                saveQuickTip(jObject.getJSONObject("QuickTip"));
            } catch (JSONException e) {
                TestLog.error("ContentHeadServiceImpl", e.getMessage());
            }
        }

        if (jObject.has("AppRating")) {
            try {
                saveAppRating(jObject.getJSONObject("AppRating"));
            } catch (JSONException e) {
                TestLog.error("ContentHeadServiceImpl", e.getMessage());
            }
        }

        // WhatsNew_Android and CustomerTypes are read as arrays; getJSONArray throws when the
        // value is not an array, and only that section is skipped.
        if (jObject.has("WhatsNew_Android")) {
            try
            {
            	saveWhatsNewPoints(jObject.getJSONArray("WhatsNew_Android"));
            }catch(JSONException e)
            {
            	TestLog.error("ContentHeadServiceImpl", e.getMessage());
            }
        }
		
		if(jObject.has("CustomerTypes"))
        {
        	try
        	{
            	saveCustomerTypes(jObject.getJSONArray("CustomerTypes"));
        	}catch(JSONException e)
        	{
        		TestLog.error("ContentHeadServiceImpl", e.getMessage());
        	}
        }
		
		// The button type is read as an object and stored whole as a JSON string.
		if(jObject.has("AppstoreButtonType_Android"))
        {
        	try
        	{
                saveAppstoreButtonType(jObject.getJSONObject("AppstoreButtonType_Android"));
        	}catch(JSONException e)
        	{
        		TestLog.error("ContentHeadServiceImpl", e.getMessage());
        	}
        }
    }

    /**
     * Persist What's New popup points to DB
     * 
     * @param jArray
     *            Json Array
     * @throws JSONException
     */
    private void saveWhatsNewPoints(JSONArray jArray)
            throws JSONException {
        // The key is deleted first, so an empty array clears earlier points instead of keeping
        // them; getJSONArray throws rather than returning null, so jArray is not null when called
        // from processContentJson.
        ContentHelper.deleteValue(context, Key.WhatsNewPopupPoints);

        if (jArray != null && jArray.length() > 0) {
            ContentHelper.putValue(context, Key.WhatsNewPopupPoints,
                    jArray.toString());
        }
    }
	
	/**
     * Import the customer types
     *
     * @throws JSONException
     */
    private void saveCustomerTypes(JSONArray jArray)
    		throws JSONException {
    	// Same pattern: delete first and store only a non-empty array, so an empty array leaves no
    	// CustomerTypes value.
    	ContentHelper.deleteValue(context, Key.CustomerTypes);

    	if(jArray != null && jArray.length() > 0)
    	{
    		ContentHelper.putValue(context, Key.CustomerTypes, jArray.toString());
    	}
    }

    /**
     * Import the app store button type
     *
     * @throws JSONException
     */
    private void saveAppstoreButtonType(JSONObject jObject)
            throws JSONException {
        // An empty object clears the stored button type, because the delete runs before the length
        // check.
        ContentHelper.deleteValue(context, Key.AppstoreButtonType_Android);

        if(jObject != null && jObject.length() > 0)
        {
            ContentHelper.putValue(context, Key.AppstoreButtonType_Android, jObject.toString());
        }
    }
	
	    /**
     * Persist AppRating messages to DB
     * 
     * @param appRating
     *            Json Object
     * @throws JSONException
     */
    private void saveAppRating(JSONObject appRating) throws JSONException {
        // Each message is replaced only when its key is present; a missing key keeps the earlier
        // stored value. The Key constant is spelled BookAnEnginner while the JSON key is
        // BookAnEngineer.
        if (appRating.has("BookAnEngineer")) {
            ContentHelper.deleteValue(context, Key.BookAnEnginner);
            ContentHelper.putValue(context, Key.BookAnEnginner,
                    appRating.getString("BookAnEngineer"));
        }

        if (appRating.has("SMR")) {
            ContentHelper.deleteValue(context, Key.Smr);
            ContentHelper.putValue(context, Key.Smr, appRating.getString("SMR"));
        }

        if (appRating.has("ViewStatement")) {
            ContentHelper.deleteValue(context, Key.ViewStatement);
            ContentHelper.putValue(context, Key.ViewStatement,
                    appRating.getString("ViewStatement"));
        }
    }

    /**
     * Persist Energy Payments Json Object
     * 
     * @param energyPayment
     *            Json Object
     * @throws JSONException
     */
    private void saveEnergyPayment(JSONObject energyPayment) throws JSONException {
        // CardTypes is required: if it is missing, or any entry lacks Name or Supported, the
        // exception is thrown before any delete, so all energy payment values stay unchanged.
        JSONArray cardTypes = energyPayment.getJSONArray("CardTypes");

        JSONObject jObj;
        List<FlaggedValue> cardTypeList = new Vector<FlaggedValue>();
        for (int i = 0; i < cardTypes.length(); i++) {
            jObj = cardTypes.getJSONObject(i);
            // Each entry becomes a FlaggedValue pairing the card name with its Supported flag, in
            // the array's order.
            cardTypeList.add(new FlaggedValue(jObj.getString("Name"), jObj
                    .getBoolean("Supported")));
        }
        // Delete then put replaces the whole list, so card types dropped from the JSON are removed
        // from storage.
        ContentHelper.deleteValue(context, Key.CardTypes);
        ContentHelper.putEntryList(context, cardTypeList, Key.CardTypes);

        // The amount, threshold and control fields are required too but are handled in turn: if
        // one is missing, its old value is already deleted when getString throws and the fields
        // after it keep their old values. For example, without MaximumPaymentAmount the card list
        // and minimum are new, the maximum is gone, and both thresholds and PaymentControl are
        // unchanged.
        ContentHelper.deleteValue(context, Key.MinimumPaymentAmount);
        ContentHelper.putValue(context, Key.MinimumPaymentAmount,
                energyPayment.getString("MinimumPaymentAmount"));

        ContentHelper.deleteValue(context, Key.MaximumPaymentAmount);
        ContentHelper.putValue(context, Key.MaximumPaymentAmount,
                energyPayment.getString("MaximumPaymentAmount"));

        ContentHelper.deleteValue(context, Key.StartYearThreshold);
        ContentHelper.putValue(context, Key.StartYearThreshold, 
                energyPayment.getString("StartYearThreshold"));

        ContentHelper.deleteValue(context, Key.ExpiryYearThreshold);
        ContentHelper.putValue(context, Key.ExpiryYearThreshold,
                energyPayment.getString("ExpiryYearThreshold"));

        ContentHelper.deleteValue(context, Key.PaymentControl);
        ContentHelper.putValue(context, Key.PaymentControl,
                energyPayment.getString("PaymentControl"));
    }

    /**
     * Persist Registration Json Object
     * 
     * @param registration
     *            Json Object
     * @throws JSONException Exception.
     */
    private void saveRegistration(JSONObject registration) throws JSONException {
        // Only RegistrationControl is read, and it is stored under the SimpleRegistrationControl
        // key.
        if (registration.has("RegistrationControl")) {
            ContentHelper.deleteValue(context, Key.SimpleRegistrationControl);
            ContentHelper.putValue(context,
                    Key.SimpleRegistrationControl,
                    registration.getString("RegistrationControl"));
        }
    }

    /**
     * Persist Nectar Json Object
     * 
     * @param nectar
     *            Json Object
     * @throws JSONException
     *             Exception.
     */
    private void saveNectar(JSONObject nectar) throws JSONException {
        // Once NectarPopupMessages is present all eight messages are required; a missing one
        // throws after its own delete, leaving earlier messages replaced, that key empty and later
        // ones unchanged.
        if (nectar.has("NectarPopupMessages")) {
            JSONObject popMessages = nectar
                    .getJSONObject("NectarPopupMessages");

            ContentHelper.deleteValue(context, Key.NectarBreakdownLoyalMessage);
            ContentHelper.putValue(context,
                    Key.NectarBreakdownLoyalMessage, 
                    popMessages.getString("BoilerBreakdownLoyaltyMessage"));

            ContentHelper.deleteValue(context, Key.NectarBreakdownNotLoyalMessage);
            ContentHelper.putValue(
                    context,
                    Key.NectarBreakdownNotLoyalMessage,
                    popMessages.getString("BoilerBreakdownNonLoyaltyMessage"));

            ContentHelper.deleteValue(context, Key.NectarAsvLoyalMessage);
            ContentHelper.putValue(context, Key.NectarAsvLoyalMessage,
                    popMessages.getString("ASVLoyaltyMessage"));

            ContentHelper.deleteValue(context, Key.NectarAsvNotLoyalMessage);
            ContentHelper.putValue(context,
                    Key.NectarAsvNotLoyalMessage,
                    popMessages.getString("ASVNonLoyaltyMessage"));

            ContentHelper.deleteValue(context, Key.NectarSmrLoyalMessage);
            ContentHelper.putValue(context, Key.NectarSmrLoyalMessage,
                    popMessages.getString("SMRLoyaltyMessage"));

            ContentHelper.deleteValue(context, Key.NectarSmrNotLoyalMessage);
            ContentHelper.putValue(context,
                    Key.NectarSmrNotLoyalMessage,
                    popMessages.getString("SMRNonLoyaltyMessage"));

            ContentHelper.deleteValue(context, Key.NectarAsvBoilerLoyalMessage);
            ContentHelper.putValue(context,
                    Key.NectarAsvBoilerLoyalMessage,
                    popMessages.getString("ASVBoilerLoyaltyMessage"));

            ContentHelper.deleteValue(context, Key.NectarAsvBoilerNotLoyalMessage);
            ContentHelper.putValue(
                    context,
                    Key.NectarAsvBoilerNotLoyalMessage,
                    popMessages.getString("ASVBoilerNonLoyaltyMessage"));
        }
    }

    /**
     * Persist Model Sales Discount Json Object
     * 
     * @param modelSalesDiscount
     *            Json Object
     * @throws JSONException
     *             Exception
     */
    private void saveModelSalesDiscount(JSONObject modelSalesDiscount) throws JSONException {
        // Title and message are each optional and replaced independently of each other.
        if (modelSalesDiscount.has("DiscountTitle")) {
            ContentHelper.deleteValue(context, Key.ModelSalesDiscountTitle);
            ContentHelper.putValue(context,
                    Key.ModelSalesDiscountTitle,
                    modelSalesDiscount.getString("DiscountTitle"));
        }

        if (modelSalesDiscount.has("DiscountMessage")) {
            ContentHelper.deleteValue(context, Key.ModelSalesDiscountMessage);
            ContentHelper.putValue(context,
                    Key.ModelSalesDiscountMessage,
                    modelSalesDiscount.getString("DiscountMessage"));
        }
    }

    /**
     * Persist Home Move Json Object
     * 
     * @param homeMove
     *            Json Object
     * @throws JSONException
     */
    private void saveHomeMove(JSONObject homeMove) throws JSONException {
        // Without HomeMoveControl the section changes nothing in storage.
        if (homeMove.has("HomeMoveControl")) {
            ContentHelper.deleteValue(context, Key.HomeMoveControl);
            ContentHelper.putValue(context,
                    Key.HomeMoveControl,
                    homeMove.getString("HomeMoveControl"));
        }
    }

    /**
     * Persist PrepaySmart Json Object
     * 
     * @param prepaySmart
     *            Json Object
     * @throws JSONException
     *             Exception
     */
    private void savePrepaySmart(JSONObject prepaySmart) throws JSONException {
        // Each of the four parts is optional and replaced independently; the info, alert and
        // top-up messages are stored as whole JSON strings rather than split into separate keys.
        if (prepaySmart.has("PrepayInfoMessages")) {
            JSONObject prepayInfo = prepaySmart
                    .getJSONObject("PrepayInfoMessages");
            ContentHelper.deleteValue(context, Key.PrepayInfoMessages);

            ContentHelper.putValue(context,
                    Key.PrepayInfoMessages, prepayInfo.toString());
        }

        if (prepaySmart.has("AlertMessage")) {
            JSONObject prepayAlertMsgs = prepaySmart
                    .getJSONObject("AlertMessage");
            ContentHelper.deleteValue(context, Key.PrepayAlertMessages);
            ContentHelper.putValue(context,
                    Key.PrepayAlertMessages, prepayAlertMsgs.toString());
        }

        // Converted into FlaggedValue entries like the energy payment card types but stored under
        // PrepayCardTypes; a malformed entry throws before the delete, so the earlier list
        // survives while the parts saved above stay saved.
        if (prepaySmart.has("CardTypes")) {
            JSONArray cardTypesJSON = prepaySmart
                    .getJSONArray("CardTypes");

            JSONObject jObj = null;
            List<FlaggedValue> cardTypeList = new Vector<FlaggedValue>();
            for (int i = 0; i < cardTypesJSON.length(); i++) {
                jObj = cardTypesJSON.getJSONObject(i);
                cardTypeList.add(new FlaggedValue(jObj.getString("Name"), jObj
                        .getBoolean("Supported")));
            }
            ContentHelper.deleteValue(context, Key.PrepayCardTypes);
            ContentHelper.putEntryList(context, cardTypeList, Key.PrepayCardTypes);
        }

        // Top-up messages are reached only when every earlier part of this section parsed without
        // throwing.
        if (prepaySmart.has("TopUpSuccessScreenMessages")) {
            JSONObject prepayTopupMsgs = prepaySmart
                    .getJSONObject("TopUpSuccessScreenMessages");
            ContentHelper.deleteValue(context, Key.PrepayTopupSuccessMessages);
            ContentHelper.putValue(context,
                    Key.PrepayTopupSuccessMessages, prepayTopupMsgs.toString());
        }
    }

    /**
     * Persist quick tip Json Object
     * 
     * @param quickTipJson
     *            Json Object
     * @throws JSONException Exception
     */
    private void saveQuickTip(JSONObject quickTipJson) throws JSONException {
        // The stored object is the QuickTip member nested inside the QuickTip section, so the JSON
        // carries the QuickTip key twice.
        if (quickTipJson.has("QuickTip")) {
            ContentHelper.deleteValue(context, Key.QuickTip);
            JSONObject quickTipObj = quickTipJson.getJSONObject("QuickTip");
            ContentHelper.putValue(context, Key.QuickTip,
                    quickTipObj.toString());
        }
    }
}
