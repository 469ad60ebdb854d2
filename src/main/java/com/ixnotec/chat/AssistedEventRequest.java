/*
 * Posts an "assisted" event for the current engagement as a JSON body. The ids in that body are
 * read from NuanMessaging, PreferenceStore and ProfileManager at the moment the body is built.
 * sendAssistedEvent hands the URL to PostRequest's authorized send. The overrides supply a JSON
 * body, no query or form parameters, and a JSON content type. The reply is ignored and no error
 * listener is given, so callers learn nothing of the outcome.
 */
package com.ixnotec.chat;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.request.PostRequest;
import com.ixnotec.profile.ProfileManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Assisted event request.
 */
public final class AssistedEventRequest extends PostRequest {

    private String agentId;


    /**
     * Send assisted event asynchronously
     *
     * @param agent the agent value to be associated with the assisted event
     */
    public final void sendAssistedEvent(final String agent) {
        this.agentId = agent;
        String url = NuanMessaging.getInstance().getApiUrl() +
                "/engagementAPI/v1/customer/event/assisted";

        // The success listener discards the reply and the error listener is null.
        super.sendAuthorized(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //nothing to do here
            }
        }, null);
    }

    @Override
    protected final byte[] getBody() {
        JSONObject data = new JSONObject();
        try {
            // org.json's put removes the key when the value is null, so ids that are not set, for
            // example after clearPreferences wipes "brid", are left out of the body.
            data.put("siteID",
                    NuanMessaging.getInstance().getSiteId());
            data.put("tcCustomerID",
                    NuanMessaging.getInstance().getCustomerId());
            data.put("agentGroupID",
                    NuanMessaging.getInstance().getGroupId());
            data.put("businessUnitID",
                    NuanMessaging.getInstance().getBusinessUnitId());
            data.put("engagementID",
                    NuanMessaging.getInstance().getEngagementId());
            data.put("businessRuleID",
                    PreferenceStore.getString("brid"));
            String sessionId = ProfileManager.getInstance().getSessionId();
            // The session id is optional and is added only when ProfileManager has one.
            if (sessionId != null) {
                data.put("sessionID", sessionId);
            }
        } catch (JSONException e) {
            Log.e("Nuan Vistor Profile", e.getMessage());
        }
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        return data.toString().getBytes();
    }

    @Override
    protected final void addQueryParams(Uri.Builder uriBuilder) {

    }

    @Override
    protected final void fillFormParams(Map<String, String> params) {
    }

    @Override
    protected final String getContentType() {
        return "application/json";
    }
}
