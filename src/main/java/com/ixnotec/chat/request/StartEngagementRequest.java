/*
 * Starts a chat engagement with one authorized GET to the engagement endpoint and records it as a
 * profile session. send() uses inProgress to stop overlapping starts, queuing the initial message
 * of a repeat call. It fetches a token first if needed; submitEngagement then validates, builds
 * the URL from fixed parameters plus those from addQueryParams, and queues the request. A response
 * whose status is not "denied" updates the shared messaging state, adds the session to the
 * profile, tells the listeners and sends queued messages as chat lines. Each failure resets
 * inProgress and drops the queued messages.
 */
package com.ixnotec.chat.request;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.constants.LaunchTypes;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chat.response.TextResponse;
import com.ixnotec.profile.ProfileManager;
import com.ixnotec.profile.data.ProfileProperties;
import com.ixnotec.profile.data.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StartEngagementRequest extends BaseRequest {
    protected String siteId;
    protected String agentGroupId;
    protected String businessUnitId;
    protected String businessRuleId;
    protected LaunchTypes launchType;
    protected String initialMessage;
    /**
     * Zero means unset for priority, queueMessagingSpecId, pageId, queueThreshold and automatonId:
     * addQueryParams leaves out any of them that is 0.
     */
    protected long priority;
    protected long queueMessagingSpecId;
    protected long pageId;
    protected double queueThreshold;
    protected long automatonId;
    protected String launchPageMarker;
    protected String scriptId;
    protected String opener;
    protected HashMap<String, String> agentAttributes;
    protected boolean asyncEngagement;
    protected String automatonFields;
    protected ErrorCallback errorListener;
    protected ResponseCallback successListener;
    /**
     * True from the start of send until a response, an error or a validation failure; while it is
     * true, send only queues the message.
     */
    private boolean inProgress;
    /**
     * Held until a start succeeds, then sent in order as chat lines; failures clear the list,
     * while after a "denied" status the list is neither sent nor cleared, so it stays for the next
     * successful start.
     */
    private ArrayList<String> pendingMessages = new ArrayList<>();
    /**
     * Session record filled while the URL is built and again on success, then added to the current
     * profile's sessions.
     */
    Session profile;

    protected StartEngagementRequest() {
        super();
        // Hands this request to the messaging singleton as soon as it is created, before any field
        // is set.
        NuanMessaging.getInstance().setEngage(this);
        profile = new Session();
    }

    public final void send() {
        // What gets queued is whatever initialMessage holds at this moment, so setInitialMessage
        // should come before each send.
        if (inProgress)
        {
            // a request is already running; the message is sent once it succeeds
            pendingMessages.add(initialMessage);
            return;
        }
        else
            inProgress = true;

        // A missing or expired token is fetched first, and submitEngagement then runs from the
        // token callback instead of from here.
        if ((NuanMessaging.getInstance().getAccessToken() == null) || NuanMessaging.getInstance().getTokenService().isExpired()) {
            NuanMessaging.getInstance().requestAccessToken(new ResponseCallback() {
                @Override
                public void onResponse(Object response) {
                    submitEngagement();
                }
            }, new ErrorCallback() {
                @Override
                public void onError(BaseResponse response) {
                    // Token failure: report it, then clear the flag and the queue so a later send
                    // starts fresh.
                    if (errorListener != null) {
                        errorListener.onError(response);
                    }
                    inProgress = false;
                    pendingMessages.clear();
                }
            });
        } else {
            submitEngagement();
        }
    }

    public final void setInitialMessage(String msg) {
        this.initialMessage = msg;
    }

    public final void setOpener(String opener) {
        this.opener = opener;
    }

    private void submitEngagement() {
        try {
            // A validation failure clears inProgress before rethrowing, so the caller can fix the
            // fields and call send again.
            validateFields();
        } catch (IllegalArgumentException e) {
            inProgress = false;
            throw e;
        }

        // Stored on the singleton before the request goes out, so they stay set even if the start
        // later fails.
        NuanMessaging.getInstance().setGroupId(agentGroupId);
        NuanMessaging.getInstance().setBusinessUnitId(businessUnitId);

        // Fixed parameters come first and addQueryParams appends the optional ones after them;
        // launchType must be non-null because getType is called on it here.
        Uri.Builder builder = Uri.parse(NuanMessaging.getInstance().getApiUrl() + "/engagementAPI/v1/customer/engagement")
                .buildUpon()
                .appendQueryParameter("siteID", siteId)
                .appendQueryParameter("businessUnitID", businessUnitId)
                .appendQueryParameter("agentGroupID", agentGroupId)
                .appendQueryParameter("InitialMessage", initialMessage)
                .appendQueryParameter("output", "JSON")
                .appendQueryParameter("launchType", launchType.getType())
                .appendQueryParameter("businessRuleID", businessRuleId);

        // The agent group is recorded as a session tag and the business unit as a note on every
        // attempt, before the outcome is known.
        profile.getTags().add(agentGroupId);
        profile.getNotes().add(businessUnitId);

        addQueryParams(builder);

        // Method 0 is GET, so all engagement values travel in the query string.
        StringRequest request = new StringRequest(
                0,
                builder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result)
                    {
                        try {
                            JSONObject obj = new JSONObject(result);
                            TextResponse response = new TextResponse();
                            // The status field becomes the response text; a missing status,
                            // customerID or engagementID throws JSONException, which is handled
                            // below.
                            response.setText(obj.getString("status"));
                            response.setStatusCode(200);
                            response.setBody(obj);

                            // Cleared before any listener runs, so a send made from inside a
                            // listener starts a new request instead of being queued.
                            inProgress = false;

                            // Only a status other than "denied" marks the engagement as started; a
                            // denied response still reaches successListener with "denied" as its
                            // text.
                            if (!response.getText().equals("denied")) {
                                NuanMessaging.getInstance().setCustomerId(obj.getString("customerID"));
                                NuanMessaging.getInstance().setEngagementId(obj.getString("engagementID"));
                                NuanMessaging.getInstance().setSiteId(siteId);
                                NuanMessaging.getInstance().setChatProgressState(true);
                                profile.setStartTime(System.currentTimeMillis());
                                profile.setSessionId(obj.getString("engagementID"));
                                profile.setLastActivity(System.currentTimeMillis());

                                ProfileManager manager = ProfileManager.getInstance();
                                if (manager.getProfile() != null) {
                                    // The session is attached only when a profile is loaded;
                                    // otherwise it is stored in no profile.
                                    manager.getProfile().getSessions().getSessions().add(profile);
                                }
                                NuanMessaging.getInstance().getChatListener().onEngagementStarted();
                            }

                            if (successListener != null)
                                successListener.onResponse(response);

                            if (!response.getText().equals("denied")) {
                                // Queued messages go out only after successListener has run, in
                                // the order send queued them.
                                for (String msg : pendingMessages) {
                                    NuanMessaging.getInstance().sendChatLine(msg);
                                }

                                pendingMessages.clear();
                            }
                        }
                        catch (JSONException ex)
                        {
                            // Malformed JSON or a missing key: log it, reset state and report a
                            // made-up 500 to the error listener.
                            Log.e("Nuance MessagingAPI", ex.getMessage());
                            inProgress = false;
                            pendingMessages.clear();
                            if (errorListener != null)
                                errorListener.onError(new BaseResponse().setStatusCode(500));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        BaseResponse response = new BaseResponse();
                        // With no network response, as on a timeout or no connection, 500 is
                        // reported; otherwise the real HTTP status is passed on.
                        if (error.networkResponse != null)
                        {
                            response.setStatusCode(error.networkResponse.statusCode);
                            // 401 is the only status that also clears the stored access token.
                            if (response.getStatusCode() == 401)
                            {
                                NuanMessaging.getInstance().getTokenService().setAccessToken(null); // invalidate the token
                            }
                        }
                        else
                        {
                            response.setStatusCode(500);
                        }

                        if (errorListener != null)
                            errorListener.onError(response);

                        inProgress = false;
                        pendingMessages.clear();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                // The token is read when Volley builds the headers, not when the request object is
                // made.
                HashMap headers = new HashMap();
                headers.put("Authorization", "Bearer " + NuanMessaging.getInstance().getAccessToken());
                return headers;
            }
        };

        // Zero initial timeout and no retries: one attempt only.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0F));
        request.setTag("CHAT_TAG");
        NuanMessaging.getInstance().getRequestQueue().add(request);
    }

    /**
     * The five fields checked must all be non-null; an empty string in any of them throws
     * IllegalArgumentException.
     */
    private void validateFields() {
        if (siteId.isEmpty() ||
                agentGroupId.isEmpty() ||
                initialMessage.isEmpty() ||
                businessUnitId.isEmpty() ||
                businessRuleId.isEmpty()
                ) {
            throw new IllegalArgumentException("Missing required fields.");
        }
    }

    /**
     * Appends only the optional values that are set: strings when non-null and non-empty, numbers
     * when non-zero. It also writes the channel, status and agent attributes into the session.
     */
    protected void addQueryParams(Uri.Builder builder) {
        if (launchPageMarker != null && !launchPageMarker.isEmpty()) {
            profile.setChannel(launchPageMarker);
            builder.appendQueryParameter("launchPageMarker", launchPageMarker);
        }
        // automatonFields is sent only when automatonId is non-zero as well.
        if (automatonId != 0) {
            builder.appendQueryParameter("automatonID", Long.toString(automatonId));
            if (automatonFields != null) {
                builder.appendQueryParameter("automatonFields", automatonFields);
            }
        }
        if (opener != null && !opener.isEmpty()) {
            builder.appendQueryParameter("opener", opener);
        }
        if (pageId != 0) {
            builder.appendQueryParameter("pageID", Long.toString(pageId));
        }
        if (priority != 0) {
            builder.appendQueryParameter("priority", Long.toString(priority));
        }
        if (queueMessagingSpecId != 0) {
            builder.appendQueryParameter("queueMessagingSpecID", Long.toString(queueMessagingSpecId));
        }
        // Double.toString turns, for example, 0.75 into "0.75"; exactly 0 is not sent.
        if (queueThreshold != 0) {
            builder.appendQueryParameter("queueThreshold", Double.toString(queueThreshold));
        }
        if (scriptId != null && !scriptId.isEmpty()) {
            builder.appendQueryParameter("scriptID", scriptId);
        }

        if (NuanMessaging.getInstance().getCustomerName() != null)
        {
            builder.appendQueryParameter("customerName", NuanMessaging.getInstance().getCustomerName());
        }

        // The device type is always the fixed value "CEAPI", and the same value is stored as the
        // session status.
        builder.appendQueryParameter("deviceType", "CEAPI");
        profile.setStatus("CEAPI");

        // Entries with empty values are skipped and the rest are joined as key,value pairs
        // separated by semicolons. For example, {dept=sales, lang=en, tier=} gives
        // "dept,sales;lang,en", with pair order following HashMap iteration.
        if (agentAttributes != null) {
            StringBuilder attrs = new StringBuilder();
            int i = 0;
            ProfileProperties props = profile.getContext();

            // The session context is created on first use so attributes have somewhere to go.
            if (props == null)
            {
                props = new ProfileProperties();
                profile.setContext(props);
            }

            for (Map.Entry entry : agentAttributes.entrySet()) {
                String value = agentAttributes.get(entry.getKey());
                if (!value.isEmpty()) {
                    // i counts only the pairs kept, so no semicolon comes before the first pair
                    // even when earlier entries were skipped.
                    if (i > 0) {
                        attrs.append(";");
                    }
                    attrs.append(entry.getKey());
                    attrs.append(",");
                    attrs.append(value);
                    props.addProperty((String)entry.getKey(), value);
                    i++;
                }
            }
            // Appended even when every value was empty, which gives an empty agentAttributes
            // parameter.
            builder.appendQueryParameter("agentAttributes", attrs.toString());
        }

        // add the customerID
        NuanMessaging engine = NuanMessaging.getInstance();

        String customerId = engine.getCustomerId();
        // Sent when the singleton already holds a customer ID, such as one stored by an earlier
        // successful start.
        if (customerId != null) {
            builder.appendQueryParameter("customerID", customerId);
        }

        // Parameters used only for async engagements; each is sent only when a value is available.
        if (this.asyncEngagement) {
            builder.appendQueryParameter("isAsyncEngagement", "true");

            // add push notification id if applicable
            String pushId = engine.getFcmToken();
            if (pushId != null) {
                builder.appendQueryParameter("pushNotificationDeviceID", pushId);
            }

            HashMap<String, String> uniqueIds = ProfileManager.getInstance().getUniqueIds();
            // Uses the same key,value;key,value format as agentAttributes, but empty values are
            // kept.
            if (uniqueIds != null && uniqueIds.size() > 0)
            {
                StringBuilder pIds = new StringBuilder();
                int i = 0;
                for (Map.Entry<String, String> entry : uniqueIds.entrySet())
                {
                    if (i > 0)
                        pIds.append(";");

                    pIds.append(entry.getKey());
                    pIds.append(",");
                    pIds.append(entry.getValue());
                    i++;
                }

                builder.appendQueryParameter("persistentCustomerId", pIds.toString());
            }

            if (PreferenceStore.getInitialCustomerId() != null)
            {
                builder.appendQueryParameter("initialCustomerID", PreferenceStore.getInitialCustomerId());
            }
        }
    }

    public final boolean getInProgress() {
        return inProgress;
    }

    /**
     * Lets other code queue a chat line to send after a successful start, for example while
     * getInProgress returns true.
     */
    public final void addPendingMessage(String msg) {
        pendingMessages.add(msg);
    }

    /**
     * A response that arrives later still updates shared state and sends queued messages, but
     * reports to no callback.
     */
    public final void clearListeners() {
        this.successListener = null;
        this.errorListener = null;
    }
}
