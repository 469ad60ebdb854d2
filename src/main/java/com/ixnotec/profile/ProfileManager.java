/*
 * Keeps one process-wide visitor profile and turns profile commands into local profile changes
 * plus queued sync requests. startSession posts the session request and stores the returned
 * session id, and submitRequest does nothing until that id is set. For a command that carries
 * response data, submitRequest merges its change set into the profile metadata. It then routes
 * each attribute by type to the profile tags and queue index, the current engagement's routing
 * index, or the newest history entry, with applyAttribute handling set, append and remove. Every
 * accepted command then becomes a ProfileSyncRequest on the SyncQueue.
 */
package com.ixnotec.profile;

import android.util.Log;

import com.android.volley.Response;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.BR.BREngine;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.request.BaseRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.profile.model.Attribute;
import com.ixnotec.profile.model.CustomVariable;
import com.ixnotec.profile.model.CustomerProfile;
import com.ixnotec.profile.data.EntryList;
import com.ixnotec.profile.data.Envelope;
import com.ixnotec.profile.data.Metadata;
import com.ixnotec.profile.data.SearchResult;
import com.ixnotec.profile.data.Session;
import com.ixnotec.profile.data.SessionList;
import com.ixnotec.profile.data.SkillIndex;
import com.ixnotec.profile.data.TagIndex;
import com.ixnotec.profile.data.ValueEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager extends BaseRequest implements Serializable {

    /**
     * Set only by a successful startSession reply; while it is null, submitRequest returns early
     * and getCurrentEngagement returns null.
     */
    private String sessionId;

    /**
     * While this is null, getProfileId reads the value stored under "PID" instead.
     */
    private String profileId;

    private final ProfileRequest rpService = new ProfileRequest();

    /**
     * Reused for every startSession call; it reads the session id and uniqueIds back from this
     * singleton when it builds its body.
     */
    private final ProfileSessionRequest startSessionRequest = new ProfileSessionRequest();

    /**
     * Visitor profile data
     */
    private com.ixnotec.profile.data.ProfileResponse profile;

    /**
     * current engagement
     */
    Session curEngagemet;

    /**
     * Maps identifier names to values. ProfileRequest sends them as "name:value" keys and
     * ProfileSessionRequest sends them as visitor attributes marked as external ids.
     */
    HashMap<String, String> uniqueIds;

    /**
     * Business rule engine
     */
    BREngine brEngine;

    /**
     * Business rule engine callback
     */
    ResponseCallback<BaseResponse> brListener;

    /**
     * Sync dispatcher
     */
    SyncQueue syncQueue;

    /**
     * Interval
     */
    Interval syncInterval;

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed manager to other threads.
     */
    private static volatile ProfileManager instance;

    /**
     * Private constructor
     */
    private ProfileManager() {
        // The profile starts with empty result, envelope, history and session containers, so the
        // top-level getters used later return objects from the start.
        profile = new com.ixnotec.profile.data.ProfileResponse();
        profile.setResult(new SearchResult());
        profile.setEnvelope(new Envelope());
        profile.setHistory(new EntryList());
        profile.setSessions(new SessionList());
        uniqueIds = new HashMap<>();
        brEngine = BREngine.getInstance();
        // Sync requests wait 5000 ms, the FIVE_SECONDS interval, before a worker sends everything
        // queued by then in one pass.
        syncInterval = Interval.FIVE_SECONDS;
        syncQueue = new SyncQueue(syncInterval.timeMs);
    }

    /**
     * Starts the visitor's session: the session request's reply gives the session id that
     * submitRequest needs, then onStarted runs. A reply without one goes to onError.
     */
    public final void startSession(final ResponseCallback<BaseResponse> onStarted, final ErrorCallback onError) {
        // onError also goes to the request itself, which passes it to sendAuthorized for transport
        // failures.
        startSessionRequest.send(new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                BaseResponse response = new BaseResponse();
                try {
                    // A body that isn't JSON or lacks "sessionID" throws here, and sessionId keeps
                    // its previous value.
                    sessionId = new JSONObject(body).getString("sessionID");
                } catch (JSONException e) {
                    Log.e("Nuan Vistor Profile", e.getMessage());
                    if (onError != null) {
                        // Both callbacks are optional; status 500 on an empty response marks a
                        // reply that could not be read.
                        onError.onError(response.setStatusCode(500));
                    }
                    return;
                }
                if (onStarted != null) {
                    onStarted.onResponse(response.setStatusCode(200));
                }
            }
        }, onError);
    }

    /**
     * The outer check keeps later calls free of the lock, and the inner check stops two threads
     * that both saw null from each creating a manager.
     */
    public static ProfileManager getInstance() {
        if (instance == null) {
            synchronized (ProfileManager.class) {
                if (instance == null) {
                    instance = new ProfileManager();
                }
            }
        }
        return instance;
    }

    public final com.ixnotec.profile.data.ProfileResponse getProfile() {
        return profile;
    }

    public final void submitRequest(ProfileCommand.ProfileCommandBuilder builder) {
        // Precondition: startSession has succeeded; otherwise the command is logged and dropped,
        // and nothing is queued.
        if (sessionId == null) {
            Log.e("Nuance BR engine", "Start Session method must be called to perform this request.");
            return;
        }

        /*
         * Apply attributes on response to profile.
         */
        ProfileCommand command = new ProfileCommand(builder);
        // Without response data, the profile is left unchanged and only the sync request below is
        // queued.
        if (command.response != null) {
            ProfileResponse.ProfileResponseData response = command.response;
            CustomerProfile request = command.request;

            ProfileResponse profileResponse = new ProfileResponse(response);
            ArrayList<Attribute> attributes = profileResponse.getAttributes();

            request.setAttributes(attributes);
            if (profileResponse.getChangeSet() != null) {
                // The outgoing request carries the same change list that is merged into the
                // metadata below.
                request.setCustomVariables(profileResponse.getChangeSet().changes);
                /*
                 * Apply changeset to profile's metadata.
                 */
                ChangeSet cs = new ChangeSet(profileResponse.getChangeSet());
                // Metadata entries are changed in place, so the merge shows through getProfile at
                // once.
                List<Metadata> metadataList = profile.getResult().getMetadata();
                for (CustomVariable cv : cs.changes) {
                    boolean cvFound = false;
                    /*
                     * Match custom variable with metadata key and perform
                     * required operation on the first match.
                     */
                    for (Metadata metadata : metadataList) {
                        // Only the first entry whose key equals the variable's name is changed,
                        // and each branch stamps that entry's value with the current time.
                        if (metadata.getKey().equals(cv.getName())) {
                            String op = cv.getOperation();
                            if (op.equals("set")) {
                                metadata.setLabel(cv.getValue());
                                metadata.setCategory(cv.getCategory());
                                metadata.setValue(System.currentTimeMillis());
                                cvFound = true;
                                break;
                            } else if (op.equals("remove")) {
                                String label = metadata.getLabel();
                                label = label.replace(cv.getValue(), "");
                                metadata.setLabel(label);
                                metadata.setValue(System.currentTimeMillis());
                                cvFound = true;
                                break;
                            } else {
                                // Any other operation appends: label "a,b" with value "c" becomes
                                // "a,b,c", while value "b" leaves it unchanged; the category is
                                // replaced either way.
                                if (!metadata.getLabel().contains(cv.getValue())) {
                                    String oldLabel = metadata.getLabel();
                                    metadata.setLabel(oldLabel + "," + cv.getValue());
                                }
                                metadata.setValue(System.currentTimeMillis());
                                metadata.setCategory(cv.getCategory());
                                cvFound = true;
                                break;
                            }
                        }
                    }
                    /*
                     * Key not matched then add this key value pair to metadata
                     * list in profile.
                     */
                    if (!cvFound) {
                        // A name with no matching entry adds a new one whatever the operation,
                        // holding the value as its label.
                        Metadata metadata = new Metadata();
                        metadata.setKey(cv.getName());
                        metadata.setLabel(cv.getValue());
                        metadata.setCategory(cv.getCategory());
                        metadata.setValue(System.currentTimeMillis());
                        profile.getResult().getMetadata().add(metadata);
                    }
                }

            }

            /*
             * Apply engagement id
             */
            String engagementId = profileResponse.getSessionId();
            // The response's session id becomes the request's engagement id; this manager does not
            // store it.
            request.setEngagementId(engagementId);

            for (Attribute attribute : attributes) {
                String key = attribute.getAttributeType();
                // Attribute types other than the three cases below are ignored.
                switch (key) {
                    /*
                     * Apply visitor attributes.
                     */
                    case "visitorAttribute":
                        // Tags are edited only when the external flag is "yes", but the queue
                        // index update after this block runs for every visitor attribute.
                        if (attribute.getExternalCustomerId() != null && attribute.getExternalCustomerId().equals(
                                "yes"
                        )) {
                            List<String> tags = profile.getTags();
                            String op = attribute.getOperation();
                            // i is declared outside the loop so that the check after it can tell
                            // whether the loop ended through a break.
                            int i = 0;
                            for (; i < tags.size(); i++) {
                                String tag = tags.get(i);
                                if (tag.contains(attribute.getName())) {
                                    // A "set" operation leaves the tag list untouched; tags are
                                    // matched by substring against the name and the value.
                                    if (!op.equals("set")) {
                                        if (op.equals("remove")
                                                && tag.contains(attribute.getValue())) {
                                            // Removing shifts later tags left, so i steps back to
                                            // recheck the tag that moved into this slot.
                                            tags.remove(i);
                                            i--;
                                        } else if (op.equals("append")
                                                && tag.contains(attribute.getValue())) {
                                            // An append whose value already appears in a matching
                                            // tag stops early, so i stays below the size and
                                            // nothing is added.
                                            break;
                                        }
                                    }
                                }
                            }

                            // Example: with tags ["color:red"], append color=blue finds no "blue",
                            // runs to the end and adds "color:blue"; append color=red breaks at
                            // index 0 and adds nothing.
                            if (i == tags.size()) {
                                if (op.equals("append")) {
                                    StringBuilder s = new StringBuilder();
                                    s.append(attribute.getName());
                                    s.append(":");
                                    s.append(attribute.getValue());
                                    tags.add(s.toString());
                                }
                            }
                        }
                        applyAttribute(profile.getResult().getQueueIndex()
                                .getEntries(), attribute);
                        break;

                    /*
                     * Apply attributes on sessions.
                     */
                    case "engagementAttribute":
                        // Engagement attributes are dropped when no current engagement is found.
                        Session session = getCurrentEngagement();

                        if (session != null) {
                            SkillIndex skill = session.getRouting();
                            // A missing routing index is created and attached to the session, so
                            // the attribute has a place to go.
                            if (skill == null) {
                                skill = new SkillIndex();
                                session.setRouting(skill);
                            }
                            applyAttribute(skill.getEntries(), attribute);
                            session.setLastActivity(System.currentTimeMillis());
                        }
                        break;

                    /*
                     * Apply attributes on application.
                     */
                    case "applicationAttribute":
                        List<ValueEntry> historyList = profile.getHistory().getEntries();
                        // Targets the newest history entry. With an empty history the attribute
                        // is skipped.
                        if (historyList.isEmpty()) {
                            break;
                        }
                        ValueEntry value = historyList.get(historyList.size() - 1);
                        TagIndex index = value.getIndex();
                        // Created on first use and stored on the entry, like the routing index
                        // above.
                        if (index == null) {
                            index = new TagIndex();
                            value.setIndex(index);
                        }

                        applyAttribute(index.getEntries(), attribute);
                        value.setValue(System.currentTimeMillis());
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Queue the sync request for the server.
         */
        ProfileSyncRequest syncRequest = new ProfileSyncRequest(command.request,
                NuanMessaging.getInstance().getApiUrl() + "/tagserver/v1/dataCollection/" + "exposed");

        // The queue is concurrent, so adding needs no lock; schedule starts a new worker only when
        // the queue is marked stopped.
        syncQueue.pending.add(syncRequest);
        syncQueue.schedule();
    }


    /**
     * Delays in milliseconds for the sync queue; the constructor passes timeMs to SyncQueue, which
     * reads it even though it is private, since nesting shares access.
     */
    public enum Interval {
        NOW(0), FIVE_SECONDS(5000), TEN_SECONDS(10000), THIRTY_SECONDS(30000);
        private long timeMs;

        Interval(long i) {
            this.timeMs = i;
        }
    }

    /**
     * Retrieving profile id.
     *
     * @return String
     */
    public final String getProfileId() {
        if (profileId == null) {
            return PreferenceStore.getString("PID");
        }
        return profileId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the live map rather than a copy, so entries that callers add are sent by later
     * profile and session requests.
     */
    public final HashMap<String, String> getUniqueIds() {
        return uniqueIds;
    }

    /**
     * Retrieving current engagement under profile.
     *
     * @return Session
     */
    public final Session getCurrentEngagement() {
        // A session that is found is cached; a failed search leaves the cache null, so the next
        // call searches again.
        if (curEngagemet == null) {
            // The engagement id comes from the messaging singleton, not from any profile response.
            String engagementId = NuanMessaging.getInstance().getEngagementId();
            /*
             * Without a started session there is no engagement.
             */
            if (sessionId == null) {
                return null;
            }
            /*
             * Match engagement id against the session list.
             */
            List<Session> sessions = profile.getSessions().getSessions();
            for (Session session : sessions) {
                // Sessions without an id are skipped, and the first match is kept.
                if (session.getSessionId() != null) {
                    if (session.getSessionId().equals(engagementId)) {
                        curEngagemet = session;
                        break;
                    }
                }
            }
        }
        return curEngagemet;
    }

    /**
     * Stop engagement session.
     */
    public final void endEngagement() {
        // Only the cached session gets an end time; clearing the cache makes the next
        // getCurrentEngagement search the session list again.
        if (curEngagemet != null) {
            curEngagemet.setEndTime(System.currentTimeMillis());
            curEngagemet = null;
        }
    }


    /**
     * Helper method for attribute matching operation and apply operation
     *
     * @param attributesMap
     * @param attribute
     */
    private static void applyAttribute(Map<String, Set<String>> attributesMap,
                                       Attribute attribute) {
        String op = attribute.getOperation();
        // The value is split on commas for set and append, so "a,b" yields the two values a and b.
        String[] values = attribute.getValue().split(",");
        if (op.equals("set")) {
            attributesMap.put(attribute.getName(),
                    toSet(values));
        } else if (op.equals("append")) {
            // Append adds to an existing set in place or creates a new one; the set drops
            // duplicates.
            Set<String> attributes = attributesMap.get(attribute
                    .getName());
            if (attributes != null) {

                attributes.addAll(Arrays
                        .asList(values));
            } else {
                attributesMap.put(attribute.getName(),
                        toSet(values));
            }
        } else if (op
                .equals("remove")) {
            Set<String> attributes = attributesMap.get(attribute
                    .getName());
            if (attributes != null) {
                // Remove deletes the unsplit value as one element: value "a" turns {a,b} into {b}.
                // A missing name or an unknown operation leaves the map unchanged.
                attributes.remove(attribute.getValue());
            }
        }
    }

    /**
     * Duplicates collapse and order is lost: ["x","x","y"] gives {x,y}.
     */
    private static Set<String> toSet(String[] arr) {
        return new HashSet<>(Arrays.asList(arr));
    }
}
