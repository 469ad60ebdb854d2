/*
 * Fetches message-of-the-day windows and posts a notification for the first one that is current,
 * with an intent for MessageOfTheDayActivity carrying the message text. A null or empty list, or a
 * list with no current window, shows nothing. Fetch and display errors are logged only; no service
 * status is written and call() returns null.
 */
package com.lantenex.android.britishgas.svc.login;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.motd.MessageOfTheDayActivity;
import com.lantenex.android.britishgas.motd.PushNotificationHelper;
import com.lantenex.android.britishgas.service.AccountListService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.MessageOfTheDayServiceImpl;
import com.lantenex.android.britishgas.svc.DateWindows.ValidityWindow;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * @Sourcefile MessageOfTheDayCallable.java
 *
 */
public final class MessageOfTheDayCallable implements Callable<Object> {

    /**
     * Typed by the AccountListService interface but built as the message-of-the-day implementation
     * in the constructor.
     */
    private AccountListService messageOfTheDayService;

    private Context context;

    /**
     * Message of the day.
     *
     * @param application
     *        Application context.
     */
    public MessageOfTheDayCallable(final Application application) {
        this.messageOfTheDayService = new MessageOfTheDayServiceImpl(application);
        context = application;
    }

    /**
     * Call method implementation.
     *
     * @see java.util.concurrent.Callable#call()
     */
    public Void call() throws Exception {
        try {
            // The key names which stored messages to fetch; the null check below guards the
            // result.
            List<ValidityWindow> motd = messageOfTheDayService.fetchMessages("message_of_the_day");
            if (motd != null && !motd.isEmpty()) {
                for (ValidityWindow candidate : motd) {
                    // Windows are tested in list order, so list order decides which current window
                    // wins.
                    boolean applicable = candidate.isCurrent();
                    TestLog.debug("MessageOfTheDayCallable", "Message of the day applicable ]" + applicable + "[");
                    if (applicable) {
                        // Ticker and title come from string resources; only the body varies with
                        // the chosen window.
                        String tickerText = context.getString(R.string.message_of_the_day_notification_ticker_text);
                        String contentTitle =
                                context.getString(R.string.message_of_the_day_notification_content_title);
                        String message = candidate.getText();
                        Intent activityIntent = new Intent(context, MessageOfTheDayActivity.class);
                        // The same text is put on the intent under the "message" extra, so the
                        // activity receives what the notification shows.
                        activityIntent.putExtra("message", message);
                        // The helper is obtained per call through getInstance with the context.
                        PushNotificationHelper.getInstance(context).showNotification(tickerText, contentTitle,
                                message, activityIntent);
                        // only the first applicable message is shown
                        break;
                    }
                }
            }
        } catch (ServiceException exp) {
            TestLog.error("MessageOfTheDayCallable", "MOTD FETCH FAILED: " + exp.getMessage(), exp);
        } catch (Exception e) {
            TestLog.error("MessageOfTheDayCallable", "MOTD FETCH EXCEPTION!: " + e.getMessage(), e);
        }
        return null;
    }

}
