/*
 * Base for registration screens: it binds to the account registration service in onStartActivity
 * and unbinds in onStopActivity, exposing the connected service to subclasses through
 * accountService.
 */
package com.lantenex.android.britishgas.register;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;
import com.lantenex.android.britishgas.svc.impl.AccountRegistrationSvcImpl;

public class RegistrationBaseActivity extends BritishGasBaseActivity {

    /* Bound state and the registration service, used by subclasses. */
    protected boolean serviceBound;
    protected AccountRegistrationSvc accountService;

    @Override
    protected void onStartActivity() {
        super.onStartActivity();

        Intent intent = new Intent(this, AccountRegistrationSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.AccountRegistrationSvc");
        // serviceBound only records whether the bind request was accepted. accountService stays
        // null until onServiceConnected runs, so subclasses must check both.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onStopActivity() {
        super.onStopActivity();
        if (this.serviceConnection != null && this.serviceBound) {
            unbindService(this.serviceConnection);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast directly, so the bound service must return a binder that
            // implements AccountRegistrationSvc.
            accountService = (AccountRegistrationSvc) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            accountService = null;
        }

    };
}
