package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.PrepayVendCreationSvc;

import java.util.HashMap;

public interface PrepayVendCreationService {

        /**
     * Submits Prepay Vend Creation.
     *  
     * @param endPointParams request parameters
     * @param serviceUriFormat service URI format
     * @throws ServiceException
     */
    public PrepayVendCreationSvc.PrepayVendCreationDetails createPrepayVend(final HashMap<String, String> endPointParams, final String serviceUriFormat)
        throws InterruptedException, ServiceException;
}
