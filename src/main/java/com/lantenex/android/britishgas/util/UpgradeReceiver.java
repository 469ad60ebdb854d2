/*
 * Resets app state when a broadcast arrives whose data string contains the app's package name. It
 * deletes one tile, refreshes the tile layout and reinitialises ModuleManager. It then starts the
 * login service with the stored username and password, sets the static content version to "0", and
 * marks the content service LOADING if it has never recorded an end time. Next it starts the
 * content head service and switches three popup or customer-type flags back to "true".
 */
package com.lantenex.android.britishgas.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.module.ModuleManager;
import com.lantenex.android.britishgas.svc.impl.ContentHeadSvcImpl;
import com.lantenex.android.britishgas.svc.impl.OAMLoginSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;

public class UpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // This is a substring test, so any data string containing the package name passes, not
        // only an exact match.
        if (intent != null && intent.getDataString() != null
                && intent.getDataString().contains("com.lantenex.android.britishgas")) {

            TestLog.debug("UpgradeReceiver", "UPGRADE! refreshing account summary");

            // The tile is removed before refreshTileLayout so the refreshed layout no longer
            // includes it.
            AccountHelper.deleteTileById(context, "NCTR");
            AccountHelper.refreshTileLayout(context);
            ModuleManager.getInstance(context, true);

            // Start get OAM accounts intent service
            final Intent loginIntent = new Intent(context, OAMLoginSvcImpl.class);
            loginIntent.setAction("com.lantenex.android.britishgas.svc.OAMLoginSummaries");
            // A missing stored username or password falls back to an empty string instead of null.
            loginIntent.putExtra("username",
                    PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, ""));
            loginIntent.putExtra("password",
                    PropertiesHelper.getProperty(Cursors.Properties.Values.PASSWORD, ""));
            loginIntent.putExtra("clear_database_uri_data", false);
            loginIntent.putExtra("uaa_auth", true);
            loginIntent.putExtra("uaa_token", false);
            loginIntent.putExtra("uaa_user_info", false);

            context.startService(loginIntent);

            // The stored version is reset before the content head service is started further down.
            ContentHelper.putValue(context, ContentHelper.Key.StaticContentVersionNumber, "0");
            TestLog.debug("UpgradeReceiver", " ******* callStaticContentService ********* ");

            final Service staticContentServiveBeforeCall = AccountHelper.getService(context,
                    Service.Name.Content);
            // Static content service has never recorded an end time
            if (staticContentServiveBeforeCall.getEnd() == 0) {
                TestLog.debug("UpgradeReceiver", "DATE: " + staticContentServiveBeforeCall.getEnd());
                TestLog.debug("UpgradeReceiver",
                        "Static content never loaded - pre-setting flag to LOADING");

                // The LOADING status is recorded before the content head service starts, so it is
                // already set when that service runs.
                AccountHelper.recordServiceStatus(context, Service.Name.Content,
                        Service.Status.LOADING);
            }

            TestLog.debug("UpgradeReceiver", "Checking Static Content is Current Version");

            final Intent contentHeadIntent = new Intent(context, ContentHeadSvcImpl.class);
            contentHeadIntent.setAction("com.lantenex.android.britishgas.svc.ContentHeadSvc");
            context.startService(contentHeadIntent);

            // Reenable App Rating Popup, Whats New Popup and Customer Types
            ContentHelper.putValue(context, ContentHelper.Key.AppRatingPopupShow, "true");
            ContentHelper.putValue(context, ContentHelper.Key.WhatsNewPopup, "true");
            ContentHelper.putValue(context, ContentHelper.Key.CustomerTypes, "true");

        }

    }
}
