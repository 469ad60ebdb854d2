package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.PaymentOrdersService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.PaymentOrdersServiceImpl;
import com.lantenex.android.britishgas.svc.PaymentOrdersSvc;
import com.lantenex.android.britishgas.testing.TestLog;

/**
 * PaymentOrdersSvcImpl - Bound service that requests payment orders.
 */
public class PaymentOrdersSvcImpl extends Service {
    private IBinder binder;

    public PaymentOrdersSvcImpl() {
        super();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new PaymentOrdersBinder();
    }

    /**
     * impl class for payment orders
     */
    public final class PaymentOrdersBinder extends Binder implements
            PaymentOrdersSvc {
        private PaymentOrdersService ordersService = new PaymentOrdersServiceImpl(
                getApplication());

        /**
         * PaymentOrdersBinder constructor.
         */
        public PaymentOrdersBinder() {
            super();
        }

        /**
         * Requests payment orders.
         *
         * @param oaSessionUrlIn     oaSessionUrlIn
         * @param oaSessionTokenIn   oaSessionTokenIn
         * @param oaMntCodeIn        oaMntCodeIn
         * @param oaServerIpAddressIn oaServerIpAddressIn
         * @param amount             amount
         * @param merchantNum        merchantNum
         * @param transGuid          transGuid
         * @param installNum         installNum
         * @param usePayPalExpress   usePayPalExpress
         * @param currency           currency
         * @param cancelUrl          cancelUrl
         * @return PaymentOrdersResponse   PaymentOrdersResponse
         * @throws ServiceException ServiceException
         */
        @Override
        public final PaymentOrdersResponse createPaymentOrder(final String oaSessionUrlIn,
                                             final String oaSessionTokenIn, final String oaMntCodeIn,
                                             final String oaServerIpAddressIn, final String amount,
                                             final String merchantNum, final String transGuid,
                                             final String installNum, final String usePayPalExpress,
                                             final boolean currency, final String cancelUrl)
                throws ServiceException {
            final String key = new StringBuffer().append("pay_get")
                    .append("-").append(oaSessionTokenIn).toString();

            TestLog.debug("PaymentOrdersSvcImpl", "Created Test Key: " + key);
            return ordersService.createPaymentOrder(oaSessionUrlIn,
                    oaSessionTokenIn, oaMntCodeIn, oaServerIpAddressIn, amount,
                    merchantNum, transGuid, installNum, usePayPalExpress,
                    currency, cancelUrl, key);
        }

    }
}
