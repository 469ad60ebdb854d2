/*
 * Fetches a customer's conversation transcript over HTTP and turns the JSON reply into
 * ConversationResponse objects for a ResponseCallback. fetchTranscript first checks that a
 * customer identity and a site ID exist, then clears any polled message queue, then sends the
 * request. The query is built in addQueryParams from NuanMessaging and ProfileManager state. Mode
 * chooses both the query flag and the reply shape: NONE reads one conversation from the top-level
 * object, and ALL reads a conversations array.
 */
package com.ixnotec.chat;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.constants.MessageTypes;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.request.GetRequest;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chat.response.ConversationResponse;
import com.ixnotec.chat.response.GetMessageResponse;
import com.ixnotec.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous transcript API class.
 */
public final class AsyncTranscriptAPI extends GetRequest {

  /**
   * Fixed at construction and read both when building the query and when parsing the reply, so the
   * two stay consistent.
   */
  private Mode mode;
  private String siteIdOverride;
  private String businessUnitIdOverride;  

  public enum Mode {
    ALL, NONE
  }

  public AsyncTranscriptAPI(Mode mode) {
    this.mode = mode;
  }

  /**
   * Fetch transcript.
   * @param callback response callback
   */
  public final void fetchTranscript(final ResponseCallback<ArrayList<ConversationResponse>> callback) {
    // A NuanMessaging customer ID or at least one ProfileManager unique ID is required; without
    // either the callback gets null at once and nothing is sent.
    boolean canSendRequest = NuanMessaging.getInstance().getCustomerId() != null || ProfileManager.getInstance().getUniqueIds().size() != 0;
    if (!canSendRequest) {
      callback.onResponse(null);
      return;
    }

    if (NuanMessaging.getInstance().getSiteId() == null && siteIdOverride == null) {
      Log.e("Nuan", "siteID not found to process this request.");
      callback.onResponse(null);
      return;
    }

    // While polling is active, the poller's queued messages are discarded before the transcript
    // request goes out.
    if (NuanMessaging.getInstance().isPolling()) {
      MessagePoller poller = NuanMessaging.getInstance().getMessageApi();
      if (poller.queuedMessages != null) {
        poller.queuedMessages.clear();
      }
    }

    this.sendRequest("/engagementAPI/v1/customer/conversationTranscript", new Response.Listener() {
      @Override
      public final void onResponse(Object response) {
        String s = (String) response;
        // The list stays null for an empty body or if the top-level JSON fails to parse. A failure
        // on a later conversation keeps the entries parsed so far, e.g. one of three, and the
        // finally block delivers that partial list.
        ArrayList<ConversationResponse> list = null;
        try {
          if (s != null && !s.isEmpty()) {
            JSONObject json = new JSONObject(s);
            list = new ArrayList<ConversationResponse>();
            if (json.has("customerID")) {
              // The returned customerID is stored through PreferenceStore.setInitialCustomerId.
              PreferenceStore.setInitialCustomerId(json.getString("customerID"));
            }
            if (mode == Mode.NONE) {
              list.add(parseConversation(json));
            } else {
              JSONArray convs = json.getJSONArray("conversations");
              for (int i = 0; i < convs.length(); i++) {
                list.add(parseConversation(convs.getJSONObject(i)));
              }
            }

          }
        } catch (JSONException jex) {
          Log.e("Nuance MessagingAPI", jex.getMessage());
        } finally {
          if (callback != null) {
            callback.onResponse(list);
          }
        }

      }
    }, new ErrorCallback() {
      @Override
      public void onError(BaseResponse e) {
        // A request failure reaches the caller as a null list, the same as a missing identity or
        // site ID.
        if (callback != null) {
          callback.onResponse(null);
        }
      }
    });
  }

  @Override
  protected final void setTag(com.android.volley.toolbox.StringRequest request) {
    request.setTag("CHAT_TAG");
  }


  @Override
  protected final void addQueryParams(Uri.Builder uri) {
    // An override site ID wins over the shared one; fetchTranscript has already refused to send
    // when both are null.
    uri.appendQueryParameter("siteID", siteIdOverride != null ? siteIdOverride : NuanMessaging.getInstance().getSiteId());
    if (NuanMessaging.getInstance().getCustomerId() != null) {
      uri.appendQueryParameter("customerID", NuanMessaging.getInstance().getCustomerId());
    } else {
      uri.appendQueryParameter("customerID", "11111");
    }
    String businessUnitId = businessUnitIdOverride != null ? businessUnitIdOverride : NuanMessaging.getInstance().getBusinessUnitId();
    if (businessUnitId != null) {
      uri.appendQueryParameter("businessUnitID", NuanMessaging.getInstance().getBusinessUnitId());
    }
    // Unique IDs are sent as one JSON object string, e.g. a map of email to x becomes
    // persistentCustomerID={"email":"x"}; an empty or null map adds nothing.
    HashMap<String, String> uniqueIds = ProfileManager.getInstance().getUniqueIds();
    if (uniqueIds != null && uniqueIds.size() > 0) {
      JSONObject persistentIdsObj = new JSONObject();
      for (Map.Entry<String, String> entry : uniqueIds.entrySet()) {
        try {
          persistentIdsObj.put(entry.getKey(), entry.getValue());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      uri.appendQueryParameter("persistentCustomerID", persistentIdsObj.toString());
    }
    uri.appendQueryParameter("returnFields", "ALL");
    uri.appendQueryParameter("output", "json");

    // Only ALL adds a mode parameter, and only ALL replies are read as a conversations array.
    if (this.mode == Mode.ALL) {
      uri.appendQueryParameter("mode", "ALL");
    }

  }

  /**
   * Reads outcome into the active flag. Each message has its messageType mapped through
   * MessageTypes.fromType and every key, messageType included, copied into its properties. A
   * missing outcome or messages key throws JSONException, which fetchTranscript catches.
   */
  private static ConversationResponse parseConversation(JSONObject obj) throws JSONException {
    ConversationResponse conv = new ConversationResponse();
    conv.setActive(obj.getString("outcome"));
    JSONArray msgs = obj.getJSONArray("messages");
    ArrayList<GetMessageResponse> msgList = new ArrayList<GetMessageResponse>();
    for (int i = 0; i < msgs.length(); i++) {
      JSONObject msg = msgs.getJSONObject(i);
      GetMessageResponse resp = new GetMessageResponse();
      resp.setMessageType(MessageTypes.fromType((String)msg.get("messageType")));
      Iterator<String> keys = msg.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        resp.putProperty(key, msg.get(key));
      }
      msgList.add(resp);
    }
    conv.setMessages(msgList);
    return conv;
  }
}
