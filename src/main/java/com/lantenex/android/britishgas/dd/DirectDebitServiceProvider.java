package com.lantenex.android.britishgas.dd;

import com.lantenex.android.britishgas.svc.DirectDebitSvc;

/**
 * Interface for providing dd functionality
 * 
 */
public interface DirectDebitServiceProvider {

    /**
     * Get the direct debit service
     * 
     * @return the direct debit service
     */
    DirectDebitSvc getDirectDebitService();

}
