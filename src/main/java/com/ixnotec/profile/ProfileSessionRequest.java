/*
 * Builds and posts the JSON body that opens a visitor profile session; ProfileManager.startSession
 * calls send and reads the session id from the reply. The body is assembled when the request is
 * sent, from the messaging singleton, the OS release, and ProfileManager's current session id and
 * unique ids. Values that change before that point are the ones sent.
 */
package com.ixnotec.profile;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.volley.Response;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.request.PostRequest;
import com.ixnotec.util.TextUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileSessionRequest extends PostRequest {

    /**
     * Package-private, so other classes in this package can set these before send; each is sent
     * only when it is non-null and non-empty.
     */
    String applicationId;
    String viewId;

    /**
     * Posts the session to the data-collection path; the reply names the session.
     */
    final void send(final Response.Listener<String> listener, final ErrorCallback errorListener) {
        sendAuthorized(NuanMessaging.getInstance().getApiUrl() + "/tagserver/v1/dataCollection/exposed", listener, errorListener);
    }

    /**
     * Both hooks are left empty, because everything travels in the JSON body.
     */
    @Override
    protected final void fillFormParams(Map<String, String> formParams) {
    }

    @Override
    protected final void addQueryParams(Uri.Builder uriBuilder) {
    }

    @Override
    protected final String getContentType() {
        return "application/json";
    }

    @Override
    protected final byte[] getBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("siteID", NuanMessaging.getInstance().getSiteId());
            String userId = NuanMessaging.getInstance().getCustomerId();
            if (userId != null) {
                body.put("tcCustomerID", NuanMessaging.getInstance().getCustomerId());
            }
            // Dots in the release become underscores: release "13.1" gives "Android_13_1".
            body.put("OS", "Android_" + Build.VERSION.RELEASE.replace(".", "_"));
            body.put("deviceType", TextUtil.getDeviceType());
            String sessionId = ProfileManager.getInstance().getSessionId();
            // The session id is present only after a session has started, so a repeated start
            // sends the earlier id.
            if (sessionId != null) {
                body.put("sessionID", sessionId);
            }
            if (viewId != null && !viewId.isEmpty()) {
                body.put("viewID", viewId);
            }
            if (applicationId != null && !applicationId.isEmpty()) {
                body.put("applicationID", applicationId);
            }
            JSONArray ja = new JSONArray();
            for (Map.Entry<String, String> entry : ProfileManager.getInstance().getUniqueIds().entrySet()) {
                JSONObject attribute = new JSONObject();
                attribute.put("name", entry.getKey());
                attribute.put("value", entry.getValue());
                attribute.put("attributeType", "visitorAttribute");
                attribute.put("externalCustomerID", "yes");
                ja.put(attribute);
            }
            // The attributes key is left out entirely when there are no unique ids.
            if (ja.length() > 0) {
                body.put("attributes", ja);
            }
        } catch (JSONException e) {
            // On a JSON error, the fields added so far are still sent.
            Log.e("Nuan Vistor Profile", e.getMessage());
        }
        // getBytes uses the platform default charset.
        return body.toString().getBytes();
    }



}
