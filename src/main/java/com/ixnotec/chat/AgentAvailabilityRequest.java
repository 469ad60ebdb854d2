/*
 * Queries agent availability for one site, business unit and agent group with an HTTP GET, and
 * reports the parsed result through the stored callbacks. A staged builder makes callers set the
 * site, business unit and agent group ids in that order before the optional threshold and
 * listeners, and build copies the builder's fields into the request. requestAvailability first
 * makes sure the shared NuanMessaging singleton holds an unexpired access token, fetching one if
 * needed, and only then calls sendAvailabilityRequest. That method builds the URL, adds a bearer
 * header read when Volley sends, and queues the request under the chat tag.
 */
package com.ixnotec.chat;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixnotec.chat.request.BaseRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chat.response.SessionResponse;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.RequestErrors;
import com.ixnotec.callback.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Agent availability request.
 */
public final class AgentAvailabilityRequest extends BaseRequest {
    private String agentGroupId;
    private String businessUnitId;
    private String siteId;
    private HashMap<String, String> agentAttributes;
    /**
     * Zero means no threshold: appendParameters leaves the query parameter out when this is 0.
     */
    private double queueThreshold;
    /**
     * Both listeners may be null; every callback site checks for null first, so a missing listener
     * just drops that outcome.
     */
    private ResponseCallback<SessionResponse> successListener;
    private ErrorCallback errorListener;

    /**
     * Copies the builder's values once, so later changes to the builder do not reach this request.
     */
    private AgentAvailabilityRequest(Builder builder) {
        siteId = builder.siteId;
        agentGroupId = builder.agentGroupId;
        businessUnitId = builder.businessUnitId;
        agentAttributes = builder.agentAttributes;
        queueThreshold = builder.queueThreshold;
        successListener = builder.successListener;
        errorListener = builder.errorListener;
    }

    /**
     * The interface Site step.
     */
    public interface SiteStep {
        /**
         * Sets site id.
         *
         * @param siteId the site id
         * @return the business unit step
         */
        BusinessUnitStep setSiteId(String siteId);
    }

    /**
     * The interface Business unit step.
     */
    public interface BusinessUnitStep {
        /**
         * Sets business unit id.
         *
         * @param businessUnitId the business unit id
         * @return the agent group step
         */
        AgentGroupStep setBusinessUnitId(String businessUnitId);
    }

    /**
     * The interface Agent group step.
     */
    public interface AgentGroupStep {
        /**
         * Sets agent group id.
         *
         * @param agentGroupId the agent group id
         * @return the builder
         */
        Builder setAgentGroupId(String agentGroupId);
    }

    /**
     * Returns a new instance of the AgentAvailabilityRequest.Builder
     *
     * @return a new instance of the AgentAvailabilityRequest.Builder
     */
    public static SiteStep builder() {
        // The declared return type is SiteStep, so the chain must be setSiteId, then
        // setBusinessUnitId, then setAgentGroupId. Only after that does the full Builder, with its
        // optional setters and build, become reachable.
        return new Builder();
    }

    /**
     * The type Builder.
     */
    public static final class Builder implements SiteStep,
            BusinessUnitStep,
            AgentGroupStep {
        private String agentGroupId;
        private String businessUnitId;
        private String siteId;
        private HashMap<String, String> agentAttributes;
        private double queueThreshold;
        private ResponseCallback<SessionResponse> successListener;
        private ErrorCallback errorListener;

        /**
         * Private so that builder() is the only entry point, which keeps the staged order.
         */
        private Builder() {
        }

        @Override
        public final BusinessUnitStep setSiteId(String siteId) {
            this.siteId = siteId;
            return this;
        }

        @Override
        public final AgentGroupStep setBusinessUnitId(String businessUnitId) {
            this.businessUnitId = businessUnitId;
            return this;
        }

        @Override
        public final Builder setAgentGroupId(String agentGroupId) {
            this.agentGroupId = agentGroupId;
            return this;
        }

        /**
         * Sets queue threshold.
         *
         * @param queueThreshold the queue threshold
         * @return the builder
         */
        public final Builder setQueueThreshold(double queueThreshold) {
            this.queueThreshold = queueThreshold;
            return this;
        }


        /**
         * Sets success listener.
         *
         * @param listener the listener
         * @return the builder
         */
        public final Builder setSuccessListener(ResponseCallback<SessionResponse> listener) {
            this.successListener = listener;
            return this;
        }


        /**
         * Sets error listener.
         *
         * @param errorListener the error listener
         * @return the builder
         */
        public final Builder setErrorListener(ErrorCallback errorListener) {
            this.errorListener = errorListener;
            return this;
        }


        /**
         * Builds a instance of AgentAvailabilityRequest
         *
         * @return the agent availability request
         */
        public final AgentAvailabilityRequest build() {
            // Does not check that any id or listener was set; a request built without listeners
            // still runs but reports nothing.
            return new AgentAvailabilityRequest(this);
        }
    }




