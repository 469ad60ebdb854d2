package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.EnergyAccountsSummarySvc;

/**
 * Get information for the Energy Account Summary
 *
 */
public interface EnergyAccountSummaryService
{

    /**
     * @param accountNumber to get the Energy Account Summary for
     */
    public EnergyAccountsSummarySvc.EnergyAccountSummaryDetails getEnergyAccountSummary(String accountNumber, String messageId) throws InterruptedException, ServiceException;
}
