/*
 * Starts a background consumption-data load for one account number and energy type per intent. The
 * key comes from ConsumptionDataCallable.buildConsumptionDataKey. A new callable goes to the
 * shared ServiceFuturesManager only when no future is stored under that key, or the stored one is
 * done. Before the submit, the ConsumptionData status is set to LOADING for the contract id found
 * from the account number and energy type.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.svc.login.ConsumptionDataCallable;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.concurrent.Future;

public class ConsumptionDataSvcImpl extends IntentService {
    @SuppressWarnings("unchecked")
    private ServiceFuturesManager taskQueue = ServiceFuturesManager.getInstance();

    public ConsumptionDataSvcImpl() {
        super("ConsumptionDataSvcImpl");
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {

            Context context = getApplicationContext();
            String accountnumber = intent.getStringExtra("accountnumber");
            // valueOf throws if "energytype" is missing (a null name) or names no AccountType
            // constant. This happens before the account number is checked.
            Cursors.AccountType energyType = Cursors.AccountType.valueOf(intent.getStringExtra("energytype"));

            if (accountnumber != null) {
                String key = ConsumptionDataCallable.buildConsumptionDataKey(accountnumber, energyType);
                Future future = taskQueue.getFuture(key);
                // A cancelled future counts as done, so a cancelled load does not block a new one
                // for the same account and energy type.
                if (future == null || future.isDone()) {
                    ConsumptionDataCallable callable = new ConsumptionDataCallable(getApplication(), accountnumber,
                            energyType);

                    // The id comes from the account number and energy type together, so LOADING is
                    // written against the contract rather than an account id.
                    int contractId = AccountHelper.getContractIdForSerialAndType(getApplicationContext(),
                            accountnumber, energyType);
                    AccountHelper.recordServiceStatusForId(context, Service.Name.ConsumptionData,
                            Service.Status.LOADING, contractId);

                    taskQueue.submit(callable, key);
                } else {
                    TestLog.warning("ConsumptionDataSvcImpl", "Background Task is still running, not queueing new one");
                }

            }
        }
    }
}
