package com.ixnotec.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixnotec.call.NuanceCallActivity;
import com.ixnotec.chat.components.NuanceMessagingActivity;
import com.ixnotec.chat.constants.CustomerActivity;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.request.EngagementBuilder;
import com.ixnotec.chat.request.StartEngagementRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chat.response.GetMessageResponse;
import com.ixnotec.chat.response.TextResponse;
import com.ixnotec.chat.span.ElementAttributes;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResourceReference;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.callback.WindowStateListener;
import com.ixnotec.util.AudioPlayer;
import com.ixnotec.profile.ProfileManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The type Nuance Messaging.
 */
public class NuanMessaging implements Serializable {
    /**
     * volatile is required for the double-checked locking in getInstance; without it another
     * thread could see a partly constructed instance.
     */
    private static volatile NuanMessaging instance = null;
    /**
     * The setting ("http://host:port") that, when set, takes the place of the api, auth, ft and tag
     * hosts built from the data centre and tag server name.
     */
    public static final String SERVER_SETTING = "chat.server.url";
    // Data centers served under the touchcommerce.com domain.
    private String[] DCS = {"west", "east", "eu1", "lax1", "aus"};
    private RequestQueue requestQueue;
    private WebView webView;
    private AccessTokenRequest tokenService;
    private StartEngagementRequest engage;
    private ChatLineMessage sendTextService;
    private MessagePoller getMessageAPI;
    private CloseChatRequest closeChat;
    private TypingNotifier typingService;
    private FileUploadMessage fileUploadMessageService;
    private CustomerMessageSender systemMessageService;
    private NuanceCallService nuanceCallService;
    private ResourceReference recRef;
    private String fcmToken;
    private String dataCenter;
    /**
     * Starts false. While it is false, isChatInProgress reloads it from the "chatstate"
     * preference, so a chat can survive a process restart.
     */
    private Boolean chatProgressState = false;
    public String appVersion;
    private int fcmAttempts;
    private String customerID;
    private String engagementID;
    private String agentID;
    private String groupID;
    private String businessUnitID;
    private ArrayList<String> wvDomains;
    private String customerName;
    /**
     * Set while a close is pending so that isChatInProgress reports false at once, before the
     * server replies. Cleared again by setChatProgressState(false).
     */
    boolean isBeingClosed = false;
    //sec
    private int timeout = 180;
    private String surveyURL;
    private String transcriptRemoteUserInterfaceUrl;

    /**
     * This method is to retrieve Nuance Messaging transcript url.
     *
     * @return the transcript url
     */
    public final String getTranscriptUrl() {
        return transcriptRemoteUserInterfaceUrl;
    }

