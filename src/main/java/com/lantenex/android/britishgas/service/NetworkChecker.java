package com.lantenex.android.britishgas.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device can reach the network before a request is made.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * @param context
     *            any context of the app
     * @return true when the device has a connected network
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
