/*
 * Declares a broadcast receiver and two static alert methods, all with empty bodies, so receiving
 * a broadcast or calling them has no effect.
 */
package com.lantenex.android.britishgas.asv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ASVNotificationReciever extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
    }

    public static void initializeAlerts()
    {
    }

    public static void resetAlerts()
    {
    }
}
