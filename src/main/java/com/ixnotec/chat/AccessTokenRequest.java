package com.ixnotec.chat;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.request.BaseRequest;
import com.ixnotec.chat.response.BaseResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests an access token from the token service, authorizing with the 
 * client id and client secret.
 */
public final class AccessTokenRequest extends BaseRequest {

    private final String tokenPath = "/oauth-server/oauth/token";
    private String accessToken;
    private String clientId;
    private String clientSecret;
    private long tokenTime;
    private long expiresIn;
    private ErrorCallback errorCallback;
    private ResponseCallback<BaseResponse> successCallback;


    /**
     * Gets access token.
     * @return String Access token.
     */
    final String getAccessToken() {
        return accessToken;
    }


    /**
     * Sets access token manually.
     * @param token Access token that is provided manually.
     */
    public final void setAccessToken(String token){
        accessToken = token;
    }


    /**
     * Sets client id.
     * @param id Client id that is provided manually.
     */
    final void setClientId(String id){
        clientId = id;
    }


    /**
     * Gets client id.
     * @return String Client id.
     */
    final String getClientId(){
        return clientId;
    }


    /**
     * Gets client secret.
     * @return String Client secret.
     */
    final String getClientSecret(){
        return clientSecret;
    }


    /**
     * Sets client secret.
     * @param secret Client secret that is provided manually.
     */
    final void setClientSecret(String secret){
        clientSecret = secret;
    }


    /**
     * Creates endpoint url, provides necessary parameters and sends request to get 
     * an access token.
     * 
     * @param responseCallback
     *            Response callback, when valid response could be parsed.
     * @param errorCallback
     *            Error callback, when request fails or response could not be validated.
     */
    final void requestToken(final ResponseCallback<BaseResponse> responseCallback,
			final ErrorCallback errorCallback) {
    	
        // The token path is appended to the configured token server URL.
        String endpoint = NuanMessaging.getInstance().getAuthUrl() + tokenPath;
        // The callbacks are kept in fields so that clearErrorCallback and clearSuccessCallback can
        // silence a request that is already in flight.
        this.errorCallback = errorCallback;
        this.successCallback = responseCallback;
        StringRequest stringRequest =  new StringRequest (Request.Method.POST, endpoint,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String body) {
                        try {
                            BaseResponse response = new BaseResponse();
                            JSONObject json = new JSONObject(body);
                            // The token's age is measured from when the response arrives, not from
                            // when the request was sent. expires_in is in seconds.
                            tokenTime = System.currentTimeMillis();
                            // getString also accepts a numeric JSON value, which is then parsed
                            // from its text.
                            expiresIn = Integer.valueOf(json.getString("expires_in"));
                            setAccessToken(json.getString("access_token"));
                            response.setStatusCode(200);
                            response.setBody(json);

                            if(successCallback != null){
                                successCallback.onResponse(response);
                            }

                        } catch (JSONException e) {
                            Log.e("Nuance MessagingAPI", e.getMessage());
                            BaseResponse response = new BaseResponse()
                                    .setStatusCode(500);
                            if(AccessTokenRequest.this.errorCallback != null) {
                                AccessTokenRequest.this.errorCallback.onError(response);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        BaseResponse response = new BaseResponse();

                        // The server's HTTP status is passed on. A failure with no response, such
                        // as a timeout or no connection, is reported as 500.
                        if(error.networkResponse != null) {
                            response.setStatusCode(error.networkResponse.statusCode);
                        }
                        else {
                            response.setStatusCode(500);
                        }

                        if(AccessTokenRequest.this.errorCallback != null) {
                            AccessTokenRequest.this.errorCallback.onError(response);
                        }

                    };

                }) {
           
            // The form body carries client_id and the client_credentials grant. The secret travels
            // only in the Authorization header.
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {   
                Map<String, String>  params = new HashMap<String, String>();  
                params.put("client_id", clientId);
                params.put("grant_type", "client_credentials");
                return params;  
            };

            // HTTP Basic credentials are "id:secret" in Base64 with no line breaks. For example,
            // "a:b" becomes "Basic YTpi".
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                String credentials = clientId + ":" + clientSecret;
                String auth = "Basic "
                        + Base64.encodeToString(new String(credentials).getBytes(),Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Volley can cancel all queued requests carrying this tag at once.
        stringRequest.setTag("CHAT TOKEN");
        NuanMessaging.getInstance().getRequestQueue().add(stringRequest);
    }


    /**
     * Checks if the access token is expired or not. This method checks that with comparing 
     * expiration timing, given by the server, and requiring start time.
     * 
     * @return Boolean Expiration status of the access token. 
     */
    public final Boolean isExpired(){

        // The token counts as expired 5 seconds early, and whole seconds are used. For example,
        // with expiresIn 3600, a token 3596 seconds old is expired. Before any token arrives, both
        // values are 0, so this returns true.
        if((System.currentTimeMillis() - tokenTime) / 1000 > (expiresIn - 5)) return true;
        else return false;
    }


    /**
     * When it's called, does not let this request sends notification to the error 
     * callback.
     */
    public final void clearErrorCallback(){
        this.errorCallback = null;
    }


    /**
     * When it's called, does not let this request sends notification to the success
     * callback.
     */
    public final void clearSuccessCallback(){
        this.successCallback = null;
    }
}
