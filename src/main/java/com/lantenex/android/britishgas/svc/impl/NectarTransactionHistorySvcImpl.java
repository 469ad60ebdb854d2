package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.SubscriptionService;
import com.lantenex.android.britishgas.service.impl.NectarTransactionHistoryServiceDBImpl;
import com.lantenex.android.britishgas.svc.ContactUpdateSvc;

/**
 * NectarTransactionHistorySvcImpl - Bound service for the Nectar transaction
 * history call.
 */
public class NectarTransactionHistorySvcImpl extends Service {
    private IBinder binder;

    public NectarTransactionHistorySvcImpl() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new NectarTransactionHistoryBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * impl class for nectar transaction history svc
     */
    public final class NectarTransactionHistoryBinder extends
            Binder implements ContactUpdateSvc {
        private SubscriptionService transactionService = new NectarTransactionHistoryServiceDBImpl(
                getApplication());

        /**
         * NectarTransactionHistoryBinder constructor.
         */
        public NectarTransactionHistoryBinder() {
            super();
        }

        /**
         * Reads the Nectar transaction history.
         *
         * @param memberIds the loyalty membership ids
         * @param ucrn      the customer reference the transactions are stored under
         * @throws InterruptedException InterruptedException
         * @throws ServiceException     ServiceException
         */
        @Override
        public final void manageTransactions(final String memberIds,
                                        final String ucrn) throws InterruptedException,
                ServiceException {
            String handlerKey = "";

            transactionService
                    .manageTransactions(memberIds, ucrn, handlerKey);
        }
    }
}