    private NuanMessaging() {
        // Once the singleton exists, any further construction throws, so getInstance is the only
        // way to obtain it.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the" +
                    " single instance of NuanChats");
        }
    }

    private WindowStateListener windowStateListener;
    private String siteID;

    /**
     * This method is to retrieve Nuance Messaging Object.
     *
     * @return the instance
     */
    public static NuanMessaging getInstance() {
        // The outer check skips the lock once the instance exists. The inner check, made under the
        // lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (NuanMessaging.class) {
                if (instance == null) {
                    instance = new NuanMessaging();
                }
            }
        }

        return instance;
    }


    private boolean isBridgeUsed;

    private CALLTYPE calltype;

    /**
     * This Enum is used to set the call type.
     */
    public enum CALLTYPE {
        /**
         * None calltype.
         */
        NONE,
        /**
         * Audio calltype.
         */
        AUDIO,
        /**
         * Video calltype.
         */
        VIDEO
    }

    /**
     * This method is to launch Nauance Messaging
     *
     * @param context      the context
     * @param engageParams the engage params
     * @param dataPass     the data pass
     */
    public final void launchMessaging(Context context, HashMap<String, String> engageParams,
                                      HashMap<String, String> dataPass) {
        // tokenService is only created by initialize(), so this rejects launches made before
        // initialize().
        if (tokenService == null) {
            throw new IllegalArgumentException("you must initialize NuanMessaging before" +
                    " launching Activity.");
        }

        if (tokenService == null) {
            throw new IllegalArgumentException("you must initialize NuanMessaging before" +
                    " launching Activity.");
        }

        // No FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity. Both maps are
        // Serializable HashMaps carried as extras under these keys.
        final Intent intent = new Intent(context, NuanceMessagingActivity.class);
        intent.putExtra("engageParams", engageParams);
        intent.putExtra("dataPass", dataPass);
        context.startActivity(intent);
    }

    /**
     * This method is to get the Nuance Messaging token.
     * @return the token service
     */
    public final AccessTokenRequest getTokenService() {
        return tokenService;
    }

    /**
     * This method is to get the Nuance Messaging queue.
     *
     * @return the request queue
     */
    public final RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * This method is to get the Nuance Messaging ProfileManager.
     *
     * @return the profile manager
     */
    public static ProfileManager getProfileManager() {
        return ProfileManager.getInstance();
    }

    /**
     * This method is to request the Nuance Messaging AccessToken.
     *
     * @param tokenListener the token listener
     * @param errorListener the error listener
     */
    public final void requestAccessToken(ResponseCallback<BaseResponse> tokenListener,
                                         ErrorCallback errorListener) {
        // Throws NullPointerException before initialize(). If either credential is missing, this
        // only logs and neither listener is called.
        if (tokenService.getClientId() != null && tokenService.getClientSecret() != null) {
            tokenService.requestToken(tokenListener, errorListener);
        } else {
            Log.e("Nuance MessagingAPI", "Unable to perform this request as Nuance SDK has not " +
                    "initialized");
        }
    }

    /**
     * This method is to get the Nuance Messaging ApiUrl.
     *
     * @return the api url
     */
    public final String getApiUrl() {
        if (System.getProperty(SERVER_SETTING) != null) return System.getProperty(SERVER_SETTING);
        StringBuilder url = new StringBuilder("https://api");
        url.append("-").append(dataCenter);
        if (Arrays.asList(DCS).contains(dataCenter)) {
            url.append(".touchcommerce.com");
        } else {
            url.append(".digital.ixnotec.com");
        }
        return url.toString();
    }

    /**
     * This method is to get the Nuance Messaging authumUrl.
     *
     * @return the auth url
     */
    public final String getAuthUrl() {
        if (System.getProperty(SERVER_SETTING) != null) return System.getProperty(SERVER_SETTING);
        // Same host rule as getApiUrl, with the "auth" prefix.
        StringBuilder url = new StringBuilder("https://auth");
        url.append("-").append(dataCenter);
        if (Arrays.asList(DCS).contains(dataCenter)) {
            url.append(".touchcommerce.com");
        } else {
            url.append(".digital.ixnotec.com");
        }
        return url.toString();
    }

    /**
     * This method is to get the Nuance Messaging fileTransferUrl.
     *
     * @return the fileTransferUrl url
     */
    public final String getFtUrl() {
        if (System.getProperty(SERVER_SETTING) != null) return System.getProperty(SERVER_SETTING);
        // Same host rule as getApiUrl, with the "ft" prefix.
        StringBuilder url = new StringBuilder("https://ft");
        url.append("-").append(dataCenter);
        if (Arrays.asList(DCS).contains(dataCenter)) {
            url.append(".touchcommerce.com");
        } else {
            url.append(".digital.ixnotec.com");
        }
        return url.toString();
    }

    private String tagServerName;

    /**
     * This method is to get the Nuance Messaging TagServerUrl.
     *
     * @return the tag server url
     */
    public final StringBuilder getTagServerUrl() {
        if (System.getProperty(SERVER_SETTING) != null) return new StringBuilder(System.getProperty(SERVER_SETTING));
        return new StringBuilder("https://").append(tagServerName).append(".inq.com");
    }

    /**
     * This method is to get the Nuance Messaging context.
     *
     * @return the context
     */
    public final Context getContext() {
        return context;
    }

    private Context context;

    /**
     * This method is to get the Nuance Messaging AccessToken.
     *
     * @return the access token
     */
    public final String getAccessToken() {
        // Throws NullPointerException before initialize().
        return tokenService.getAccessToken();
    }

    /**
     * This method is to set the Nuance Messaging CustomerId.
     *
     * @param customerId the customer id
     */
    public final void setCustomerId(final String customerId) {
        this.customerID = customerId;
        // Persisted so the value outlives the process. getCustomerId falls back to the store when
        // the field is null.
        PreferenceStore.putString("custID", this.customerID);
    }

    /**
     * This method is to set the Nuance Messaging EngagementId.
     * @param engagementId the engagement id
     */

    public final void setEngagementId(final String engagementId) {
        this.engagementID = engagementId;
        PreferenceStore.putString("engID", this.engagementID);
    }

    /**
     * This method is to get the Nuance Messaging CustomerId
     *
     * @return the customer id
     */
    public final String getCustomerId() {
        // Lazy reload from the store. If nothing is stored, the field stays null and the store is
        // read again on every call.
        if (customerID == null) {
            customerID = PreferenceStore.getString("custID");
        }
        return customerID;
    }

    /**
     * This method is to get the Nuance Messaging SiteId
     *
     * @return the site id
     */
    public final String getSiteId() {
        if (siteID == null) {
            siteID = PreferenceStore.getString("siteID");
        }
        return siteID;
    }

    /**
     * This method is to set the Nuance Messaging SiteId
     *
     * @param siteId the site id
     */
    public final void setSiteId(String siteId) {
        this.siteID = siteId;
        PreferenceStore.putString("siteID", this.siteID);
    }

    /**
     * This method is to get the Nuance Messaging EngagementId
     *
     * @return the engagement id
     */
    public final String getEngagementId() {
        if (engagementID == null) {
            engagementID = PreferenceStore.getString("engID");
        }
        return engagementID;
    }


    /**
     * This method is to get the Nuance Messaging AgentId
     *
     * @return the agent id
     */
    public final String getAgentId() {
        if (agentID == null) {
            agentID = PreferenceStore.getString("agtID");
        }
        return agentID;
    }

    /**
     * This method is to set the Nuance Messaging AgentId
     *
     * @param agentId the agent id
     */
    public final void setAgentId(Object agentId) {
        // Takes Object but casts it: a non-String throws ClassCastException. null is accepted and
        // is how setChatProgressState clears it.
        this.agentID = (String) agentId;
        PreferenceStore.putString("agtID", this.agentID);
    }

    /**
     * This method is to get the Nuance Messaging groupId
     *
     * @return the group id
     */
    public final String getGroupId() {
        if (groupID == null) {
            groupID = PreferenceStore.getString("grpID");
        }
        return groupID;
    }

    /**
     * This method is to set the Nuance Messaging groupId
     *
     * @param groupId the group id
     */
    public final void setGroupId(String groupId) {
        this.groupID = groupId;
        PreferenceStore.putString("grpID", this.groupID);
    }

    /**
     * This method is to set the Nuance Messaging businessUnitId
     *
     * @param businessUnitId the  businessUnitId
     */

    public final void setBusinessUnitId(String businessUnitId) {
        this.businessUnitID = businessUnitId;
        PreferenceStore.putString("buID", this.businessUnitID);
    }

    /**
     * This method is to get the Nuance Messaging businessUnitId
     *
     * @return the businessUnitId
     */
    public final String getBusinessUnitId() {
        if (businessUnitID == null) {
            businessUnitID = PreferenceStore.getString("buID");
        }
        return businessUnitID;
    }

    /**
     * This method is to get the Launch Request
     *
     * @return the launch request
     */
    public final LaunchRequest getLaunchRequest() {
        // Returns null when engage is null. Throws ClassCastException if engage holds a request
        // that is not a LaunchRequest.
        return (LaunchRequest) engage;
    }

    /**
     * This method is to set the StartEngagementRequest.
     *
     * @param engage the engage
     */
    public final void setEngage(final StartEngagementRequest engage) {
        this.engage = engage;
    }


    /**
     * This method is to start the Engagement.
     *
     * @param engageParams    the engage params
     * @param preChatRequired the pre chat required
     * @param tokenListener   the token listener
     * @param errorListener   the error listener
     */
    public final void startEngagement(final HashMap<String, String> engageParams,
                                      final HashMap<String, String> preChatRequired,
                                      final ResponseCallback<TextResponse> tokenListener,
                                      final ErrorCallback errorListener) {

        // engageParams must not be null. A missing siteID, buID, agID or brID passes null to the
        // builder. The initial message is always the empty string.
        EngagementBuilder.EngagementOptions launchBuilder =
                new LaunchRequest.LaunchBuilder()
                        .withSiteId(engageParams.get("siteID"))
                        .withBusinessUnitId(engageParams.get("buID"))
                        .withAgentGroupId(engageParams.get("agID"))
                        .withBusinessRuleId(engageParams.get("brID"))
                        .withInitialMessage("");

        if (engageParams.containsKey("openerText")) {
            launchBuilder.setOpener(engageParams.get("openerText"));
        }
        if (engageParams.containsKey("brName")) {
            launchBuilder.setLaunchPageMarker(engageParams.get("brName"));
        }
        // Numeric values are parsed with Long.valueOf, and non-numeric text throws
        // NumberFormatException. autoDataPass is only applied when autoID is present.
        if (engageParams.containsKey("autoID")) {
            launchBuilder.setAutomatonId
                    (Long.valueOf(engageParams.get("autoID")));
            if (engageParams.containsKey("autoDataPass")) {
                launchBuilder.setAutomatonFields(engageParams.get("autoDataPass"));
            }
        }

        // Same parsing rule: a present but non-numeric value throws NumberFormatException.
        if (engageParams.containsKey("pageID")) {
            launchBuilder.setPageId(Long.valueOf(engageParams.get("pageID")));
        }
        if (engageParams.containsKey("priority")) {
            launchBuilder.setPriority(Long.valueOf(engageParams.get("priority")));
        }
        if (engageParams.containsKey("qmSpecID")) {
            launchBuilder.setQueueMessagingSpecId(Long.valueOf(engageParams.get("qmSpecID")));
        }
        if (engageParams.containsKey("qt")) {// Double
            launchBuilder.setQueueThreshold(Double.valueOf(engageParams.get("qt")));
        }
        if (engageParams.containsKey("scriptID")) {
            launchBuilder.setScriptId(engageParams.get("scriptID"));
        }

        // Boolean.valueOf yields true only for "true" in any letter case; every other value gives
        // false.
        if (engageParams.containsKey("isAsyncEngagement")) {
            launchBuilder.setAsyncEngagement
                    (Boolean.valueOf(engageParams.get("isAsyncEngagement")));
        }

        if (preChatRequired != null) {
            launchBuilder.setAgentAttributes(preChatRequired);
        }

        // A missing name passes null. setCustomerName only persists non-empty names.
        setCustomerName(engageParams.get("customerName"));

        launchBuilder.setSuccessListener(tokenListener);
        launchBuilder.setErrorListener(errorListener);

        // This only builds and stores the request; nothing in this method sends it.
        this.engage = (StartEngagementRequest) launchBuilder.build();

    }

    /**
     * This method is to send messages of Nuance Messaging.
     *
     * @param text          the text
     * @param tokenListener the token listener
     * @param errorListener the error listener
     */
    public final void sendMessage(final String text,
                                  final ResponseCallback<BaseResponse> tokenListener,
                                  final ErrorCallback errorListener) {
        // Throws NullPointerException before initialize().
        sendTextService.sendChatLine(text, tokenListener, errorListener);
    }
    /**
     * This method is to send File of Nuance Messaging.
     * @param filePath     the file path
     * @param tokenListener the token listener
     * @param errorListener the error listener
     */

    public final void sendFile(final String filePath,
                               final ResponseCallback<BaseResponse> tokenListener,
                               final ErrorCallback errorListener) {

        // Created lazily on first use and then reused for later files.
        if (fileUploadMessageService == null) {
            fileUploadMessageService = new FileUploadMessage();
        }
        fileUploadMessageService.sendFile(filePath, tokenListener, errorListener);

    }
    /**
     * This method is to send System Messages of Nuance Messaging.
     * @param message       the message data
     * @param errorListener the error listener
     */
    public final void sendSystemMessage(final String message,
                                        final ErrorCallback errorListener) {

        if (systemMessageService == null) {
            systemMessageService = new CustomerMessageSender();
        }
        Log.i("Nuan", "sendSystemMessage: " + message);
        systemMessageService.sendMessage(message, errorListener);
    }

    /**
     * This method is to send Activity.
     * @param customerActivity the customeractivity
     * @param tokenListener    the token listener
     * @param errorListener    the error listener
     */

    public final void sendActivity(final CustomerActivity customerActivity,
                                   final ResponseCallback<BaseResponse> tokenListener,
                                   final ErrorCallback errorListener) {

        if (customerActivityService == null) {
            customerActivityService = new CustomerActivityRequest();
        }

        customerActivityService.sendActivity(customerActivity, tokenListener, errorListener);
    }

    /**
     * This method is to send AutomationMessage.
     * @param au the elementAttributes
     */

    public static void sendAutomationMessage(final ElementAttributes au) {
        // au must not be null. Both listeners are null, so the outcome is never reported to a
        // caller.
        new AutomationChatRequest(au).sendChatLine(au.getText(), null, null);
    }

    private CustomerActivityRequest customerActivityService;

    /**
     * This method is to send a chat line.
     *
     * @param text the text
     */
    public final void sendChatLine(final String text) {
        sendTextService.sendChatLine(text, null, null);
    }

    /**
     * This method is to close the chat.
     *
     * @param tokenListener the token listener
     * @param errorListener the error listener
     */
    public final void closeChat(ResponseCallback<BaseResponse> tokenListener,
                                ErrorCallback errorListener) {

        // The chat is closed inside the web page first: evaluateJavascript on API 19 and later, a
        // javascript: URL before that. Exceptions are only logged so that the server-side close
        // below still runs.
        if (isBridgeUsed) {
            if (webView != null) {
                try {
                    if (Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(
                                "window.top.inqFrame.Inq.FlashPeer.closeChat();",
                                null);
                    } else {
                        webView.loadUrl("javascript:window.top.inqFrame.Inq.FlashPeer.closeChat();");
                    }
                } catch (Exception e) {
                    Log.e("@@@", e.getMessage());
                }
            }
        }
        // Makes isChatInProgress return false immediately while the close request is still in
        // flight.
        if (isChatInProgress()) {
            isBeingClosed = true;
        }
        // Pending survey-tagged requests are dropped before the close request is queued.
        requestQueue.cancelAll("SUR_TAG");
        this.closeChat.sendCloseRequest(tokenListener, errorListener);
    }

    /**
     * This method is to send the typing state.
     * @param isTyping the is typing
     * @throws IllegalStateException the illegal state exception
     */
    public final void setTyping(final boolean isTyping) throws IllegalStateException {
        // Throws NullPointerException before initialize().
        this.typingService.setTyping(isTyping);
    }

    /**
     * This method will return true if chat in progress.
     *
     * @return the boolean
     */
    public final Boolean isChatInProgress() {
        // The order matters. A pending close wins first, then state is reloaded from the store,
        // then the timeout and engagement ID checks run.
        if (isBeingClosed) {
            return false;
        }
        if (!this.chatProgressState) {
            String isChatProgress = PreferenceStore.getString("chatstate");
            // Any stored value other than "true" in some letter case gives false.
            this.chatProgressState = isChatProgress == null ?
                    Boolean.valueOf("false") : Boolean.valueOf(isChatProgress);
        }
        if (this.chatProgressState) {
            // lastGet holds epoch milliseconds. Example: 200000 ms ago gives 200 s, which is at
            // least the 180 s timeout, so the chat is ended. Non-numeric text throws
            // NumberFormatException.
            String lastGetRequsttime = PreferenceStore.getString("lastGet");
            if (lastGetRequsttime != null &&
                    !lastGetRequsttime.isEmpty()) {
                long requestTime = Long.valueOf(lastGetRequsttime);
                //convert to seconds
                if ((System.currentTimeMillis() - requestTime) / 1000 >= timeout) {
                    setChatProgressState(false);
                    return false;
                }
            }

            // With no engagement ID the chat is reported over and the stored state becomes
            // "false".
            if (getEngagementId() == null) {
                PreferenceStore.putString("chatstate", "false");
                return false;
            }
        }
        return this.chatProgressState;
    }

    /**
     * This method is to set the Chat ProgressState
     *
     * @param chatProgressState the chat progress state
     */
    public final void setChatProgressState(Boolean chatProgressState) {
        // Passing false tears the chat down. setEngagementId(null) runs before closeChat below, so
        // sendCloseRequest finds no engagement ID and sends nothing, and this method is not
        // re-entered.
        this.chatProgressState = chatProgressState;
        if (!this.chatProgressState) {
            setEngagementId(null);
            setAgentId(null);
            setSiteId(null);
            // Throws NullPointerException before initialize().
            requestQueue.cancelAll("CHAT_TAG");
            getMessageAPI.onCancelled();
            clearPreferences();

            ProfileManager.getInstance().endEngagement();
            if (webView != null) {
                closeChat(null, null);
            }
            // Runs after closeChat, so any close flag that call may have set is cleared for the
            // next chat.
            isBeingClosed = false;
            engage = null;
            linkClickListeners.clear();
        }

        // Persisted last, after teardown, so the stored state matches the field.
        PreferenceStore.putString("chatstate", this.chatProgressState ? "true" : "false");

    }

    /**
     * This method is to clear Preferences.
     */
    private void clearPreferences() {
        // Resets the stored per-engagement values. Incoming sound is re-enabled for the next chat,
        // and the customer name is cleared in both the field and the store.
        PreferenceStore.putString("grpID", null);
        PreferenceStore.putString("lastGet", null);
        PreferenceStore.putString("asist", null);
        PreferenceStore.putString("brid", null);
        PreferenceStore.putString("appKeyID", null);
        PreferenceStore.putString("host", null);
        PreferenceStore.putString("eIcon", null);
        PreferenceStore.putString("noAgentOutcome", null);
        PreferenceStore.putString("esid", null);
        PreferenceStore.putString("amode", null);
        PreferenceStore.setIncomingSoundEnabled(true);
        customerName = null;
        PreferenceStore.putString("custName", null);
    }

    /**
     * This method will assign the token of type string passed as parameter.
     *
     * @param token the token
     */
    public final void setFcmToken(String token) {
        fcmToken = token;
        if (fcmToken != null) {
            if (!fcmToken.isEmpty()) {
            }
        }
    }

    /**
     * This method will return fcm tokken of type string.
     *
     * @return the fcm token
     */
    public final String getFcmToken() {
        return fcmToken;
    }

    /**
     * This method closes the chat if a web view is set and no chat is in progress.
     */
    public final void endChatIfInactive() {
        // When no engagement ID is stored, closeChat only cancels CHAT_TAG requests and sends
        // nothing.
        if (webView != null && !isChatInProgress()) {
            closeChat(null, null);
        }
    }

    /**
     * Set survey url.
     *
     * @param surveyUrl the survey url
     */
    public final void setSurveyUrl(final String surveyUrl) {
        this.surveyURL = surveyUrl;
    }

    /**
     * This method is to get Survey Url.
     *
     * @return the survey url
     */
    public final String getSurveyUrl() {
        return surveyURL;
    }

    private AudioPlayer audioPlayer;
    /**
     * This method is to play incoming sound.
     *
     */
    public final void playIncomingSound() {
        // Throws NullPointerException before initialize(). The player is built once with the
        // application context so it holds no Activity.
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(context.getApplicationContext(),
                    R.raw.incoming_sound);
        }
        // The player is created even when sound is off; only playback depends on the preference.
        if (PreferenceStore.isIncomingSoundEnabled()) {
            audioPlayer.play();
        }
    }
    /**
     * This method is to set the customer name
     * @param customerName the customer name.
     */

    public final void setCustomerName(String customerName) {
        this.customerName = customerName;
        // Null or empty names set the field but leave the stored name alone. After null,
        // getCustomerName returns the old stored name; after "", it returns "".
        if (customerName != null && !this.customerName.isEmpty()) {
            PreferenceStore.putString("custName", this.customerName);
        }
    }
    /**
     * This method is to get the Customer Name
     *
     * @return the customer name
     */

    public final String getCustomerName() {
        if (customerName == null) {
            customerName = PreferenceStore.getString("custName");
        }
        return customerName;
    }
    /**
     * This method is to get the message api message Poller
     *
     * @return the MessagePoller
     */
    public final MessagePoller getMessageApi() {
        return this.getMessageAPI;
    }
    /**
     * This method is to get the web view.
     *
     * @return the web view
     */
    public final WebView getWebView() {
        return webView;
    }
    /**
     * This method is to get the webview domains.
     *
     * @return the wv domains
     */
    public final ArrayList<String> getWvDomains() {
        return wvDomains;
    }


    /**
     * This method is to notify the link click Listeners
     */
    public final void notifyLinkClickListeners() {
        synchronized (linkClickListeners) {
            for (Object linkClickListener : linkClickListeners) {

            }
        }
    }
    /**
     * This method is notfy the  link click Listeners End.
     */
    public final void notifyLinkClickListenersEnd() {
        synchronized (linkClickListeners) {
            for (Object linkClickListener : linkClickListeners) {

            }
        }
    }
    /**
     * This method is to set the call type.
     * @param callType the call type
     */
    public final void setCallType(CALLTYPE callType) {
        this.calltype = callType;
    }
    /**
     * Used as its own lock by the notify methods, and cleared when a chat ends.
     */
    private final List<Object> linkClickListeners = new ArrayList<>();

    private ResponseCallback<GetMessageResponse> agentMsgOnMinimized;

    /**
     * This method is to get Get Message Response.
     *
     * @return the agent msg on minimized
     */
    public final ResponseCallback<GetMessageResponse> getAgentMsgOnMinimized() {
        return agentMsgOnMinimized;
    }

    /**
     * This method is to initilalize the nuance messaging.
     *
     * @param context the context
     * @param dc      Data center value to which api requests should be sent.
     * @param id      Client id created for api access.
     * @param secret  Client secret created for api access.
     * @param tg      Tag server name.
     */
    public final void initialize(final Context context, final String dc, final String id,
                                 final String secret, final String tg) {
        // Must run before any other call; most services used elsewhere are created here. Calling
        // it again replaces the queue and services and clears fcmToken.
        requestQueue = Volley.newRequestQueue(context);
        this.context = context;
        this.dataCenter = dc;
        tokenService = new AccessTokenRequest();
        tokenService.setClientId(id);
        tokenService.setClientSecret(secret);
        sendTextService = new ChatLineMessage();
        closeChat = new CloseChatRequest();
        typingService = new TypingNotifier();
        // Shared singleton, so re-initializing does not replace it.
        getMessageAPI = MessagePoller.getInstance();
        this.fcmToken = null;
        this.tagServerName = tg;
        PreferenceStore.init(context);
    }

    /**
     * This method is to restart chat.
     *
     * @param context the context
     */
    public final void restartChat(Context context) {
        // Throws when not initialized. Opens the call screen when a call is in progress, otherwise
        // the chat screen; with no chat it only logs.
        if (tokenService != null) {
            if (isChatInProgress()) {
                if (isCallInProgress) {
                    if (tokenService == null) {
                        throw new IllegalArgumentException("you must initialize NuanMessaging before" +
                                " launching Activity.");
                    }
                    if (isCallInProgress) {
                        context.startActivity(new Intent(context, NuanceCallActivity.class));
                    } else {
                        if (isChatInProgress()) {
                            Log.e("Nuan Messaging",
                                    "There is no chat in progress to restart");
                        }
                    }

                } else {
                    context.startActivity(new Intent(context, NuanceMessagingActivity.class));
                }
            } else {
                Log.e("Nuan Messaging", "There is no chat in progress to restart");
            }
        } else {
            throw new IllegalArgumentException("you must initialize NuanMessaging before" +
                    " launching Activity.");
        }
    }

    /**
     * This method Close the ChatSesion.
     */
    public final void closeChatSession() {
        closeChat(null, null);
    }

    private Boolean isCallInProgress = false;

    /**
     * Builds the engagement from engageParams and sends it. The opener text, when given, becomes
     * the initial message, because the request refuses an empty one.
     *
     * @param engageParams    the engage params
     * @param agentAttributes the agent attributes
     * @param tokenListener   the success listener
     * @param errorListener   the error listener
     */
    public final void engage(final HashMap<String, String> engageParams,
                             final HashMap<String, String> agentAttributes,
                             final ResponseCallback<TextResponse> tokenListener,
                             final ErrorCallback errorListener) {
        startEngagement(engageParams, agentAttributes, tokenListener, errorListener);
        if (engageParams.get("openerText") != null) {
            engage.setInitialMessage(engageParams.get("openerText"));
        }
        engage.send();
    }

    /**
     * Polling runs while a chat is in progress.
     *
     * @return true while the message poller is in use
     */
    public final boolean isPolling() {
        return isChatInProgress();
    }

    private boolean messagingServiceEnabled = true;
    private boolean scriptLoadingDisabled;
    private boolean surveyEnabled;
    private Object chatConfiguration;
    private Object linkClickHandler;
    private Object chatroomMemberId;
    private MessageInterceptor messageInterceptor;
    private OfflineHandler offlineHandler;
    private FileLinkHandler fileLinkHandler;
    private MessageListener messageListener;
    private OutcomeHandler outcomeHandler;

    /**
     * Receives the engagement start; the default does nothing.
     */
    private ChatListener chatListener = new ChatListener() {
        @Override
        public void onEngagementStarted() {
        }
    };

    /**
     * Receives the survey readiness; the default does nothing.
     */
    private SurveyListener surveyListener = new SurveyListener() {
        @Override
        public void onSurveyUrlReady(Object survey) {
        }
    };

    /**
     * @return whether GetMessagingService keeps polling after the chat screen closes
     */
    public final boolean isMessagingServiceEnabled() {
        return messagingServiceEnabled;
    }

    /**
     * @return whether the opener script is not loaded from the tag server
     */
    public final boolean isScriptLoadingDisabled() {
        return scriptLoadingDisabled;
    }

    /**
     * @return whether closing the chat always offers the survey
     */
    public final boolean isSurveyEnabled() {
        return surveyEnabled;
    }

    /**
     * @return the chat configuration; the restart action needs one
     */
    public final Object getChatConfiguration() {
        return chatConfiguration;
    }

    /**
     * @return the link click handler, or null
     */
    public final Object getLinkClickHandler() {
        return linkClickHandler;
    }

    /**
     * @return the call session, or null when no call runs
     */
    public final NuanceCallService getSession() {
        return nuanceCallService;
    }

    /**
     * @return the interceptor that takes customer lines instead of the chat, or null
     */
    public final MessageInterceptor getMessageInterceptor() {
        return messageInterceptor;
    }

    /**
     * @return the handler for lines typed while no chat is active, or null
     */
    public final OfflineHandler getOfflineHandler() {
        return offlineHandler;
    }

    /**
     * @return the handler for uploaded file links outside an engagement, or null
     */
    public final FileLinkHandler getFileLinkHandler() {
        return fileLinkHandler;
    }

    /**
     * @return the listener for messages polled in the background, or null
     */
    public final MessageListener getMessageListener() {
        return messageListener;
    }

    /**
     * @return the agent outcome handler, or null
     */
    public final OutcomeHandler getOutcomeHandler() {
        return outcomeHandler;
    }

    /**
     * @return the chat listener; never null
     */
    public final ChatListener getChatListener() {
        return chatListener;
    }

    /**
     * @return the survey listener; never null
     */
    public final SurveyListener getSurveyListener() {
        return surveyListener;
    }

    /**
     * Keeps the chatroom member id of the last connected member.
     *
     * @param memberId the chatroom.member.id value
     */
    public final void setChatroomMemberId(Object memberId) {
        this.chatroomMemberId = memberId;
    }

    /**
     * Called for each chat line polled in the background.
     */
    public final void onChatLineReceived() {
    }

    /**
     * Called after an automation response was shown.
     */
    public final void handleAutomationResponse() {
    }

    /**
     * Called for a command that an automaton sent.
     */
    public final void handleAutomatonCommand() {
    }

    /**
     * Called on every touch of the send button.
     */
    public static void notifyUserActivity() {
    }

    /**
     * Takes customer lines in place of the chat while active.
     */
    public interface MessageInterceptor {
        boolean isActive();

        void send(String text);
    }

    /**
     * Collects lines typed while no chat is active.
     */
    public interface OfflineHandler {
        void addMessage(String text);

        void send();
    }

    /**
     * Takes the link of an uploaded file when no engagement exists.
     */
    public interface FileLinkHandler {
        void handleFileLink(String url);

        void finish();
    }

    /**
     * Receives messages polled in the background.
     */
    public interface MessageListener {
        void onMessage(GetMessageResponse message);
    }

    /**
     * Handles the agent outcome and its opener.
     */
    public interface OutcomeHandler {
        void setAgentOutcome(String outcome);

        void requestOutcome();

        void setOpenerText(String text);

        void clear();
    }

    /**
     * Told when an engagement has started.
     */
    public interface ChatListener {
        void onEngagementStarted();
    }

    /**
     * Told when the survey url has been stored.
     */
    public interface SurveyListener {
        void onSurveyUrlReady(Object survey);
    }

}
