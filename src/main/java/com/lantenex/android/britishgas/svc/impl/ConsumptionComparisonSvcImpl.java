package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.ProvisioningService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.ConsumptionComparisonServiceImpl;
import com.lantenex.android.britishgas.svc.TariffQuoteSvc;

public class ConsumptionComparisonSvcImpl extends Service {
    private IBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new ConsumptionComparisonBinder();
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
     * Prefixes the id, e.g. buildKey("get-consumption") gives
     * "consumption_comparison-get-consumption".
     */
    public static String buildKey(String id) {
        StringBuffer key = new StringBuffer();
        key.append("consumption_comparison").append("-").append(id);
        return key.toString();
    }

    public final class ConsumptionComparisonBinder extends Binder implements TariffQuoteSvc {

        private ProvisioningService consumptionService;

        public ConsumptionComparisonBinder() {
            consumptionService = new ConsumptionComparisonServiceImpl(getApplication());
        }

        /**
         * The property details are passed through as given, like every other argument.
         */
        public QuoteResult getComparisonForProperty(String accountNumber, String type, int pType,
                int beds, int occupants, int age) throws ServiceException {
            // The key is fixed and does not depend on the account, type or property, so every
            // comparison request through this method uses the same key.
            String key = buildKey("consumption-update");
            return consumptionService.getComparisonForProperty(accountNumber, type, pType, beds,
                    occupants, age, key);

        }

        /**
         * Also uses one fixed key for all inputs, different from the one used by
         * getComparisonForProperty.
         */
        public QuoteResult getComparison(String accountNumber, String type, boolean save)
                throws ServiceException {
            String key = buildKey("get-consumption");
            return consumptionService.getComparison(accountNumber, type, save, key);
        }
    }
}
