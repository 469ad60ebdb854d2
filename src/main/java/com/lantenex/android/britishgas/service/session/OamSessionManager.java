/*
 * Logs in with the username and password stored in the properties table. Each login method builds
 * an OamLoginCallable from those credentials and a fixed set of boolean flags and runs it at once
 * on the calling thread. The variants differ only in those flags, and login simply delegates to
 * loginUaaAuth.
 */
package com.lantenex.android.britishgas.service.session;

import android.app.Application;

import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.svc.login.OamLoginCallable;
import com.lantenex.android.britishgas.testing.TestLog;

public final class OamSessionManager implements SessionManager
{
    private Application application;

    /**
     * A null Application is rejected with a RuntimeException at construction, so every login can
     * pass it on.
     */
    public OamSessionManager(final Application app)
    {
        this.application = app;
        if (application == null)
        {
            throw new RuntimeException("Missing Application");
        }
    }

    @Override
    public final void login() throws ServiceException
    {
        loginUaaAuth();
    }

    @Override
    public final void loginUaaAuth() throws ServiceException
    {
        // Missing stored credentials default to empty strings, which are passed on unchanged.
        final String offlineUsername = PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, "");
        final String offlinePassword = PropertiesHelper.getProperty(Cursors.Properties.Values.PASSWORD, "");
        // Only this variant sets the first flag; loginWithAuth otherwise passes the same flags.
        final OamLoginCallable uaaAuthOamLoginCallable = new OamLoginCallable(application, offlineUsername, offlinePassword,
                true, false, false, true, true, false);
        TestLog.debug("OAMServerSideSessionManager", "Calling UAA Auth Login");
        uaaAuthOamLoginCallable.call();
    }

    @Override
    public final void loginOauthToken() throws ServiceException
    {
        final String offlineUsername = PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, "");
        final String offlinePassword = PropertiesHelper.getProperty(Cursors.Properties.Values.PASSWORD, "");
        // Unlike the other two variants, this one also clears the fourth flag.
        final OamLoginCallable uaaOauthOamLoginCallable = new OamLoginCallable(application, offlineUsername, offlinePassword,
                false, false, false, false, true, false);
        TestLog.debug("OAMServerSideSessionManager", "Calling UAA Oauth token Login");
        uaaOauthOamLoginCallable.call();
    }

    @Override
    public final void loginWithAuth() throws ServiceException
    {
        final String offlineUsername = PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, "");
        final String offlinePassword = PropertiesHelper.getProperty(Cursors.Properties.Values.PASSWORD, "");
        final OamLoginCallable uaaAuthOamLoginCallable = new OamLoginCallable(application, offlineUsername, offlinePassword,
                false, false, false, true, true, false);
        TestLog.debug("OAMServerSideSessionManager", "Calling UAA Auth Login");
        uaaAuthOamLoginCallable.call();
    }
}
