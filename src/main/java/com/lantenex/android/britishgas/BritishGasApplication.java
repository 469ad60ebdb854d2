package com.lantenex.android.britishgas;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixnotec.chat.NuanMessaging;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.testing.BackEndServer;
import com.lantenex.android.britishgas.testing.TestLog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * The app's Application: gives static access to itself and its context, tells test builds
 * (debuggable) from release builds, keeps the session cookies of the back end and the back end
 * server in use.
 */
public class BritishGasApplication extends Application {

    private static BritishGasApplication instance;

    private static boolean testing;

    private CookieManager cookieManager;

    private BackEndServer backEndServer;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        testing = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Connections made through HttpURLConnection share this cookie store.
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        // The chat's availability is asked before CommonUtils.startChat; the SDK needs its settings first.
        NuanMessaging.getInstance().initialize(this, "YOUR_APPG_UID", "YOUR_LOCATION_ID", "YOUR_ORG_KEY", "chat-host.example");
    }

    public static BritishGasApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * True in a test build (the app is debuggable): enables logging, the test page and the test
     * back ends.
     */
    public static boolean isTesting() {
        return testing;
    }

    /**
     * The version name of the installed app, or "" when it cannot be read.
     */
    public static String getAppVersion() {
        try {
            return instance.getPackageManager()
                    .getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TestLog.error("BritishGasApplication", "No package info", e);
            return "";
        }
    }

    public final CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * The server in use. When the test server setting is given it is the test server; otherwise
     * the one stored by {@link #setBackEndServer(BackEndServer)}, else production.
     */
    public final synchronized BackEndServer getBackEndServer() {
        if (backEndServer == null) {
            if (BackEndServer.getConfiguredAddress() != null) {
                backEndServer = BackEndServer.TEST_SERVER;
            } else {
                final String stored = PropertiesHelper.getProperty(Values.BACKEND_SERVER, null);
                backEndServer = BackEndServer.PRODUCTION;
                for (BackEndServer server : BackEndServer.values()) {
                    if (server.name().equals(stored)) {
                        backEndServer = server;
                    }
                }
            }
        }
        return backEndServer;
    }

    /**
     * Selects the server and stores the choice.
     */
    public final synchronized void setBackEndServer(final BackEndServer server) {
        backEndServer = server;
        PropertiesHelper.setProperty(Values.BACKEND_SERVER, server.name());
    }

    /**
     * True when a testing helper serves canned responses in place of the back end. The app
     * bundles none, so requests always go to the selected server.
     */
    public final boolean hasTestingHelper() {
        return false;
    }
}
