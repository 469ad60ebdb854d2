/*
 * Builds and posts a single system notification that opens a caller-supplied intent when tapped.
 * One lazily created instance holds the context used for every call. On Android O and later, it
 * also registers the "channel01" channel that the notification builder names. Every post uses the
 * same notification id, so each new message replaces the one on screen.
 */
package com.lantenex.android.britishgas.motd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;

/**
 * Push Notification Helper
 */

public final class PushNotificationHelper {

    private Context context;

    /**
     * Shared by all callers once created.
     */
    private static PushNotificationHelper instance = null;

    private PushNotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Get PushNotificationHelper instance
     *
     * @param context
     * @return PushNotificationHelper
     */
    public static PushNotificationHelper getInstance(Context context) {
        // Only the first caller's context is kept; context arguments on later calls are ignored.
        if (instance == null) {
            instance = new PushNotificationHelper(context);
        }
        return instance;
    }

    /**
     * Show Notification
     *
     * @param title
     * @param subject
     * @param msg
     * @param notificationIntent
     */
    public void showNotification(String title, String subject, String msg, Intent notificationIntent) {

        TestLog.debug("Push Notification", " Content Text: " + msg);


        final NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one matching PendingIntent and overwrites
        // its extras with those of the newest intent. A tap therefore always delivers the latest
        // data.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id given here must match the id registered below for the notification to
        // appear on Android O and later.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"channel01");
        Notification notification = builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(title).setWhen(System.currentTimeMillis())
                .setContentTitle(subject)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle(builder).bigText(msg))
                .build();

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "channel01";
            final   NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Home Energy", NotificationManager.IMPORTANCE_DEFAULT);
            // Set the notification channel and register it.
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed id 1 makes each call replace any earlier notification from this helper instead
        // of stacking a new one.
        mNotificationManager
                .notify(0x1, notification);// 0x1 is id for notification
    }
}
