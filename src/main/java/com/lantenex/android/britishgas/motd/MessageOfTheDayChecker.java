/*
 * Throttles the message-of-the-day service. It starts the service only when no previous check is
 * recorded, or when the configured number of minutes has passed since the last one. It then stores
 * the current time as the new last-check time.
 */
package com.lantenex.android.britishgas.motd;

import android.app.Activity;
import android.content.Intent;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.impl.MessageOfTheDaySvcImpl;

/**
 * Checks Message of the day
 */
public final class MessageOfTheDayChecker {
    public static void checkAndStart(final Activity context) {
        long checkedLastTime = PropertiesHelper.getLongProperty(Cursors.Properties.Values.MOTD_LAST_CHECKED);
        // timeout is configured in minutes
        long timeout = context.getResources().getInteger(R.integer.message_of_the_day_timeout_min) * 60 * 1000;
        // A stored value of 0 counts as never checked. For example, a 60 minute resource gives a
        // timeout of 3,600,000 ms, so a check made at time T starts the service again only once
        // the clock passes T + 3,600,000. The minutes-to-milliseconds product is computed in int
        // before widening to long, so it stays in range only up to 35,791 minutes.
        if (checkedLastTime == 0 || System.currentTimeMillis() > (checkedLastTime + timeout)) {
            // start motd svc
            Intent motdSVC = new Intent(context, MessageOfTheDaySvcImpl.class);
            motdSVC.setAction("com.lantenex.android.britishgas.svc.MessageOfTheDaySvc");
            context.startService(motdSVC);

            // The timestamp is written as soon as the service is asked to start, not when it
            // finishes. Calls within the timeout are therefore skipped whatever the service's
            // outcome.
            PropertiesHelper.setLongProperty(Cursors.Properties.Values.MOTD_LAST_CHECKED, System.currentTimeMillis());
        }
    }
}
