/*
 * Bound service that hands clients a binder holding a PrepayServiceDBImpl built with the
 * application. The binder implements ServiceMarker and declares no methods of its own. The prepay
 * service is created when onCreate builds the binder.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.PrepayService;
import com.lantenex.android.britishgas.service.impl.PrepayServiceDBImpl;
import com.lantenex.android.britishgas.svc.ServiceMarker;

/**
 * PrepayBoundSvcImpl - Bound service holding the prepay service.
 */
public class PrepayBoundSvcImpl extends Service {
    private IBinder binder;

    public PrepayBoundSvcImpl() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onBind returns this same binder to every client.
        binder = new PrepayBoundBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * impl class for prepay svc
     */
    public final class PrepayBoundBinder extends Binder implements ServiceMarker {
        /**
         * Built with the application when the binder is constructed in onCreate, and kept for the
         * life of the binder.
         */
        private PrepayService prepayService = new PrepayServiceDBImpl(
                getApplication());

        public PrepayBoundBinder() {
            super();
        }
    }
}
