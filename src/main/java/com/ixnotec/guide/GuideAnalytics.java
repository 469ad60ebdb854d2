/*
 * Builds analytics events as JSON objects and posts them to the tag server's logging endpoint.
 * Each event starts as a copy of the shared baseEventData, which GuideManager.setEngageParams
 * fills, and gets event-specific keys added. The public log methods read the current automaton
 * through GuideManager, so setEngageParams and a parsed configuration must both exist before any
 * of them is called. Sending is fire-and-forget: both the success and the error callbacks do
 * nothing.
 */
package com.ixnotec.guide;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixnotec.chat.NuanMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GuideAnalytics {
    /**
     * Fields common to every event, replaced on each setEngageParams call; stays null until the
     * first call, and copying a null here throws NullPointerException.
     */
    static JSONObject baseEventData;

    public static void logAutomatonStarted(String initialNode, String questions) {
        AutomatonInfo automatonInfo = GuideManager.getInstance().getAutomatonInfo();
        JSONArray events = new JSONArray();

        // One JSONException abandons the whole batch, so either all three start events are sent or
        // none are.
        try {
            // engagement requested log
            JSONObject event0 = new JSONObject(baseEventData.toString());
            event0.put("_domain", "engagement");
            event0.put("evt", "requested");
            event0.put("automaton.automatonID", automatonInfo.getId());
            // The fixed indices keep the order as engagement requested, automaton started, then
            // content sent.
            events.put(0, event0);

            // automaton started log
            JSONObject event1 = new JSONObject(baseEventData.toString());
            event1.put("_domain", "automaton");
            event1.put("evt", "started");
            event1.put("automatonID", automatonInfo.getId());
            event1.put("automatonName", automatonInfo.getName());
            event1.put("type", automatonInfo.getType());
            // Puts "br," in front of the business rule id; when no brID was given the base holds
            // -1, giving "br,-1".
            event1.put("automatonStartedBy", "br," + baseEventData.get("businessRuleID"));
            event1.put("startedIn", "chat");
            events.put(1, event1);

            // content sent to customer log
            events.put(2, buildContentSentEvent(automatonInfo.getId(), initialNode, questions));

            sendLogEvents(events);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the content-sent event of a node that a transition showed.
     */
    public static void logContentSent(String node, String questions) {
        JSONArray events = new JSONArray();
        // Same event as the third one sent on start, but for a node reached later, sent alone.
        events.put(buildContentSentEvent(GuideManager.getInstance().getAutomatonInfo().getId(), node, questions));
        sendLogEvents(events);
    }

    /**
     * On JSONException the stack trace is printed and whatever was built so far is returned, which
     * is null if the copy of the base itself failed.
     */
    private static JSONObject buildContentSentEvent(String id, String initialNode, String questions) {
        JSONObject contentSentToCustomerEvent = null;
        try {
            contentSentToCustomerEvent = new JSONObject(baseEventData.toString());
            contentSentToCustomerEvent.put("_domain", "automaton");
            contentSentToCustomerEvent.put("evt", "contentSentToCustomer");
            contentSentToCustomerEvent.put("automatonID", id);
            contentSentToCustomerEvent.put("custom.decisiontree.nodeID", initialNode);
            contentSentToCustomerEvent.put("custom.decisiontree.questions", questions);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contentSentToCustomerEvent;
    }

    public static void logAutomatonEnded(String lastNode) {
        AutomatonInfo automatonInfo = GuideManager.getInstance().getAutomatonInfo();

        try {
            JSONObject event = new JSONObject(baseEventData.toString());
            event.put("_domain", "automaton");
            event.put("evt", "ended");
            event.put("automatonID", automatonInfo.getId());
            event.put("automatonName", automatonInfo.getName());
            event.put("type", automatonInfo.getType());
            event.put("custom.decisiontree.nodeID", lastNode);
            // The outcome fields are fixed constants, whatever node the guide ended on.
            event.put("automaton.outcomeType", "Refused");
            event.put("automaton.outcome", "Customer closed Guide screen");

            JSONArray events = new JSONArray();
            events.put(0, event);
            sendLogEvents(events);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void sendLogEvents(final JSONArray events) {
        // The target is the tag server base URL followed by the logging path.
        StringBuilder sb = NuanMessaging.getInstance().getTagServerUrl().append("/tagserver/logging/logDataEvtList");
        StringRequest request = new StringRequest(Request.Method.POST, sb.toString(), new Response.Listener() {
            @Override
            public final void onResponse(Object response) {
                // nothing to do on success
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                // nothing to do on error
            }
        }) {
            @Override
            protected final Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("stringifiedDataArray", events.toString());
                return map;
            }

            @Override
            public final String getBodyContentType() {
                // Matches the form-encoded body built by getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Only queues the request; the method returns before anything is sent.
        NuanMessaging.getInstance().getRequestQueue().add(request);
    }
}
