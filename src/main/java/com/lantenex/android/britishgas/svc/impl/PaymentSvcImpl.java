/*
 * Bound service whose binder turns a card-details session into a payment capture request. onCreate
 * builds the single binder returned by onBind. makePayment checks that the object it is given is a
 * CardDetailsSession. It reads the cardholder name, card type, number, session amount, dates, CVV2
 * and issue number, formats both dates, and passes everything to PaymentService.capturePayment.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.payment.CardDetailsExpiredException;
import com.lantenex.android.britishgas.payment.CardDetailsSession;
import com.lantenex.android.britishgas.payment.MakeAPaymentHelper;
import com.lantenex.android.britishgas.service.PaymentService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.PaymentServiceImpl;
import com.lantenex.android.britishgas.svc.PaymentSvc;

import java.util.GregorianCalendar;

/**
 * PaymentSvcImpl - Bound service that makes a card payment.
 */
public class PaymentSvcImpl extends Service {

    private IBinder binder;

    public PaymentSvcImpl() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new PaymentBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Implementation class for payment service.
     */
    public final class PaymentBinder extends Binder implements PaymentSvc {
        /**
         * Created once with the binder and reused by every makePayment call.
         */
        private PaymentService paymentService = new PaymentServiceImpl(
                getApplication());

        public PaymentBinder() {
            super();
        }

        @Override
        public final PaymentResponse makePayment(
                final Object cardDetails,
                final String paymentSessionUrl,
                final boolean allowUssl, final String amount)
                throws InterruptedException, ServiceException {
            // The parameter is typed Object, so this check guards the cast below. Null or any
            // other type ends in ServiceException before any card data is read.
            if (cardDetails == null
                    || !(cardDetails instanceof CardDetailsSession)) {
                throw new ServiceException("Missing card details");
            }

            CardDetailsSession detailsSession = (CardDetailsSession) cardDetails;
            try {
                final String billName = detailsSession.getCardholderName();
                final String cardType = detailsSession.getCardType();
                final String pan = detailsSession.getCardNumber();
                // The session's own amount is sent as well as the amount parameter, and both reach
                // capturePayment as separate arguments.
                final String amountToPay = detailsSession.getAmount();

                final GregorianCalendar startDate = detailsSession.getStartDate();
                final GregorianCalendar expiryDate = detailsSession.getExpiryDate();

                // The start date and the expiry date go through the same formatter.
                final String startFormat = MakeAPaymentHelper.formatExpiryDate(startDate);
                final String expiryFormat = MakeAPaymentHelper.formatExpiryDate(expiryDate);

                final String cv2 = detailsSession.getCvv2();
                final String issueNumber = detailsSession.getIssueNumber();

                return paymentService.capturePayment(paymentSessionUrl, billName,
                        amountToPay, cardType, pan, startFormat, expiryFormat,
                        cv2, issueNumber, allowUssl, amount);
            } catch (CardDetailsExpiredException e) {
                // A CardDetailsExpiredException raised anywhere in the try block is rethrown as a
                // ServiceException, without the original exception as its cause.
                throw new ServiceException("Card details have expired");
            }
        }
    }
}
