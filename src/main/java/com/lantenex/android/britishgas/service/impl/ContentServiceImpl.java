/*
 * Fetches a JSON static-content document with a POST request, saves the raw response to a private
 * file, and copies selected sections of it into ContentHelper storage under fixed keys.
 * loadContent builds the request parameters and hands a StreamContentLoader to sendRequest; that
 * handler saves the response stream with saveStaticContentFile, gets the content string from
 * JsonContentHelper.readStaticContent and passes the parsed object to parseStaticContent. If
 * sendRequest throws ServiceException, a bundled asset takes the same save-and-parse path, but
 * only when the stored version number is not above the version held in resources.
 * parseStaticContent sends each top-level section that is present to its own store method, and
 * each store method deletes a key before writing its new value.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.model.FlaggedValue;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.service.ContextInitializer;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServiceImpl extends BaseServiceImpl implements		

ContextInitializer

	{
	
	private static final String contentTypes[] = {"application/json","text/plain"};
	/**
	 * Version parsed from a resource string in loadContent and compared against the stored
	 * StaticContentVersionNumber to decide whether the bundled asset may be used.
	 */
	private Double localVersion;
	/**
	 * One map reused by every loadContent call; it is cleared at the start of each call, so
	 * parameters from an earlier call are never sent again.
	 */
	private HashMap<String, String> requestParams = new HashMap<String, String>();
	private String staticContentUrl = null;
	/**
	 * Parsed form of staticContentUrl, set in loadContent before it is passed to sendRequest.
	 */
	private URL contentUrl = null;
	/**
	 * Application context kept for file access and ContentHelper writes; the store methods use it
	 * rather than the context passed to loadContent.
	 */
	private Context appContext;
	
	public ContentServiceImpl(Application application) 
	{
		super(application);
		// Application is a Context, so the same object serves for openFileOutput and the
		// ContentHelper calls.
		appContext = application;
	}

	
	/**
	 * Response handler passed to sendRequest; parseResponse receives the response body as a
	 * stream.
	 */
	private final class StreamContentLoader extends ResponseHandler {

		@Override
		final void parseResponse(InputStream inputStream) throws ServiceException {

			// The stream is saved before parsing, because the JSON is built from the string
			// JsonContentHelper returns, not from the stream itself; saveStaticContentFile also
			// closes the stream.
			saveStaticContentFile(inputStream);
			String stringFromFile = JsonContentHelper.readStaticContent(appContext);
			 byte[] utf8Bytes;
			try{
				
				utf8Bytes = stringFromFile.getBytes("UTF-8");
				stringFromFile=new String(utf8Bytes);
				// A JSONException here is only logged, so parseStaticContent is never reached and
				// every stored value stays as it was before the call.
				JSONObject jsonObject = new JSONObject(stringFromFile);
				parseStaticContent(jsonObject);
				
			}catch(JSONException e){
				
				TestLog.debug("ContentServiceImpl",e.getMessage(),e.getCause());
			}catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			

		}
	}
	

	/**
	 * Sets the LOADING status, sends the request, and on ServiceException may fall back to the
	 * bundled asset before setting the SUCCESS status. The call blocks while sendRequest runs, and
	 * the response is parsed inside it through the loader.
	 */
	@Override
	public final void loadContent(final Context context) throws InterruptedException {
		
		TestLog.debug("ContentServiceImpl","xxxxxxx get content called xxxxxxxxxxxx");
			
			// The resource string must parse as a double; for example "2.5" gives 2.5, while a
			// non-numeric value throws NumberFormatException out of this method before any request
			// is made.
			localVersion  =  Double.parseDouble(context.getResources().getString(R.string.localStaticContentVersion));

			TestLog.debug("ContentServiceImpl","STATIC CONTENT IS STALE - REFRESHING");

			requestParams.clear();
			
			try{
				// buildUrl, inherited from the base class, turns this path into the full endpoint
				// string.
				this.staticContentUrl = buildUrl("/mobile/iphone/secure/staticContent");
				contentUrl = new URL(staticContentUrl);
			}catch(Exception e){
				if (BritishGasApplication.isTesting()){
                    e.printStackTrace();
                }
			}
			// These entries form the request parameters; deviceVersion carries the same
			// getClientVersion value as clientVersion, and iOSVersion carries the Android release
			// string.
			requestParams.put("clientVersion", getClientVersion());
			requestParams.put("channel", getChannel());
			requestParams.put("deviceVersion", getClientVersion());
			requestParams.put("iOSVersion", Build.VERSION.RELEASE);
			requestParams.put("responseType", "JSON");
			final StreamContentLoader loader = new StreamContentLoader();
			// LOADING is recorded before sending, so other code reading the service status sees
			// the load in progress while sendRequest runs.
			AccountHelper.recordServiceStatus(context, Service.Name.Content, Service.Status.LOADING);
			try {
				
				// The loader saves and parses the response inside this call, so by the time it
				// returns normally the stored values have already been rewritten.
				sendRequest(contentUrl, requestParams, "POST", loader, "ContentServiceImpl", false, false);

			} catch (final ServiceException exception) {
				
				TestLog.debug("ContentServiceImpl"," ***** Retrieve the static content from local json when the static content from server is not available ****** ");
				
				// The asset is used only if the stored version is not newer than the local one.
				// For example, stored 2.0 and local 2.5 give 2.0 <= 2.5, true, and the asset is
				// loaded; stored 3.0 gives false, and the content already stored is kept.
				boolean isDefaultStaticContentRequired = (ContentHelper.getDoubleValue(appContext, ContentHelper.Key.StaticContentVersionNumber) <= localVersion);
				InputStream inStream = null;
				
				if(isDefaultStaticContentRequired){
					
					TestLog.debug("ContentServiceImpl"," Retrieve Local json called ");
					
					try{
						// The bundled asset copy, read through the AssetManager of the base class
						// context.
						inStream = this.getContext().getAssets().open("static_content_json/StaticContentLocal.json");
						
						// Same sequence as StreamContentLoader: save the file, read the string
						// back, parse it, then store the sections.
						saveStaticContentFile(inStream);
						String stringFromFile = JsonContentHelper.readStaticContent(appContext);
						 byte[] utf8Bytes;
						try{
							
							utf8Bytes = stringFromFile.getBytes("UTF-8");
							stringFromFile=new String(utf8Bytes);
							JSONObject jsonObject = new JSONObject(stringFromFile);

							parseStaticContent(jsonObject);
							
						}catch(JSONException e){
							
							TestLog.debug("ContentServiceImpl",e.getMessage(),e.getCause());
						}
					} catch (IOException exception1) {
		                if (BritishGasApplication.isTesting()) {
		                    exception1.printStackTrace();
		                }
					} finally {
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException closeException) {
								TestLog.debug("ContentServiceImpl", "Exception closing inStream", closeException);
							}
						}
					}
				}
			}
			AccountHelper.recordServiceStatus(context, Service.Name.Content, Service.Status.SUCCESS);
		}
	

	/**
	 * Each section has its own has check and its own try, so a JSONException in one section is
	 * logged and the sections after it still run. A section that is absent leaves its stored keys
	 * untouched. WhatsNew_Android and CustomerTypes are read as arrays and the rest as objects; a
	 * section of the other JSON type throws, is logged, and is skipped.
	 */
	private void parseStaticContent(JSONObject jsonObject) {
		
		TestLog.debug("ContentServiceImpl","Downloaded static content...");
		if(jsonObject.has("EnergyPayment")){
			
			try{
				storeEnergyPayment(jsonObject.getJSONObject("EnergyPayment"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("Registration")){
			
			try{
				storeRegistration(jsonObject.getJSONObject("Registration"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("Nectar")){
			
			try{
				storeNectar(jsonObject.getJSONObject("Nectar"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("ModelSalesDiscount")){
			
			try{
				storeModelSalesDiscount(jsonObject.getJSONObject("ModelSalesDiscount"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("HomeMove")){
			
			try{
				storeHomeMove(jsonObject.getJSONObject("HomeMove"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("PrepaySmart")){
			
			try{
				storePrepaySmart(jsonObject.getJSONObject("PrepaySmart"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("QuickTip")){
			
			try{
				storeQuickTip(jsonObject.getJSONObject("QuickTip"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("AppRating")){
			try{
				storeAppRating(jsonObject.getJSONObject("AppRating"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("WhatsNew_Android")){
			try{
				storeWhatsNew(jsonObject.getJSONArray("WhatsNew_Android"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("CustomerTypes")){
			try{
				storeCustomerTypes(jsonObject.getJSONArray("CustomerTypes"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("AppstoreButtonType_Android")){
			try{
				storeAppstoreButtonType(jsonObject.getJSONObject("AppstoreButtonType_Android"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
		if(jsonObject.has("NuanceChatConfig")){
			try{
				storeNuanceChatConfig(jsonObject.getJSONObject("NuanceChatConfig"));
			}catch(JSONException e){
				TestLog.error("ContentServiceImpl",e.getMessage());
			}
		}
		
	}

	/**
	 * The key is deleted first and written only for a non-empty array, so [] gives length 0,
	 * removes the stored value and writes nothing.
	 */
	private void storeWhatsNew(JSONArray whatsnewArray) throws JSONException {
		ContentHelper.deleteValue(this.appContext, ContentHelper.Key.WhatsNewPopupPoints);
		if (whatsnewArray != null && whatsnewArray.length() > 0) {
			ContentHelper.putValue(appContext, ContentHelper.Key.WhatsNewPopupPoints, whatsnewArray.toString());
		}
	}
	
	/**
	 * Same delete-then-write-if-non-empty rule as storeWhatsNew: an empty CustomerTypes array
	 * clears the stored value.
	 */
	private void storeCustomerTypes(JSONArray custTypeArray) throws JSONException {
		ContentHelper.deleteValue(this.appContext, ContentHelper.Key.CustomerTypes);
		if (custTypeArray != null && custTypeArray.length() > 0) {
			ContentHelper.putValue(appContext, ContentHelper.Key.CustomerTypes, custTypeArray.toString());
		}
	}
	
	/**
	 * An empty object {} has length 0, so the stored value is removed and not replaced.
	 */
	private void storeAppstoreButtonType(JSONObject appstoreButDetails) throws JSONException {
		ContentHelper.deleteValue(this.appContext, ContentHelper.Key.AppstoreButtonType_Android);
		if (appstoreButDetails != null && appstoreButDetails.length() > 0) {
			ContentHelper.putValue(appContext, ContentHelper.Key.AppstoreButtonType_Android, appstoreButDetails.toString());
		}
	}

	/**
	 * Each of the three values is optional and handled on its own; a value missing from the JSON
	 * keeps whatever was stored before.
	 */
	private void storeAppRating(JSONObject appRatingJsonObject) throws JSONException {
		if(appRatingJsonObject.has("BookAnEngineer")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.BookAnEnginner);
			ContentHelper.putValue(appContext,ContentHelper.Key.BookAnEnginner, appRatingJsonObject.getString("BookAnEngineer"));
		}
		if(appRatingJsonObject.has("SMR")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.Smr);
			ContentHelper.putValue(appContext,ContentHelper.Key.Smr, appRatingJsonObject.getString("SMR"));
		}
		if(appRatingJsonObject.has("ViewStatement")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.ViewStatement);
			ContentHelper.putValue(appContext,ContentHelper.Key.ViewStatement, appRatingJsonObject.getString("ViewStatement"));
		}
	}
	
	
	/**
	 * The section holds a nested QuickTip object, and that inner object is stored as a JSON
	 * string.
	 */
	private void storeQuickTip(JSONObject quickTipsResponse) throws JSONException {
		
		if(quickTipsResponse.has("QuickTip")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.QuickTip);
			ContentHelper.putValue(appContext,	ContentHelper.Key.QuickTip, quickTipsResponse.getJSONObject("QuickTip").toString());
		}
		
	}
	
	/**
	 * Four optional parts, handled in order. In CardTypes each element needs a Name string and a
	 * Supported boolean; if one is missing the exception comes before the delete, so the old card
	 * types stay and TopUpSuccessScreenMessages in this call is skipped.
	 */
	private void storePrepaySmart(JSONObject prepaySmartJsonObject) throws JSONException {
		
		if(prepaySmartJsonObject.has("PrepayInfoMessages")){
			final JSONObject responseData = prepaySmartJsonObject.getJSONObject("PrepayInfoMessages");
			ContentHelper.deleteValue(appContext, ContentHelper.Key.PrepayInfoMessages);
			ContentHelper.putValue(appContext,ContentHelper.Key.PrepayInfoMessages, responseData.toString());
		}
		
		if(prepaySmartJsonObject.has("AlertMessage")){
			final JSONObject responseData = prepaySmartJsonObject.getJSONObject("AlertMessage");
			ContentHelper.deleteValue(appContext, ContentHelper.Key.PrepayAlertMessages);
			ContentHelper.putValue(appContext,ContentHelper.Key.PrepayAlertMessages, responseData.toString());
		}
		
		if(prepaySmartJsonObject.has("CardTypes")){
			final JSONArray responseData = prepaySmartJsonObject.getJSONArray("CardTypes");
			// Each card type becomes a FlaggedValue pairing its name with its supported flag, kept
			// in array order.
			List<FlaggedValue> entriesList = new Vector<FlaggedValue>();
			for(int i=0;i<responseData.length();i++ ){
				final JSONObject responseObject = responseData.getJSONObject(i);
				String name = responseObject.getString("Name");
				boolean supported = responseObject.getBoolean("Supported");
				FlaggedValue flagged = new FlaggedValue(name, supported);
				entriesList.add(flagged);
			}
			ContentHelper.deleteValue(appContext, ContentHelper.Key.PrepayCardTypes);
			ContentHelper.putEntryList(appContext, entriesList,ContentHelper.Key.PrepayCardTypes);
		}
		
		if(prepaySmartJsonObject.has("TopUpSuccessScreenMessages")){
			final JSONObject responseData = prepaySmartJsonObject.getJSONObject("TopUpSuccessScreenMessages");
			ContentHelper.deleteValue(appContext, ContentHelper.Key.PrepayTopupSuccessMessages);
			ContentHelper.putValue(appContext,ContentHelper.Key.PrepayTopupSuccessMessages, responseData.toString());
		}
	}
	
	/**
	 * Title and message are optional and each replaces only its own key.
	 */
	private void storeModelSalesDiscount(JSONObject modelSalesDiscountJsonObject) throws JSONException {
		if(modelSalesDiscountJsonObject.has("DiscountTitle")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.ModelSalesDiscountTitle);
			ContentHelper.putValue(appContext,ContentHelper.Key.ModelSalesDiscountTitle, modelSalesDiscountJsonObject.getString("DiscountTitle"));
		}
		if(modelSalesDiscountJsonObject.has("DiscountMessage")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.ModelSalesDiscountMessage);
			ContentHelper.putValue(appContext,ContentHelper.Key.ModelSalesDiscountMessage, modelSalesDiscountJsonObject.getString("DiscountMessage"));
		}
	}
	
	/**
	 * Unlike the other sections, every field here is required. A missing CardTypes throws before
	 * anything is written. A later missing field, such as PaymentControl, throws after its key has
	 * already been deleted, so that key is left empty while the keys written before it hold the
	 * new values.
	 */
	private void storeEnergyPayment(JSONObject energyPaymentJsonObject) throws JSONException {
		
		// Each element must have Name and Supported, as in storePrepaySmart.
		final JSONArray housePropertyTypeJsonArray = energyPaymentJsonObject.getJSONArray("CardTypes");
		List<FlaggedValue> cardtypeEntriesList = new Vector<FlaggedValue>();
		for(int i=0;i<housePropertyTypeJsonArray.length();i++ ){
			final JSONObject responseObject = housePropertyTypeJsonArray.getJSONObject(i);
			String name = responseObject.getString("Name");
			boolean supported = responseObject.getBoolean("Supported");
			FlaggedValue flagged = new FlaggedValue(name, supported);
			cardtypeEntriesList.add(flagged);
		}
		ContentHelper.deleteValue(appContext, ContentHelper.Key.CardTypes);
		ContentHelper.putEntryList(appContext, cardtypeEntriesList,ContentHelper.Key.CardTypes);
		
		ContentHelper.deleteValue(appContext, ContentHelper.Key.MinimumPaymentAmount);
		// Amounts and thresholds are stored as the strings read by getString, with no numeric
		// check here.
		ContentHelper.putValue(appContext,ContentHelper.Key.MinimumPaymentAmount,energyPaymentJsonObject.getString("MinimumPaymentAmount"));
		
		ContentHelper.deleteValue(appContext, ContentHelper.Key.MaximumPaymentAmount);
		ContentHelper.putValue(appContext,ContentHelper.Key.MaximumPaymentAmount,energyPaymentJsonObject.getString("MaximumPaymentAmount"));
		
		ContentHelper.deleteValue(appContext, ContentHelper.Key.StartYearThreshold);
		ContentHelper.putValue(appContext,ContentHelper.Key.StartYearThreshold,energyPaymentJsonObject.getString("StartYearThreshold"));
		
		ContentHelper.deleteValue(appContext, ContentHelper.Key.ExpiryYearThreshold);
		ContentHelper.putValue(appContext,ContentHelper.Key.ExpiryYearThreshold,energyPaymentJsonObject.getString("ExpiryYearThreshold"));
		
		ContentHelper.deleteValue(appContext, ContentHelper.Key.PaymentControl);
		ContentHelper.putValue(appContext,ContentHelper.Key.PaymentControl,energyPaymentJsonObject.getString("PaymentControl"));
		
	}

	/**
	 * The popup block is optional, but all eight messages inside it are required. If one is
	 * missing, its key has already been deleted when getString throws, and the messages after it
	 * are not processed.
	 */
	private void storeNectar(JSONObject nectarJsonObject) throws JSONException {

		if(nectarJsonObject.has("NectarPopupMessages")){
			JSONObject nectarPopupJsonObject = nectarJsonObject.getJSONObject("NectarPopupMessages");
			ContentHelper.deleteValue(appContext, ContentHelper.Key.NectarBreakdownLoyalMessage);
			ContentHelper.putValue(appContext,ContentHelper.Key.NectarBreakdownLoyalMessage,nectarPopupJsonObject.getString("BoilerBreakdownLoyaltyMessage"));

			ContentHelper.deleteValue(appContext, ContentHelper.Key.NectarBreakdownNotLoyalMessage);
			ContentHelper.putValue(appContext,ContentHelper.Key.NectarBreakdownNotLoyalMessage,nectarPopupJsonObject.getString("BoilerBreakdownNonLoyaltyMessage"));

			ContentHelper.deleteValue(appContext, ContentHelper.Key.NectarAsvLoyalMessage);
			ContentHelper.putValue(appContext,ContentHelper.Key.NectarAsvLoyalMessage,nectarPopupJsonObject.getString("ASVLoyaltyMessage"));

			ContentHelper.deleteValue(appContext, ContentHelper.Key.NectarAsvNotLoyalMessage);
			ContentHelper.putValue(appContext,ContentHelper.Key.NectarAsvNotLoyalMessage,nectarPopupJsonObject.getString("ASVNonLoyaltyMessage"));

			ContentHelper.deleteValue(appContext, ContentHelper.Key.NectarSmrLoyalMessage);
			ContentHelper.putValue(appContext,ContentHelper.Key.NectarSmrLoyalMessage,nectarPopupJsonObject.getString("SMRLoyaltyMessage"));

			ContentHelper.deleteValue(appContext, ContentHelper.Key.NectarSmrNotLoyalMessage);
			ContentHelper.putValue(appContext,ContentHelper.Key.NectarSmrNotLoyalMessage,nectarPopupJsonObject.getString("SMRNonLoyaltyMessage"));

			ContentHelper.deleteValue(appContext, ContentHelper.Key.NectarAsvBoilerLoyalMessage);
			ContentHelper.putValue(appContext,ContentHelper.Key.NectarAsvBoilerLoyalMessage,nectarPopupJsonObject.getString("ASVBoilerLoyaltyMessage"));

			ContentHelper.deleteValue(appContext, ContentHelper.Key.NectarAsvBoilerNotLoyalMessage);
			ContentHelper.putValue(appContext,ContentHelper.Key.NectarAsvBoilerNotLoyalMessage,nectarPopupJsonObject.getString("ASVBoilerNonLoyaltyMessage"));
		}
	}

	/**
	 * The value is stored only when present; otherwise the previous value is kept.
	 */
	private void storeHomeMove(JSONObject homeMoveJsonObject) throws JSONException {
		if(homeMoveJsonObject.has("HomeMoveControl")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.HomeMoveControl);
			ContentHelper.putValue(appContext,ContentHelper.Key.HomeMoveControl, homeMoveJsonObject.getString("HomeMoveControl"));
		}
	}

	/**
	 * The JSON field RegistrationControl is stored under the SimpleRegistrationControl key.
	 */
	private void storeRegistration(JSONObject registrationJsonObject) throws JSONException {
		if(registrationJsonObject.has("RegistrationControl")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.SimpleRegistrationControl);
			ContentHelper.putValue(appContext,ContentHelper.Key.SimpleRegistrationControl, registrationJsonObject.getString("RegistrationControl"));
		}
	}
	
	// Copies the stream into the private StaticContent.txt file and closes the stream.
	private void saveStaticContentFile(InputStream inputStream){
		
			BufferedReader reader =null;
			InputStream inStream = inputStream;
			FileOutputStream streamOutput = null;
			try {
				
				reader = new BufferedReader(new InputStreamReader(inStream,"UTF-8"));                 
				
				// MODE_PRIVATE replaces any existing StaticContent.txt instead of appending, so
				// the file only ever holds the latest saved content.
				streamOutput = appContext.openFileOutput("StaticContent.txt",Context.MODE_PRIVATE);
				
				// Raw bytes are copied in 1024-byte chunks with no decoding; for example, 2500
				// bytes arrive as writes of 1024, 1024 and 452.
				byte[] buffer = new byte[1024];
				int readBytes = 0;
				// read returns -1 at end of stream, and only readBytes bytes are written, so the
				// last short chunk adds no stale buffer bytes.
				while((readBytes = inStream.read(buffer)) != -1){
					streamOutput.write(buffer, 0, readBytes);
				}
	
			} catch (FileNotFoundException exception) {
				// Failures are only logged and the method returns normally, so callers go on to
				// read whatever content is then available.
				TestLog.error("ContentServiceImpl","File not found exception");
			} catch (IOException exception) {
				TestLog.error("ContentServiceImpl","IO Exception");
			}finally{
				
				// The output stream is closed first so the written bytes are flushed to the file,
				// then the input stream is closed whether or not copying succeeded.
				if (streamOutput != null) {
					try {
						streamOutput.close();
					} catch (IOException exception) {
						TestLog.error("ContentServiceImpl","Exception closing output stream");
					}
				}
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException exception) {
						TestLog.error("ContentServiceImpl","Exception closing input stream");
					}
				}
				
			}
		
		
	}
	
	/**
	 * Threshold and QmSpecId are optional, each replaces only its own key, and both are stored as
	 * strings.
	 */
	private void storeNuanceChatConfig(JSONObject nuanceChatConfigJsonObject) throws JSONException {
		if(nuanceChatConfigJsonObject.has("Threshold")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.Threshold);
			ContentHelper.putValue(appContext,ContentHelper.Key.Threshold, nuanceChatConfigJsonObject.getString("Threshold"));
		}
		if(nuanceChatConfigJsonObject.has("QmSpecId")){
			ContentHelper.deleteValue(appContext, ContentHelper.Key.QmSpecId);
			ContentHelper.putValue(appContext, ContentHelper.Key.QmSpecId, nuanceChatConfigJsonObject.getString("QmSpecId"));
		}

	}
}
