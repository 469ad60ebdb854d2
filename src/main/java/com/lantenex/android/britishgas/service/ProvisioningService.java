package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.TariffQuoteSvc;

/**
 * ProvisioningService gets quotes from Provider.
 */
public interface ProvisioningService {

    /**
     * getTariffQuote method obtains a TariffQuote
     * @throws ServiceException
     */
    public TariffQuoteSvc.QuoteResult getTariffQuote(String account, String usageOnly,
                                                     int elecTotal, int gasTotal,
                                                     int nEcoElecTotal, int nEcoGasTotal,
                                                     String advanceTfName)
            throws ServiceException;

    /**
     * Get Tariff Quote by PaperBilling Flag
     * @throws ServiceException
     */
    public TariffQuoteSvc.QuoteResult getTariffQuoteByFlag(String account, String usageOnly,
                                                           boolean paperBilling,
                                                           String userToken)
            throws ServiceException;
}
