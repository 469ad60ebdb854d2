/*
 * Passes each refreshed Firebase instance-ID token to NuanMessaging through setFcmToken.
 */
package com.ixnotec.chat.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixnotec.chat.NuanMessaging;

public class NuanFirebaseMessagingIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
       String regToken =  FirebaseInstanceId.getInstance().getToken();

       NuanMessaging.getInstance().setFcmToken(regToken);
    }
}
