/*
 * Submits a prepay vend payment from request parameters and a URI format, returning its details.
 */
package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.PrepayVendMakeAPaymentSvc;

import java.util.HashMap;

public interface PrepayVendMakeAPaymentService {

    public PrepayVendMakeAPaymentSvc.PrepayVendMakeAPaymentDetails makePrepayVendPayment(final HashMap<String, String> endPointParams, 
            final String serviceUriFormat) throws InterruptedException, ServiceException;
}
