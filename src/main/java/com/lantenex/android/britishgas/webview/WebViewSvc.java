/*
 * Runs one OAM session login on the IntentService worker thread each time it is started, as
 * WebViewActivity does when its last authentication is too old.
 */
package com.lantenex.android.britishgas.webview;

import android.app.IntentService;
import android.content.Intent;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.session.OamSessionManager;
import com.lantenex.android.britishgas.testing.TestLog;

public class WebViewSvc extends IntentService {

    public WebViewSvc() {
        super("WebViewSvc");
    }

    @Override
    protected final void onHandleIntent(final Intent intent) {
        TestLog.debug("", " WebViewSvc onHandleIntent ");
        OamSessionManager oamSessionManager = new OamSessionManager(BritishGasApplication.getInstance());
        try {
            // A failed login is printed only in testing builds, and nothing is reported back from
            // here.
            oamSessionManager.login();
        } catch (ServiceException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
    }

}
