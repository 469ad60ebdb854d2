/*
 * Process-wide singleton that connects the configuration service, the rendering engine and the
 * expression evaluator. fetchGuideConfigs starts a download and parse, and getAutomatonInfo
 * returns what that parse filled in. setEngageParams builds the base fields that GuideAnalytics
 * copies into every event, so it must run before any analytics call.
 */
package com.ixnotec.guide;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.guide.jexpp.ExpressionEvaluator;
import com.ixnotec.guide.render.util.EnableStateHandler;
import com.ixnotec.guide.render.util.VisibilityHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideManager implements Serializable {
    private GuideConfigService guideRestService;
    private HashMap<String, String> engageParams;
    private RenderingEngine renderingEngine;

    //  Evaluator for guard condition expressions
    private ExpressionEvaluator evaluator;


    /**
     * Volatile so that a thread reading a non-null instance also sees it fully constructed.
     */
    private volatile static GuideManager instance;

    private GuideManager() {
        guideRestService = new GuideConfigService();
        renderingEngine = new RenderingEngine();
        evaluator = new ExpressionEvaluator();
    }

    public static GuideManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (GuideManager.class) {
                if (instance == null) {
                    instance = new GuideManager();
                }
            }
        }

        return instance;
    }

    public final void fetchGuideConfigs(String initState, ResponseCallback<BaseResponse> onSuccess, ErrorCallback onError) {
        guideRestService.getGuideConfigs(initState, onSuccess, onError);
    }

    public final AutomatonInfo getAutomatonInfo() {
        return guideRestService.getAutomaton();
    }

    public final RenderingEngine getRenderingEngine() {
        return renderingEngine;
    }

    public final String getCurrentState() {
        return renderingEngine.getCurrentState();
    }

    /**
     * Clears the listeners of both handler singletons; static, so it works without the manager
     * instance.
     */
    public static void resetHandlers() {
        EnableStateHandler.getInstance().clearListeners();
        VisibilityHandler.getInstance().clearListeners();
    }

    public final boolean evaluateCondition(String condition) {
        // Removes every double quote, inner ones included, then trims: ' "a == 1" ' becomes 'a ==
        // 1'.
        condition = condition.replace("\"", "").trim();

        ArrayList testCases = new ArrayList<>();

        Object result = evaluator.evaluate(condition, testCases);

        // The evaluator's result is read as a String; only "true", ignoring case, gives true, and
        // null or any other text gives false.
        return Boolean.valueOf((String) result);
    }

    public final void setEngageParams(HashMap<String, String> engageParams) {
        this.engageParams = engageParams;
        // Read back through the singleton, which is this same object.
        HashMap<String, String> params = getInstance().engageParams;
        // A new base object each call, so events built later use the new values.
        GuideAnalytics.baseEventData = new JSONObject();
        try {
            GuideAnalytics.baseEventData.put("siteID", params.get("siteID"));
            GuideAnalytics.baseEventData.put("businessUnitID", params.get("buID"));
            GuideAnalytics.baseEventData.put("agentGroupID", params.get("agID"));
            // A missing customer id is sent as an empty string.
            GuideAnalytics.baseEventData.put("customerID", NuanMessaging.getInstance().getCustomerId() != null ? NuanMessaging.getInstance().getCustomerId() : "");
            // A missing pageID or brID is stored as the number -1, not as a string; a missing brID
            // makes the started event's automatonStartedBy read "br,-1".
            GuideAnalytics.baseEventData.put("pageID", params.get("pageID") != null ? params.get("pageID") : -1);
            GuideAnalytics.baseEventData.put("visitorAttributes", "deviceType,Android");
            GuideAnalytics.baseEventData.put("businessRuleID", params.get("brID") != null ? params.get("brID") : -1);
            GuideAnalytics.baseEventData.put("automatonType", "native_automaton");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
