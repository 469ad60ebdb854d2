/*
 * Ends the server session by posting to MobileLogout with no parameters and no response handler.
 * When the application has a testing helper the request is skipped, and the thread sleeps 250 ms
 * in its place.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.Refreshable;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.testing.TestLog;

import java.net.URL;

/**
 * The Class LogoutServiceImpl.
 */
public class LogoutServiceImpl extends BaseServiceImpl implements Refreshable {

    /**
     * Instantiates a new logout service impl.
     * 
     * @param application
     *            the application
     */
    public LogoutServiceImpl(final Application application) {
        super(application);
    }

    @Override
    public final void logout() throws InterruptedException, ServiceException {
        URL url = null;

        try {
            final String urlString = buildUrl("/mobile/iphone/MobileLogout");

            url = new URL(urlString);
        } catch (final Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        // The URL is built even when the request is skipped; if building fails, a null url reaches
        // sendRequest outside tests.
        if (!getContext().hasTestingHelper()) {
            sendRequest(url, null, "POST", null, null, false, false);
        } else {
            TestLog.debug("LogoutServiceImpl", "Skipping Logout while testing");
            // The sleep may throw InterruptedException, which logout declares.
            Thread.sleep(250L);
        }
    }
}
