/*
 * Creates a payment order on the back end with a POST request and turns the JSON reply into a
 * PaymentOrdersResponse. createPaymentOrder copies its arguments into instance fields and fills a
 * string map with the order fields. It then picks the endpoint by comparing the captured back-end
 * server with PRODUCTION, and passes URL, map and a fresh PaymentOrdersResponseParser to the
 * inherited sendRequest. The parser keeps its result in a field, which createPaymentOrder reads
 * only after sendRequest returns. The instance fields are overwritten on every call, so calls
 * sharing one instance also share those values.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.PaymentOrdersService;
import com.lantenex.android.britishgas.svc.PaymentOrdersSvc.PaymentOrdersResponse;
import com.lantenex.android.britishgas.testing.BackEndServer;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOrdersServiceImpl
        extends BaseServiceImpl
        implements PaymentOrdersService {
	/**
	 * Read once in the constructor, so this instance keeps using the server that was configured
	 * when it was built.
	 */
	private BackEndServer server;
	private String accountNumber;
	private String amount;
	private String merchant;
	private String installation;
	private String description;
	private String reference;
	private String intent;
	private String storeCard;
	private String sessionToken;
	
    public PaymentOrdersServiceImpl(final Application context) {
        super(context);
        this.server = BritishGasApplication.getInstance().getBackEndServer();
    }

    @Override
    public final PaymentOrdersResponse createPaymentOrder(String sessionToken, String accountNumber, String amount,
            String merchant, String installation, String description, String reference, String intent, String storeCard, 
            boolean cardIdFlow, String cardId, String xMessageId) throws ServiceException {

    	HashMap<String, String> requestData = new HashMap<String, String>();
    	 
    	this.accountNumber = accountNumber;
    	this.sessionToken = this.sessionToken;
    	this.amount = amount;
    	this.installation = installation;
    	this.description = description;
    	this.reference = reference;
    	this.storeCard = storeCard;
    	this.merchant = merchant;
    	this.intent = intent;
    	
    	URL createPaymentOrdersUrl = null;

        try {
        	requestData.put("amount", amount);
        	requestData.put("merchant", merchant);
        	requestData.put("installation", installation);
        	requestData.put("description", description);
        	requestData.put("reference", reference);
        	// Exactly one of store_card or card_id is sent: store_card when cardIdFlow is false,
        	// and card_id when it is true.
        	if(!cardIdFlow){
        		requestData.put("store_card", storeCard);
        	} else {
        		requestData.put("card_id", cardId);
        	}
        	// The flag itself also travels as the text "true" or "false", next to whichever card
        	// field was chosen above.
        	requestData.put("FLOW_PARAMETER_INTERNAL", String.valueOf(cardIdFlow));
        	requestData.put("intent", intent);
        	
        	
        	String createPaymentOrderEndPoint = "";
        	// Every server other than PRODUCTION, whatever it is, is sent to CLOUD_SERVER_NEW1's
        	// base URL plus the same path.
        	if (this.server == BackEndServer.PRODUCTION) {
        		createPaymentOrderEndPoint = "https://api.utility.example/v1/payment-orders";
        	} else {
        		createPaymentOrderEndPoint = BackEndServer.CLOUD_SERVER_NEW1.getBaseUrl() + "/v1/payment-orders";
        	}
        	
        	createPaymentOrdersUrl = new URL(createPaymentOrderEndPoint);
        	
        }catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        
        
        PaymentOrdersResponseParser responseHandler = new PaymentOrdersResponseParser();
        // These names label the positional booleans handed to sendRequest, whose order must match
        // its parameter list.
        boolean logoutIfInvalidToken = false; 
        boolean setSessionToken = true; 
        

        sendRequest(createPaymentOrdersUrl, requestData, "POST", responseHandler, xMessageId, logoutIfInvalidToken, setSessionToken, sessionToken);
        
        // Holds null when sendRequest returns without having run parseResponse.
        return responseHandler.getResponse();
    }
    
    /**
     * Filled by sendRequest through parseResponse, and read back through getResponse once the
     * request finishes.
     */
    private final class PaymentOrdersResponseParser
    extends ResponseHandler {
		private PaymentOrdersResponse response;
		public final PaymentOrdersResponse getResponse() {
			return this.response;
		}
	
	
	    @Override
	    final void parseResponse(final InputStream is) throws ServiceException {
	        try {
	        	PaymentOrdersResponse responseIn = new PaymentOrdersResponse();
	        	JSONObject json = readJson(is);
	        	// Only the first error's detail is checked, ignoring case; for example
	        	// "ERROR.VEND.COUNT.EXCEEDED" calls setCountExceeded, and any detail not listed
	        	// falls through to setGeneralError.
	        	if (json.has("errors")) {
	        		JSONArray errors = json.getJSONArray("errors");
	        		JSONObject error = (JSONObject) errors.get(0);
	        		String errorDetail = error.getString("detail");
	        		if(errorDetail.equalsIgnoreCase("error.payment.count.exceeded")){
	        			responseIn.setCountExceeded();	
	        		} 
	        		else if (errorDetail.equalsIgnoreCase("Not Found")) {
	        			responseIn.setGeneralError();
	        		}
	        		else if (errorDetail.equalsIgnoreCase("error.vend.count.exceeded")) {
	        			responseIn.setCountExceeded();
	        		}
	        		else if (errorDetail.equalsIgnoreCase("Not authorized!")){
	        			responseIn.markAuthenticationRequired();
	        		} else {
	        			responseIn.setGeneralError();
	        		}
	        	}
	        	
	        	// Checked separately from errors, so a reply with both gets the error flag and the
	        	// order fields; each missing attribute becomes an empty string.
	        	if (json.has("data")) {
	        		JSONObject dataInfo = json.getJSONObject("data");
	        		responseIn.setOrderId(getString(dataInfo, "id", ""));

	        		if (dataInfo.has("attributes")) {
	        			JSONObject attribute = dataInfo.getJSONObject("attributes");
	        			responseIn.setRedirectUrl(getString(attribute, "url", ""));	        			
	        			responseIn.setReference(getString(attribute, "order-code", ""));
	        			responseIn.setVendCode(getString(attribute, "vend-code", ""));
	        			responseIn.setVendStatus(getString(attribute, "vend-status", ""));
	        			responseIn.setStatus(getString(attribute, "status", ""));
	        		}
	        	}
	        	response = responseIn;
	        } catch (JSONException jsone) {
	            // A JSONException, such as from an empty errors array or an error without detail,
	            // becomes a ServiceException with an empty message, and response stays unset.
	            throw new ServiceException("");
			}
		}
    }
}
