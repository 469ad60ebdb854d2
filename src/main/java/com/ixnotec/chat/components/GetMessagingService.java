/*
 * Runs a started service that listens for chat messages while a chat is in progress and passes
 * them on to the app. onCreate takes the messaging singleton and its MessagePoller; each
 * onStartCommand with an intent stores the "dataPass" map from that intent and calls listen with
 * new callbacks. Chat lines and state changes with a body are broadcast as NEW_MESSAGE and handed
 * to the messaging listener; an "assigned" state or a member-connected message sends the stored
 * data-pass values and clears the stored settings. The service stops itself when no chat is in
 * progress at start, when the chat has ended after a message, or on a 401 error.
 */
package com.ixnotec.chat.components;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.DataPassRequest;
import com.ixnotec.chat.MessagePoller;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.constants.MessageTypes;
import com.ixnotec.chat.persistence.PreferenceStore;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chat.response.GetMessageResponse;

import java.util.HashMap;
import java.util.Map;

public class GetMessagingService extends Service {

    NuanMessaging messaging;
    MessagePoller chatService;
    /**
     * Key-value pairs from the latest start intent; each onStartCommand with an intent replaces
     * them.
     */
    HashMap<String, String> dataPass;

    public void onCreate() {
        super.onCreate();
        Log.i("@@@", " GetMessagingService onCreate");
        messaging = NuanMessaging.getInstance();
        chatService = messaging.getMessageApi();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("@@@", "GetMessagingService onStartCommand");
        if (intent != null) {
            // Null when the intent has no "dataPass" extra; both senders below skip a null or
            // empty map.
            dataPass = (HashMap<String, String>) intent.getSerializableExtra("dataPass");

            // Listening starts only with a chat in progress and a poller present; otherwise the
            // service stops at once.
            if (messaging.isChatInProgress() && chatService != null) {
                chatService.listen(new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        GetMessageResponse getMessageResponse = (GetMessageResponse) response;
                        Log.i("@@@1", String.valueOf(getMessageResponse.getBody()));
                        // Chat lines notify NuanMessaging first, then go out as
                        // "com.ixnotec.chat.NEW_MESSAGE" with the body under "message".
                        if (getMessageResponse.getMessageType() == MessageTypes.TYPE_CHATLINE) {
                            messaging.onChatLineReceived();
                            if (getMessageResponse != null && getMessageResponse.getBody() != null) {
                                Intent intent = new Intent("com.ixnotec.chat.NEW_MESSAGE");
                                intent.putExtra("message", getMessageResponse.getBody());
                                Log.d("Nuan", getMessageResponse.getBody());
                                sendBroadcast(intent);
                                if (messaging.getMessageListener() != null) {
                                    messaging.getMessageListener().onMessage(getMessageResponse);

                                }

                            }
                        } else if (getMessageResponse.getMessageType() == MessageTypes.TYPE_STATECHANGE) {
                            // Only "assigned" triggers the data pass; every state change with a
                            // body is broadcast either way.
                            Object state = getMessageResponse.getProperty("state");
                            if (state.equals("assigned")) {
                                // Pending data-pass values are sent once an agent is assigned
                                if (dataPass != null && dataPass.size() > 0) {
                                    // The params are collected, then cast to DataPassBuilder to
                                    // build and send, which relies on newBuilder returning an
                                    // object of both types.
                                    DataPassRequest.DataPassParams newBuilder = DataPassRequest.newBuilder();
                                    for (Map.Entry<String, String> entry : dataPass.entrySet()) {
                                        newBuilder.put(entry.getKey(), entry.getValue());
                                    }
                                    ((DataPassRequest.DataPassBuilder) newBuilder).build().send();
                                    // Stored settings are cleared after sending, while the
                                    // dataPass map itself is kept.
                                    PreferenceStore.setSettings(null);
                                }

                            }
                            // Broadcast the same way as a chat line, but without calling
                            // onChatLineReceived.
                            if (getMessageResponse != null && getMessageResponse.getBody() != null) {
                                Intent intent = new Intent("com.ixnotec.chat.NEW_MESSAGE");
                                intent.putExtra("message", getMessageResponse.getBody());
                                Log.d("Nuan", getMessageResponse.getBody());
                                sendBroadcast(intent);

                                if (messaging.getMessageListener() != null) {
                                    messaging.getMessageListener().onMessage(getMessageResponse);

                                }
                            }
                        } else if (getMessageResponse.getMessageType() == MessageTypes.TYPE_MEMBER_CONNECTED) {
                            Object chatMemberId = getMessageResponse.getProperty("chatroom.member.id");
                            getMessageResponse.getProperty("agent.alias");
                            // The member id from the message is stored on the messaging singleton
                            // before any data pass.
                            messaging.setChatroomMemberId(chatMemberId);

                            if (dataPass != null && dataPass.size() > 0) {
                                DataPassRequest.DataPassParams builder = DataPassRequest.newBuilder();
                                for (Map.Entry<String, String> entry : dataPass.entrySet()) {
                                    builder.put(entry.getKey(), entry.getValue());
                                }
                                ((DataPassRequest.DataPassBuilder) builder).build().send();
                                PreferenceStore.setSettings(null);
                            }

                        }

                        // Checked after every message, whatever its type.
                        if (!messaging.isChatInProgress()) {
                            stopSelf();

                        }

                    }

                }, new ErrorCallback() {
                    @Override
                    public void onError(BaseResponse response) {
                        // Only status 401 stops the service; other errors are ignored here.
                        if (response.getStatusCode() == 401) {
                            stopSelf();
                        }
                    }
                });
            } else {
                stopSelf();
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // onStartCommand gets a null intent and only returns.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("@@@", "Service onDestroy ");

        // Drops the reference to the poller.
        if (chatService != null) {
            chatService = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
