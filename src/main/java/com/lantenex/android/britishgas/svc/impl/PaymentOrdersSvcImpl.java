/*
 * Bound service whose binder requests creation of a payment order. onCreate builds the one binder
 * that onBind returns. createPaymentOrder derives a key from the account number and logs it. It
 * then passes the key last, after all eleven request arguments, to a PaymentOrdersService created
 * with the binder.
 */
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
    /**
     * Set in onCreate, which Android runs before onBind, so onBind returns the binder built there.
     */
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
        /**
         * Built once with the binder and shared by every createPaymentOrder call.
         */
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
         * @param sessionToken       sessionToken
         * @param accountNumber      accountNumber
         * @param amount             amount
         * @param merchant           merchant
         * @param installation       installation
         * @param description        description
         * @param reference          reference
         * @param intent             intent
         * @param storeCard          storeCard
         * @param cardIdFlow         cardIdFlow
         * @param cardId             cardId
         * @return PaymentOrdersResponse   PaymentOrdersResponse
         * @throws ServiceException ServiceException
         */
        @Override
        public final PaymentOrdersResponse createPaymentOrder(final String sessionToken,
                                             final String accountNumber, final String amount,
                                             final String merchant, final String installation,
                                             final String description, final String reference,
                                             final String intent, final String storeCard,
                                             final boolean cardIdFlow, final String cardId)
                throws ServiceException {
            // The key is the account number after pay_get and a dash, so account 123 gives
            // pay_get-123. Because only the account is used, two orders for the same account with
            // different amounts or references get the same key. A null account gives pay_get-null.
            final String key = new StringBuffer().append("pay_get")
                    .append("-").append(accountNumber).toString();

            TestLog.debug("PaymentOrdersSvcImpl", "Created Test Key: " + key);
            // ServiceException from the orders service reaches the caller unchanged.
            return ordersService.createPaymentOrder(sessionToken,
                    accountNumber, amount, merchant, installation,
                    description, reference, intent, storeCard,
                    cardIdFlow, cardId, key);
        }

    }
}
