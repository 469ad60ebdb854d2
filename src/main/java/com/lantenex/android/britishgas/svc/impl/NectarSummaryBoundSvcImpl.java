/*
 * Bound service whose binder asks a Nectar summary service for a customer's summary and records
 * the status of the call. onCreate builds the single binder returned by onBind. requestSummary
 * marks NectarGetLoyality as LOADING and then calls the service. On any exception it logs the
 * exception and records FAIL with a message instead of throwing.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.Service.Name;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.service.PasswordService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.NectarSummaryServiceDBImpl;
import com.lantenex.android.britishgas.svc.PasswordUpdateSvc;
import com.lantenex.android.britishgas.testing.TestLog;

/**
 * NectarSummaryBoundSvcImpl - Bound service that requests the Nectar summary.
 */
public class NectarSummaryBoundSvcImpl extends Service {
    private IBinder binder;

    public NectarSummaryBoundSvcImpl() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new NectarSummaryBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * impl class for nectar svc
     */
    public final class NectarSummaryBinder extends Binder implements PasswordUpdateSvc {
        /**
         * Created once with the binder in onCreate and reused for every requestSummary call.
         */
        private PasswordService nectarService = new  NectarSummaryServiceDBImpl(
                getApplication());

        public NectarSummaryBinder() {
            super();
        }

        @Override
        public final void requestSummary(final String ucrn, final String handlerKey)
                throws InterruptedException, ServiceException {
            try {
                // LOADING is recorded before the request, so a status reader sees it while the
                // request runs. It is stored against a fixed numeric id.
                AccountHelper.recordServiceStatusForId(getApplication(),
                        Name.NectarGetLoyality, Status.LOADING, Integer.valueOf(17));

                nectarService.requestSummary(ucrn, handlerKey);
            } catch (Exception e) {
                TestLog.error("NectarSummaryBoundSvcImplBinder", "Nectar Summary Service failed", e);
                AccountHelper.recordServiceStatusWithMessage(getApplication(),
                        Name.NectarGetLoyality, Status.FAIL, "Nectar Summary Service failed");
            }
        }
    }
}
