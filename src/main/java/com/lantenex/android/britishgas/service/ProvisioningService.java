package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.TariffQuoteSvc;

/**
 * ProvisioningService gets consumption comparisons from Provider.
 */
public interface ProvisioningService {

    /**
     * Compares the consumption with similar properties
     * @throws ServiceException
     */
    public TariffQuoteSvc.QuoteResult getComparisonForProperty(String serial, String type, int pType, int beds, int occupants, int age, String authToken) throws ServiceException;

    /**
     * Compares the consumption with the stored property
     * @throws ServiceException
     */
    public TariffQuoteSvc.QuoteResult getComparison(String serial, String type, boolean save, String refid) throws ServiceException;
}