    /**
     * Obtains agent availability asynchronously
     *
     * @throws UnsupportedEncodingException the unsupported encoding exception
     */
    public final void requestAvailability() throws
            UnsupportedEncodingException {
        // A new token is fetched when none is held or the current one has expired. The
        // availability call is sent only from the token success callback, so it never goes out
        // with a missing or stale token.
        if (NuanMessaging.getInstance().getAccessToken() == null ||
                NuanMessaging.getInstance().getTokenService().isExpired()) {
            NuanMessaging.getInstance().requestAccessToken(new ResponseCallback() {
                @Override
                public void onResponse(final Object object) {
                    // The token response object is ignored; the new token is read from the
                    // singleton when the headers are built.
                    sendAvailabilityRequest();
                }
            }, new ErrorCallback() {
                @Override
                public void onError(final BaseResponse error) {
                    // On a token failure the availability request is never sent, and the token
                    // error is passed on unchanged.
                    if (errorListener != null) {
                        errorListener.onError(error);
                    }
                }
            });

        } else {
            sendAvailabilityRequest();
        }
    }

    /**
     * Example URL: api base +
     * "/engagementAPI/v1/customer/agentAvailability?siteID=10&businessUnitID=20&agentGroupID=30&output=JSON".
     * Uri.Builder percent-encodes each value.
     */
    private void sendAvailabilityRequest() {
        // Add query params
        Uri.Builder uriBuilder = Uri
                .parse(NuanMessaging.getInstance().getApiUrl() + "/engagementAPI/v1/customer/agentAvailability")
                .buildUpon()
                .appendQueryParameter("siteID", siteId)
                .appendQueryParameter("businessUnitID", businessUnitId)
                .appendQueryParameter("agentGroupID", agentGroupId)
                .appendQueryParameter("output", "JSON");
        // Optional parameters come after the fixed ones.
        appendParameters(uriBuilder);

        // Method 0 is Volley's Request.Method.GET.
        StringRequest request = new StringRequest(0,
                uriBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Invalid JSON or a missing "status", "availability" or "inHOP" key
                            // throws JSONException, which is reported as a 500 error.
                            // Boolean.parseBoolean gives true only for "true", ignoring case, so
                            // any other text becomes false.
                            SessionResponse result = new SessionResponse();
                            JSONObject data = new JSONObject(response);
                            result.setToken(data.getString("status"));
                            result.setClosed(Boolean.parseBoolean(
                                    data.getString("availability")));
                            result.setActive(Boolean.parseBoolean(
                                    data.getString("inHOP")));
                            // Volley calls this listener only for a successful HTTP response, so
                            // 200 is set here rather than read from the reply.
                            result.setStatusCode(200);
                            // The whole parsed object is kept so callers can read fields not
                            // mapped above.
                            result.setBody(data);
                            if (successListener != null) {
                                successListener.onResponse(result);
                            }
                        } catch (JSONException e) {
                            Log.e("Nuance MessagingAPI", e.getMessage());
                            if (errorListener != null) {
                                errorListener.onError(new BaseResponse().
                                        setStatusCode(500));
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network and HTTP failures go through RequestErrors; errorListener may be
                        // null here.
                        RequestErrors.handleError(volleyError, errorListener);
                    }
                }) {
            @Override
            public final Map<String, String> getHeaders() throws AuthFailureError {
                // Built fresh on each call, so the header carries whatever token the singleton
                // holds when Volley sends the request.
                Map<String, String> params = new HashMap<String, String>();

                params.put("Authorization", "Bearer " +
                        NuanMessaging.getInstance().getAccessToken());
                return params;
            }
        };

        // A zero retry count means a failed attempt goes straight to the error listener and is not
        // resent.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        // The "CHAT_TAG" tag lets cancelAll("CHAT_TAG") drop the request, as CloseChatRequest does
        // when no engagement exists.
        request.setTag("CHAT_TAG");
        NuanMessaging.getInstance().getRequestQueue().add(request);
    }

    private void appendParameters(Uri.Builder uriBuilder) {
        // Example: 2.5 is sent as queueThreshold=2.5, and a whole number such as 3 is sent as
        // "3.0" by Double.toString. A real threshold of exactly 0 cannot be sent.
        if (queueThreshold != 0) {
            uriBuilder.appendQueryParameter("queueThreshold", Double.toString(queueThreshold));
        }
        if (agentAttributes != null) {
            StringBuilder attributes = new StringBuilder();
            int count = 0;
            for (Map.Entry<String, String> entry : agentAttributes.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    if (count > 0) {
                        attributes.append(";");
                    }
                    attributes.append(entry.getKey()).append(",").append(entry.getValue());
                    count++;
                }
            }
            uriBuilder.appendQueryParameter("agentAttributes", attributes.toString());
        }
    }

}
