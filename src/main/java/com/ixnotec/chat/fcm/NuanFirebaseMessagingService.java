/*
 * Handles incoming Firebase messages. It prints every data pair to standard output and
 * rebroadcasts, within this app only, the messages marked as chat pushes.
 */
package com.ixnotec.chat.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NuanFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String,String> data = remoteMessage.getData();

        System.out.println("push message");
        for(String key: data.keySet()){
            System.out.println(key+":"+data.get(key));
        }
        // Only the exact string "true" passes; "TRUE", any other value or a missing key drops the
        // message.
        if (data.get("nuan_push_message")!=null&&data.get("nuan_push_message").equals("true")) {
            Intent intent = new Intent("com.ixnotec.chat.NEW_PUSH_MESSAGE");
            intent.setPackage(getPackageName());
            // The data travels as the map's text form, such as {key=value}, not as separate
            // extras.
            intent.putExtra("message", data.toString());

            getApplicationContext().sendBroadcast(intent);
        }


    }

}
