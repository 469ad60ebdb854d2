/*
 * Handles incoming push messages and accepts one only if its sender equals the stored
 * googleProjectNumber, ignoring case. The alert text and tid go out as a broadcast limited to this
 * package. A delivery report is then sent to the update-delivery URL with the stored apnpAppId,
 * and failures are logged through DebugLog.
 */
package com.galbevel.services;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.galbevel.common.PreferenceStore;
import com.galbevel.log.DebugLog;
import com.galbevel.push.PushRequest;
import com.galbevel.push.ServerEndpoints;

public class IMIGCMListenerService extends GcmListenerService {

    @Override
    public final void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        // With no project number stored, the preference reads as "", so every non-empty sender is
        // dropped.
        if (!from.equalsIgnoreCase(PreferenceStore.getInstance(this).getString(
                "googleProjectNumber"))) {
            return;
        }
        String message = data.getString("alert");
        String transId = data.getString("tid");

        try {
            Intent inte = new Intent();
            inte.setAction("com.imi.push.message");
            inte.setPackage(getPackageName());
            inte.putExtra("pushmsg", message);
            // tid becomes an extra only when non-empty, yet goes into the delivery report either
            // way.
            if (null != transId && transId.length() > 0) {
                inte.putExtra("transId", transId);
            }
            sendBroadcast(inte);
            PushRequest pushRequest = new PushRequest();
            pushRequest.sendDeliveryUpdate(this,
                    new ServerEndpoints(this).getUpdateDeliveryUrl(), transId,
                    PreferenceStore.getInstance(this).getString("apnpAppId"),
                    "delivery", "2");

        } catch (Exception exception) {
            DebugLog.logException(exception);
        }

    }

}
