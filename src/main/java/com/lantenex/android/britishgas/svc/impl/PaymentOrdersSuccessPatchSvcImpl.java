/*
 * Bound service whose binder reports a completed payment order. onCreate builds the single binder
 * returned by onBind. patchPaymentOrder derives a key from the payment reference and logs it. It
 * then passes the key, together with the session token, order id, order key, MAC, status,
 * reference and intent, to a PaymentOrdersSuccessPatchService.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.PaymentOrdersSuccessPatchService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.PaymentOrdersSuccessPatchServiceImpl;
import com.lantenex.android.britishgas.svc.PaymentOrdersSuccessPatchSvc;
import com.lantenex.android.britishgas.testing.TestLog;

/**
 * PaymentOrdersSuccessPatchSvcImpl - Represents payment orders success patch service
 */
public class PaymentOrdersSuccessPatchSvcImpl extends Service {
    private IBinder binder;

    /**
     * PaymentOrdersSuccessPatchSvcImpl the constructor.
     */
    public PaymentOrdersSuccessPatchSvcImpl() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new PaymentOrdersSuccessPatchBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * implementation class for payment order sucess patch.
     */
    public final class PaymentOrdersSuccessPatchBinder extends Binder implements PaymentOrdersSuccessPatchSvc {
        /**
         * Created once with the binder in onCreate and reused for every patch call.
         */
        private PaymentOrdersSuccessPatchService patchService = new PaymentOrdersSuccessPatchServiceImpl(getApplication());

        public PaymentOrdersSuccessPatchBinder() {
            super();
        }

        @Override
        public final PaymentOrdersSuccessPatchResponse patchPaymentOrder(final String sessionToken, final String paymentOrderId, final String orderKey,
                                                         final String mac, final String status, final String reference, final String intent)
                throws ServiceException {
            // The key is the reference after pay_success and a dash: reference R1 gives
            // pay_success-R1, and a null reference gives pay_success-null. Unlike the
            // order-creation key, it uses the reference rather than the account number.
            String key = new StringBuffer().append("pay_success").append("-").append(reference).toString();
            TestLog.debug("PaymentOrdersSuccessPatchSvcImpl", "Created Test Key: "+key);
            // ServiceException from the patch service reaches the caller unchanged.
            return patchService.patchPaymentOrder(sessionToken, paymentOrderId, orderKey, mac, status, reference, intent, key);
        }

    }

}
