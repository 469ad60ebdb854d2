/*
 * Exposes a bound service whose binder fetches an energy account summary for one account. onCreate
 * builds a single binder, and onBind hands that same instance to every client. The binder forwards
 * each call to an EnergyAccountSummaryService, together with a key derived from the account
 * number.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.EnergyAccountSummaryService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.EnergyAccountsSummaryServiceImpl;
import com.lantenex.android.britishgas.svc.EnergyAccountsSummarySvc;
import com.lantenex.android.britishgas.testing.TestLog;

/**
 * EnergyAccountsSummarySvcImpl - Bound service that fetches the energy account summary.
 */
public class EnergyAccountsSummarySvcImpl extends Service {
    /**
     * Set in onCreate, which Android runs before onBind, so onBind returns the binder built there.
     */
    private IBinder binder;

    public EnergyAccountsSummarySvcImpl() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new EnergyAccountsSummaryBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * impl class for account svc
     */
    public final class EnergyAccountsSummaryBinder extends Binder implements EnergyAccountsSummarySvc {
        /**
         * Created together with the binder in onCreate, so one summary service instance serves
         * every call made through this binder.
         */
        private EnergyAccountSummaryService summaryService = new EnergyAccountsSummaryServiceImpl(getApplication());

        public EnergyAccountsSummaryBinder() {
            super();
        }

        @Override
        public final EnergyAccountSummaryDetails fetchEnergyAccountSummary(final String accountNumber)
                throws InterruptedException, ServiceException {
            // The key is the account number after energy_account and a dash. Account 12345 gives
            // energy_account-12345, and a null account number gives energy_account-null because
            // StringBuffer appends null as that text.
            String key = new StringBuffer().append("energy_account").append("-").append(accountNumber).toString();

            TestLog.debug("EnergyAccountsSummarySvcImpl", "Created Test Key: "+key);
            // InterruptedException and ServiceException from the summary service reach the caller
            // unchanged.
            return summaryService.getEnergyAccountSummary(accountNumber, key);
        }
    }
}
