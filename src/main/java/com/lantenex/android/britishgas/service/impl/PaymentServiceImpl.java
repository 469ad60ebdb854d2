/*
 * Captures a card payment by posting the card and account details, together with client and device
 * information, to a mobile endpoint built with buildUrl. The JSON reply's CapturePayment object is
 * mapped into a PaymentResponse, whose status is decoded by PaymentStatus.fromCode. Any
 * ServiceException from sendRequest is rethrown with a message the user can read, and the parser's
 * result is returned.
 */
package com.lantenex.android.britishgas.service.impl;

import android.app.Application;
import android.os.Build;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.PaymentService;
import com.lantenex.android.britishgas.svc.PaymentSvc.PaymentResponse;
import com.lantenex.android.britishgas.svc.PaymentSvc.PaymentStatus;
import com.lantenex.android.britishgas.testing.TestLog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServiceImpl extends BaseServiceImpl implements PaymentService {

    public PaymentServiceImpl(final Application context) {
        super(context);
    }

    @Override
    public final PaymentResponse capturePayment(String accountNumber, String nameOnCard,
            String amount, String cardType, String cardNumber, String cardStartDate, String cardExpiryDate,
            String cvvNumber, String issueNumber, boolean setAsDefault, String xMessageIdPrefix)
            throws InterruptedException, ServiceException {
        HashMap<String, String> requestData = new HashMap<String, String>();

        URL statusUpdateUrl = null;

        try {
            // Unlike the payment-order services, this path goes through the inherited buildUrl
            // rather than a choice of server; if it throws, the URL stays null and the trace is
            // printed only in testing mode.
            String urlStr = buildUrl("/mobile/iphone/secure/capturePayment");
            statusUpdateUrl = new URL(urlStr);
        } catch (Exception e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
        requestData.put("clientVersion", getClientVersion());
        requestData.put("channel", getChannel());
        requestData.put("deviceVersion", getClientVersion());
        requestData.put("iOSVersion", Build.VERSION.RELEASE);
        requestData.put("responseType", "JSON");
        requestData.put("accountNumber", accountNumber);
        requestData.put("nameOnCard", nameOnCard);
        requestData.put("amount", amount);
        requestData.put("cardType", cardType);
        requestData.put("cardNumber", cardNumber);
        requestData.put("cardStartDate", cardStartDate);
        requestData.put("cardExpiryDate", cardExpiryDate);
        requestData.put("cvvNumber", cvvNumber);
        // Optional fields are left out of the map rather than sent empty: issueNumber only when it
        // is not null, and oneAndDone only when setAsDefault is true.
        if (issueNumber != null) {
            requestData.put("issueNumber", issueNumber);
        }
        if (setAsDefault) {
            requestData.put("oneAndDone", "true");
        }
        // For example, prefix "PAY" and account "123" give the tag "PAY-123".
        String tag = xMessageIdPrefix + "-" + accountNumber;
        PaymentResponseParser responseHandler = new PaymentResponseParser();
        try {
            // This uses the seven-argument sendRequest, which takes no session token, and the
            // original ServiceException is kept as the cause of the one thrown.
            sendRequest(statusUpdateUrl, requestData, "POST", responseHandler, tag, true, false);
        } catch (final ServiceException e) {
            throw new ServiceException(
                    "Sorry couldn't make a payment at this time. Please try again later.", e);
        }
        return responseHandler.getResponse();
    }

    private final class PaymentResponseParser extends ResponseHandler {

        private PaymentResponse response;

        public final PaymentResponse getResponse() {
            return this.response;
        }

        private PaymentResponse parseCapturePayment(final JSONObject json) {
            // A new response is made on every parse, so a reply without CapturePayment yields a
            // PaymentResponse with no fields set.
            response = new PaymentResponse();
            if (json.has("CapturePayment")) {
                try {
                    final JSONObject capturePayment = json.getJSONObject("CapturePayment");
                    response.setStatus(
                            PaymentStatus.fromCode(getInt(capturePayment, "StatusCode", -1000)));
                    response.setAuthenticationControl(getJsonBoolean(capturePayment, "AuthenticationControl"));
                    response.setMessage(getString(capturePayment, "Message", ""));
                    if (capturePayment.has("PostPaymentResponse")) {
                        final JSONObject postPaymentResponse = capturePayment
                                .getJSONObject("PostPaymentResponse");
                        response.setAmountPaid(Double.valueOf(getDouble(postPaymentResponse, "AmountPaid")));
                        response.setReferenceNumber(getString(postPaymentResponse, "ReferenceNumber", ""));
                    }
                } catch (final JSONException e) {
                    if (BritishGasApplication.isTesting()) {
                        TestLog.warning("PaymentServiceImpl",
                                "JSON Exception in payment response", e);
                    }
                    // Fields set before the exception stay, and only the status is overwritten
                    // with GENERAL_FAILURE.
                    response.setStatus(PaymentStatus.GENERAL_FAILURE);
                }
            }
            return response;
        }

        @Override
        public final void parseResponse(final InputStream inputStream) throws ServiceException {
            // The returned object is ignored here; callers reach it through getResponse, because
            // parseCapturePayment also stores it in the field.
            parseCapturePayment(readJson(inputStream));

        }

    }
}
