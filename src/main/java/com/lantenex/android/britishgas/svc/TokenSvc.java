/*
 * Declares one call that takes three strings and returns a token string. It can be interrupted or
 * fail with ServiceException.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.ServiceException;

public interface TokenSvc {
    String requestToken(String first, String second, String third) throws InterruptedException, ServiceException;
}
