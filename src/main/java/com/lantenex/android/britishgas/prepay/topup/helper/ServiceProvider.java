/*
 * Hands out the TopUpSvc instance that the top-up helper listeners call.
 */
package com.lantenex.android.britishgas.prepay.topup.helper;

import com.lantenex.android.britishgas.svc.TopUpSvc;

public interface ServiceProvider {
    TopUpSvc getService();
}
