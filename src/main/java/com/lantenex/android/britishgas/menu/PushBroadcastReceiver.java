/*
 * Receives push broadcasts. The "<package>.unregistered" action is only logged. Any other action
 * that carries a "pushmsg" extra and no "pusherror" extra is handled in two steps. First, its
 * transaction id, sound type, body and URL are read and the message is stored through saveToDB.
 * Then a notification is posted whose tap intent opens BootActivity with extras marking it as a
 * push launch. The three public extra keys are shared with BootActivity, and the static fields
 * keep the last handled message's values and context across receiver instances.
 */
package com.lantenex.android.britishgas.menu;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.motd.PushNotificationHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.ProviderColumns;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.testing.TestLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PushBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set from the boolean "Flag" extra of each handled message.
     */
    boolean flag = false;

    String msgUrl = "";

    /**
     * Stays "plain" unless the message carries a body or a URL, in which case it becomes "html".
     */
    String pushType = "plain";

    /**
     * Static, so the last body is shared by every receiver instance until the next message
     * replaces it.
     */
    static String msgBody = "";

    static Context context;

    static String pushMessage;

    static String pushError;

    static String transId;

    static String soundType = "default";

    /**
     * Extra keys placed on the notification's intent; MESSAGE_FLAG_EXTRA and MESSAGE_TEXT_EXTRA
     * are read back by BootActivity.
     */
    public static String TRANSACTION_ID_EXTRA = "_transid";

    public static String MESSAGE_FLAG_EXTRA = "mi.tag.intent.param";

    public static String MESSAGE_TEXT_EXTRA = "push.message.intent.param";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        String channel = context.getPackageName();
        // The unregister action is matched case-insensitively against the package name plus
        // ".unregistered" and only logged.
        if (action != null && action.equalsIgnoreCase(channel + ".unregistered")) {
            TestLog.debug("PushBroadcastReceiver", " Unregister receiver ");
        } else if (action != null && context != null) {
            pushMessage = intent.getExtras().getString("pushmsg");
            pushError = intent.getExtras().getString("pusherror");

            // Handling requires a message text and no error; otherwise the broadcast is dropped
            // without storing or notifying.
            if ((pushError == null) && (pushError == null) && (pushMessage != null)) {
                TestLog.debug("PushBroadcastReceiver", " Register receiver ");

                this.context = context;
                transId = intent.getExtras().getString("transId");
                soundType = intent.getExtras().getString("soundType");
                flag = intent.getExtras().getBoolean("Flag");
                msgBody = intent.getExtras().getString("msgBody");
                msgUrl = intent.getExtras().getString("msgUrl");


                // Either field is enough to mark the push as html. For example, a null body with a
                // URL gives pushType "html".
                if (msgBody != null) {
                    pushType = "html";
                } else if (msgUrl != null) {
                    pushType = "html";
                }

                // Nulls are replaced by empty strings before storing, so the database row gets ""
                // rather than null for a missing body or URL.
                if (msgBody == null) {
                    msgBody = "";
                }
                if (msgUrl == null) {
                    msgUrl = "";
                }

                // The message is stored before the notification is shown.
                saveToDB(pushMessage, pushType, msgUrl, msgBody, transId);

                String msg = pushMessage;

                String tickerText = context.getString(R.string.push_notification_ticker_text);
                String title = context.getString(R.string.push_notification_title);

                // CLEAR_TOP with SINGLE_TOP lets an existing BootActivity at the top receive the
                // intent instead of stacking a new copy.
                Intent pushIntent = new Intent(context, BootActivity.class);
                pushIntent.putExtra(TRANSACTION_ID_EXTRA, transId);
                pushIntent.putExtra(MESSAGE_FLAG_EXTRA, true);
                pushIntent.putExtra(MESSAGE_TEXT_EXTRA, msg);
                pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PushNotificationHelper pushNotificationHelper = PushNotificationHelper.getInstance(context);
                pushNotificationHelper.showNotification(tickerText, title, msg, pushIntent);
            }
        }
    }

    /**
     * Writes one push-message row and does nothing for null or empty content. The row carries the
     * content, the epoch-millisecond timestamp, and separate date and time strings. It also stores
     * the push type, URL, body and transaction id, plus update_server set to the literal "NO". The
     * row goes to TableQueryHelper.upsert together with the push-message and transaction column
     * sets.
     */
    private void saveToDB(String content, String pushType, String messageUrl, String messageBody, String transactionId) {
        TestLog.error("saveToDB", "saveToDB got called >>>>>>>>>>>" + content);
        if (content != null && content.length() > 0) {
            ContentValues values = new ContentValues();
            values.put("message_content", content);
            values.put("time_stamp", System.currentTimeMillis());

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            Date d = new Date();
            String dateString = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(d);
            values.put("date", dateString);

            // "hh" is the 12-hour clock with no AM/PM marker, so 14:05:09 is stored as "02:05:09".
            String timeString = new SimpleDateFormat("hh:mm:ss", Locale.UK).format(new Date());
            values.put("time", timeString);

            values.put("push_type", pushType);
            values.put("message_url", messageUrl);
            values.put("message_body", messageBody);
            values.put("transaction_id", transactionId);
            values.put("update_server", "NO");

            TableQueryHelper.upsert(Cursors.PushMessage.uri, values, Cursors.PushMessage.columns, ProviderColumns.TransactionColumns.columns);
        }
    }
}
