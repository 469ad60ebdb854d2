/*
 * Long-polls the customer message endpoint for the current engagement and delivers each message to
 * one listener. fetchMessages sends a request and parses the reply item by item: state changes
 * update the current Session, the agent ID and the participant list, then each message goes to the
 * listener or into a queue. Unless a closed state arrived, a Timer-driven PollTask posts back to
 * the handler after 100 ms to fetch again. The fetching flag marks a running cycle, paused and the
 * listener fields choose between delivery and the queue, and resume flushes that queue.
 * TranscriptFetcher takes over while fullTranscript is set, and errors end the cycle.
 */
package com.ixnotec.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.components.GetMessagingService;
import com.ixnotec.chat.constants.MessageTypes;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.request.GetRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chat.response.EngagementResponse;
import com.ixnotec.chat.response.GetMessageResponse;
import com.ixnotec.profile.ProfileManager;
import com.ixnotec.profile.data.ProfileDetails;
import com.ixnotec.profile.data.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagePoller extends GetRequest {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built poller to other
     * threads.
     */
    private static volatile MessagePoller instance = null;

    /**
     * Bound to the looper of the thread that first builds the singleton. PollTask posts here, so
     * each scheduled fetch runs on that thread rather than on a Timer thread.
     */
    private final Handler handler = new Handler();
    private ResponseCallback<GetMessageResponse> messageListener;
    private ErrorCallback errorListener;
/**
 * True from the start of a fetch until a closed state, an error or onCancelled ends the cycle;
 * resume and the transcript path start polling only while it is false.
 */
private boolean fetching = false;
    /**
     * While true, replies to ordinary polls are thrown away and the poll is retried, leaving the
     * history to TranscriptFetcher, which also reads this flag into its query.
     */
    private boolean fullTranscript;
    /**
     * Stops delivery and fetching without stopping the timer: PollTask keeps rescheduling itself
     * every 100 ms until resume clears it.
     */
    private boolean paused = false;
    /**
     * Each reschedule cancels this Timer and replaces it with a new one, so only the newest Timer
     * is kept here.
     */
    private Timer pollTimer;
    private TimerTask pollTask;
    // messages received while paused or without a listener, delivered on resume()
    ArrayList<GetMessageResponse> queuedMessages = new ArrayList<GetMessageResponse>();

    private MessagePoller() {
        super();
    }

    /**
     * Locks on NuanMessaging.class rather than on this class; the second null check stops two
     * threads that both passed the first from building two pollers.
     */
    public static MessagePoller getInstance() {
        if (instance == null) {
            synchronized (NuanMessaging.class) {
                if (instance == null) {
                    instance = new MessagePoller();
                }
            }
        }
        return instance;
    }

    public final void fetchMessages() {
        // Set before the request goes out, so a resume arriving meanwhile does not start a second
        // cycle.
        fetching = true;

    // Read once per fetch, so the whole reply updates the engagement that was current when the
    // poll was sent; it may be null, and each session update below checks for that.
    final Session session = ProfileManager.getInstance().getCurrentEngagement();
        super.sendRequest("/engagementAPI/v1/customer/message", new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {
                String messageResponse = (String) response;
                // A transcript load is running, so this reply is dropped unparsed and another poll
                // is set 100 ms out, keeping the loop alive until fullTranscript clears.
                if (fullTranscript) {
                    Log.d("Nuan", "refetching full transcript");
                    if (pollTimer != null) pollTimer.cancel();
                    pollTimer = new Timer();
                    pollTask = new MessagePoller.PollTask();
                    pollTimer.schedule(pollTask, 100);
                    return;
                }
                boolean keepPolling = true;
                
                try {
                    // A null or empty body carries no messages and simply leads to the next poll.
                    if (messageResponse != null && !messageResponse.isEmpty()) {
                        final JSONObject json = new JSONObject(messageResponse);
                        final JSONArray messageArray = json.getJSONArray("messages");
                        for (int i = 0; i < messageArray.length(); i++) {
                            JSONObject item = messageArray.getJSONObject(i);
                            GetMessageResponse getMessage = new GetMessageResponse();
                            // A missing messageType throws JSONException, which abandons the rest
                            // of the batch. Items already handled stay delivered, and the next
                            // poll is still scheduled unless a closed state came first.
                            String type = (String) item.get("messageType");
                            getMessage.setMessageType(MessageTypes.fromType(type));
                            // Every field of the item is copied as a property, so the listener can
                            // read any key the server sent.
                            Iterator<String> keys = item.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                getMessage.putProperty(key, item.get(key));
                            }

                            if (getMessage.getMessageType() == MessageTypes.TYPE_STATECHANGE) {
                                String state = (String) getMessage.getProperty("state");
                                if (state != null) {
                                    // A closed chat ends the loop. The session's active flag
                                    // follows the escalate property, where only a case-insensitive
                                    // "true" gives true; the survey is fetched, and fetching is
                                    // cleared so a later resume can start afresh.
                                    if (state.equals("closed")) {
                                        keepPolling = false;
                                        if (session != null)
                                            session.setActive(Boolean.valueOf((String) getMessage.getProperty("escalate")));
                                        fetchSurvey();
                                        fetching = false;
                                    } else if (state.equals("assigned")) {
                                        String agentId = (String) getMessage.getProperty("agentID");
                                        String screenName = (String) getMessage.getProperty("agent.alias");
                                        // The agent ID is stored on NuanMessaging for later
                                        // requests that read it, such as the data pass.
                                        NuanMessaging.getInstance().setAgentId(agentId);
                                        if (!fullTranscript) {
                                            addParticipant(session, getMessage, agentId);
                                        }
                                    } else if (state.equals("transfer")) {
                                        // Transfer and conference only mark the session; polling
                                        // carries on in both cases.
                                        if (session != null) session.markTransferred();

                                    } else if (state.equals("conference")) {
                                        if (session != null) session.markClosed();
                                    }
                                }
                            }

                            if (session != null && getMessage.getMessageType() == MessageTypes.TYPE_CHATLINE){
                                if (getMessage.getProperty("agentID") != null ) {
                                    session.setQueuePosition(session.getQueuePosition()+1);
                                } else {
                                    session.setWaitTime(session.getWaitTime()+1);
                                }
                            }

                            // A member joining adds a participant keyed by its agentID, or by its
                            // member id when that is absent.
                            if (getMessage.getMessageType() == MessageTypes.TYPE_MEMBER_CONNECTED) {
                                String becomingMember = (String) getMessage.getProperty("agentID");
                                addParticipant(session, getMessage, becomingMember);
                            }

                            getMessage.setStatusCode(200);
                            getMessage.setBody(item);
                            // Delivery needs both a listener and an unpaused poller; otherwise the
                            // message waits in queuedMessages for resume.
                            if (messageListener != null && !paused)
                                messageListener.onResponse(getMessage);
                            else {
                                Log.d("Nuan", "added to queue");
                                Log.d("Nuan", getMessage.getBody());
                                queuedMessages.add(getMessage);
                            }
                        }
                    } else  {
                        keepPolling = true;
                    }
                } catch (JSONException e) {
                    Log.e("Nuance MessagingAPI", e.getMessage());
                }

                if (keepPolling) {

                    // Records when the last successful poll finished, as milliseconds since the
                    // epoch in string form.
                    PreferenceStore.putString("lastGet", "" + System.currentTimeMillis());

                    // Cancelling the old Timer ends its background thread before a fresh one
                    // schedules the next fetch 100 ms out.
                    if (pollTimer != null) pollTimer.cancel();
                    pollTimer = new Timer();
                    pollTask = new MessagePoller.PollTask();
                    pollTimer.schedule(pollTask, 100);
                } else {
                    // A closed state ends the cycle and empties the queue, so messages held back
                    // while paused or without a listener are discarded, not delivered.
                    queuedMessages.clear();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(BaseResponse errorResponse) {
                fullTranscript = false;

                // 401, or 500 while the messaging service is enabled, is reported as a closed chat
                if (errorResponse.getStatusCode() == 401 || ((errorResponse.getStatusCode() == 500) && NuanMessaging.getInstance().isMessagingServiceEnabled())) {
                    fetchSurvey();
                    GetMessageResponse getMessage = new GetMessageResponse();

                    getMessage.setMessageType(MessageTypes.TYPE_STATECHANGE);
                    getMessage.putProperty("state", "closed");
                    getMessage.setStatusCode(errorResponse.getStatusCode());
                    // The synthetic closed message is delivered even while paused, since only the
                    // listener is checked; without a listener it is queued.
                    if (messageListener != null)
                        messageListener.onResponse(getMessage);
                    else {
                        queuedMessages.add(getMessage);
                    }
                } else if (errorListener != null) {
                    // Other failures reach the error listener if one is set. In every error case
                    // fetching then drops to false and no poll is scheduled, so only resume or
                    // listen restarts the loop.
                    errorListener.onError(errorResponse);
                }
                fetching = false;
            }
        });
    }

    /**
     * Replaces both listeners and resumes, which flushes the queue to the new listener and starts
     * a cycle if none is running.
     */
    public final void listen(ResponseCallback<GetMessageResponse> messageListener, ErrorCallback errorListener) {
        this.messageListener = messageListener;
        this.errorListener = errorListener;
        resume();
    }

    /**
     * Adds a ProfileDetails record for a joining member to the session's message list, and does
     * nothing without a session. With no becoming member, a non-screening message in conference
     * tc.mode is skipped, and the id comes from chatroom.member.id. The record's url holds the id,
     * referrer the member type and title the agent alias, and its history and tags lists take the
     * agent group and business unit IDs.
     */
    private static void addParticipant(Session session,  GetMessageResponse message, String becomingMember) {

        if (session != null) {
            ProfileDetails participant = new ProfileDetails();

            if (becomingMember == null) {
                Boolean screening = Boolean.valueOf((String) message.getProperty("screening"));
                if (!screening) {
                    String tcMode = (String) message.getProperty("tc.mode");
                    if (tcMode.equals("conference")) return;
                }
                String memberId = (String) message.getProperty("chatroom.member.id");
                participant.setUrl(memberId);
            } else {
                participant.setUrl(becomingMember); //memberId
            }

            participant.setReferrer((String) message.getProperty("chatroom.member.type"));
            participant.setTitle((String) message.getProperty("agent.alias"));
            participant.getHistory().add((String) message.getProperty("agentGroupID"));
            participant.getTags().add((String) message.getProperty("business_unit.id"));

            session.getMessages().add(participant);
        }
    }

    @Override
    protected final void addQueryParams(Uri.Builder uriBuilder) {
        // Identifies the engagement and customer and asks for JSON, which the reply parser
        // requires.
        uriBuilder.appendQueryParameter("engagementID", NuanMessaging.getInstance().getEngagementId())
                .appendQueryParameter("customerID", NuanMessaging.getInstance().getCustomerId())
                .appendQueryParameter("output", "json");
    }

    /**
     * Takes effect at the next delivery or scheduled fetch; a request already in flight still
     * completes and its messages are queued.
     */
    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        Log.i("@@@", "restartGetMessages");

        if (queuedMessages.size() > 0) {
            for (GetMessageResponse message : queuedMessages) {
                messageListener.onResponse(message);
            }
            queuedMessages.clear();
        }
        Log.i("@@@", "poolingStarted: "+fetching);
        // Starts a cycle only when none is running; otherwise the running cycle picks up the
        // cleared pause at its next step.
        if (!fetching) fetchMessages();
    }

    /**
     * Stops GetMessagingService before listening. With prev true, queued messages are discarded
     * and TranscriptFetcher loads the whole history, scheduling the next poll itself when done.
     * With prev false this acts as listen, with fullTranscript left false.
     */
    public final void listenWithHistory(boolean prev, ResponseCallback<GetMessageResponse> messageListener, ErrorCallback errorListener) {
        fullTranscript = prev;
        this.messageListener = messageListener;
        this.errorListener = errorListener;
        NuanMessaging.getInstance().getContext().stopService(new Intent(NuanMessaging.getInstance().getContext(), GetMessagingService.class));
        if (prev) {
            Log.d("Nuance", "Getting previous");
            queuedMessages.clear();
            new TranscriptFetcher().fetchFullTranscript();
        } else {
            resume();
        }
    }

    /**
     * Runs only when the messaging service is enabled. A non-null data pass map travels to
     * GetMessagingService as the dataPass extra, which works because HashMap is Serializable.
     */
    public static void startMessagingService(HashMap<String, String> dataPass) {

        if (NuanMessaging.getInstance().isMessagingServiceEnabled()) {
            Intent messagingService = new Intent(NuanMessaging.getInstance().getContext(), GetMessagingService.class);
            if (dataPass != null)
                messagingService.putExtra("dataPass", dataPass);
            NuanMessaging.getInstance().getContext().startService(messagingService);
        }
    }

    /**
     * The chat's requests were cancelled (its tag), the pending poll with them: no cycle runs any
     * more, so the next listen() starts one.
     */
    final void onCancelled() {
        fetching = false;
        if (pollTimer != null) pollTimer.cancel();
    }

    public final boolean isFullTranscript() {
        return fullTranscript;
    }

    /**
     * Puts each poll request from this class under the chat tag, so one cancel by that tag removes
     * them together.
     */
    @Override
    protected final void setTag(com.android.volley.toolbox.StringRequest request) {
        request.setTag("CHAT_TAG");
    }

    /**
     * Polling continues; with no listener, new messages go to the queue until listen or
     * listenWithHistory sets one.
     */
    public final void stopListening() {
        this.messageListener = null;
        this.errorListener = null;
    }

    /**
     * One-shot request that fetches the engagement's entire transcript, replays it to the listener
     * and then hands over to the normal poll. It shares the outer poller's listeners, paused and
     * fullTranscript flags and timer.
     */
    private final class TranscriptFetcher extends GetRequest {

        public final void fetchFullTranscript() {
            super.sendRequest("/engagementAPI/v1/customer/message", new com.android.volley.Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String messageResponse = (String) response;
                    Log.d("Nuance", messageResponse);
                    boolean keepPolling = true;
                    // Unlike the poll, this looks up the session when the reply arrives.
                    Session session = ProfileManager.getInstance().getCurrentEngagement();
                    if (messageResponse != null && !messageResponse.isEmpty()) {
                        try {
                            final JSONObject json = new JSONObject(messageResponse);
                            final JSONArray messageArray = json.getJSONArray("messages");
                            for (int i = 0; i < messageArray.length(); i++) {
                                JSONObject item = messageArray.getJSONObject(i);
                                GetMessageResponse getMessage = new GetMessageResponse();
                                String type = (String) item.get("messageType");
                                getMessage.setMessageType(MessageTypes.fromType(type));
                                Iterator<String> keys = item.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    getMessage.putProperty(key, item.get(key));
                                }

                                if (getMessage.getMessageType() == MessageTypes.TYPE_STATECHANGE) {
                                    String state = (String) getMessage.getProperty("state");
                                    if (state != null) {
                                        // A closed state in the history stops the hand-over poll
                                        // and fetches the survey, as in a live poll.
                                        if (state.equals("closed")) {
                                            if (session != null)
                                                session.setActive(Boolean.valueOf((String) getMessage.getProperty("escalate")));
                                            keepPolling = false;
                                            fetchSurvey();
                                            paused = true;
                                        } else if (state.equals("assigned")) {
                                            String agentId = (String) getMessage.getProperty("agentID");
                                            String screenName = (String) getMessage.getProperty("agent.alias");
                                            NuanMessaging.getInstance().setAgentId(agentId);
                                        }
                                    }
                                }

                                if (session != null && getMessage.getMessageType() == MessageTypes.TYPE_CHATLINE){
                                    if (getMessage.getProperty("agentID") != null ) {
                                        session.setQueuePosition(session.getQueuePosition()+1);
                                    } else {
                                        session.setWaitTime(session.getWaitTime()+1);
                                    }
                                }

                                if (getMessage.getMessageType() == MessageTypes.TYPE_MEMBER_CONNECTED) {
                                    String becomingMember = (String) getMessage.getProperty("agentID");
                                    addParticipant(session, getMessage, becomingMember);
                                }

                                getMessage.setStatusCode(200);
                                getMessage.setBody(item);
                                // History is delivered even while paused, and is dropped rather
                                // than queued when no listener is set.
                                if (messageListener != null)
                                    messageListener.onResponse(getMessage);
                            }
                            // Clearing fullTranscript lets ordinary poll replies be parsed again.
                            fullTranscript = false;
                            paused = false;
                            Log.i("Nuan", "getFullTranscript:");

                            // The next poll is scheduled only if no cycle is already running, so a
                            // live fetch is not doubled.
                            if (keepPolling && !fetching) {
                                if (pollTimer != null) pollTimer.cancel();
                                pollTimer = new Timer();
                                pollTask = new MessagePoller.PollTask();
                                pollTimer.schedule(pollTask, 100);
                            }
                        } catch (JSONException e) {
                            // A malformed transcript still clears both flags and schedules the
                            // poll under the same conditions as a success.
                            Log.e("Nuance MessagingAPI", e.getMessage());
                            fullTranscript = false;
                            paused = false;
                            if (keepPolling && !fetching) {
                                if (pollTimer != null) pollTimer.cancel();
                                pollTimer = new Timer();
                                pollTask = new MessagePoller.PollTask();
                                pollTimer.schedule(pollTask, 100);
                            }
                        }
                    }
                }
            }, new ErrorCallback() {
                @Override
                public void onError(BaseResponse errorResponse) {
                    // Same error handling as the poll's, with fullTranscript cleared first so
                    // later poll replies are parsed.
                    fullTranscript = false;
                    // 401, or 500 while the messaging service is enabled, is reported as a closed chat
                    if (errorResponse.getStatusCode() == 401 || ((errorResponse.getStatusCode() == 500) && NuanMessaging.getInstance().isMessagingServiceEnabled())) {
                        fetchSurvey();
                        GetMessageResponse getMessage = new GetMessageResponse();

                        getMessage.setMessageType(MessageTypes.TYPE_STATECHANGE);
                        getMessage.putProperty("state", "closed");
                        getMessage.setStatusCode(errorResponse.getStatusCode());
                        if (messageListener != null)
                            messageListener.onResponse(getMessage);
                        else {
                            queuedMessages.add(getMessage);
                        }

                    } else if (errorListener != null) {
                        errorListener.onError(errorResponse);
                    }
                    fetching = false;
                }
            });
        }

        @Override
        protected final void addQueryParams(Uri.Builder uriBuilder) {
            // requestEntireTranscript carries fullTranscript as "true" or "false" at the moment
            // the URL is built.
            uriBuilder.appendQueryParameter("engagementID", NuanMessaging.getInstance().getEngagementId())
                    .appendQueryParameter("customerID", NuanMessaging.getInstance().getCustomerId())
                    .appendQueryParameter("requestEntireTranscript", Boolean.toString(fullTranscript))
                    .appendQueryParameter("output", "json");
        }
    }
    /**
     * Requests the survey URL. On success it stores customerId and engagementId joined by "?" on
     * NuanMessaging (customer c1 and engagement e9 give "c1?e9"), then notifies the survey
     * listener with null. The chat progress state is set to false right after the request is
     * issued, without waiting for the reply, and a failure is only logged.
     */
    private void fetchSurvey() {

        new SurveyUrlRequest().requestSurvey(new ResponseCallback() {
            @Override
            public void onResponse(Object r) {
                EngagementResponse response = (EngagementResponse) r;

                String surveyQueryParam = response.getCustomerId() + "?" + response.getEngagementId();
                NuanMessaging.getInstance().setSurveyUrl(surveyQueryParam);
                NuanMessaging.getInstance().getSurveyListener().onSurveyUrlReady(null);
            }
        }, new ErrorCallback() {
            @Override
            public void onError(BaseResponse errorBody) {
                Log.d("Nuan Messaging", "unable to init survey url:" + errorBody.getStatusCode());
            }
        });
        NuanMessaging.getInstance().setChatProgressState(Boolean.FALSE);
    }


    /**
     * Fires on a Timer thread and only posts to the handler, so fetchMessages and the flag checks
     * run on the handler's thread. While paused it fetches nothing and just schedules itself again
     * 100 ms later.
     */
    final class PollTask extends TimerTask {
        @Override
        public final void run() {
            handler.post(new Runnable() {
                public void run() {
                    if (!paused) {
                        fetchMessages();
                    } else {
                        if (pollTimer != null) pollTimer.cancel();
                        pollTimer = new Timer();
                        pollTask = new MessagePoller.PollTask();
                        pollTimer.schedule(pollTask, 100);
                    }
                }
            });
        }
    };
}
