/*
 * Binds the credentials service when an activity starts and unbinds it when it stops, exposing the
 * connection state to subclasses. The service reference arrives later through the connection
 * callbacks, so subclasses must check both bound and credentialsService before calling the
 * service.
 */
package com.lantenex.android.britishgas.credentials;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.svc.UserCredentialsSvc;
import com.lantenex.android.britishgas.svc.impl.UserCredentialsSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;

public class UserCredentialsBaseActivity extends BritishGasBaseActivity {

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            TestLog.debug("UserCredentialsBaseActivity", "Credentials Service Connected");
            // The binder handed to the callback is cast straight to UserCredentialsSvc, so the
            // service must return a binder implementing that interface.
            credentialsService = (UserCredentialsSvc) boundService;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            TestLog.debug("UserCredentialsBaseActivity", "Credentials Service Disconnected");
            credentialsService = null;
        }
    };

    protected UserCredentialsSvc credentialsService;
    protected boolean bound;

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();

        TestLog.debug("UserCredentialsBaseActivity", "Credentials Service Bind");

        // BIND_AUTO_CREATE creates the service if it is not running; bound records whether
        // bindService accepted the request.
        Intent credentialsSvcIntent = new Intent(this, UserCredentialsSvcImpl.class);
        credentialsSvcIntent.setAction(
                "com.lantenex.android.britishgas.svc.UserCredentialsSvc");
        // Bind to the credentials service
        bound = bindService(credentialsSvcIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected final void onStopActivity() {
        super.onStopActivity();

        // Unbinding only when bindService succeeded avoids the exception unbindService throws for
        // a connection that was never registered.
        if (serviceConnection != null && bound) {
            TestLog.debug("UserCredentialsBaseActivity", "Credentials Unbind");
            unbindService(serviceConnection);
        }
    }

}
