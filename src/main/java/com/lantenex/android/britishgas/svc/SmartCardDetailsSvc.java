/*
 * Declares one call that fetches a GetSmartCardDetailsDto with an access token. It can be
 * interrupted or fail with ServiceException.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.prepay.topup.dto.GetSmartCardDetailsDto;
import com.lantenex.android.britishgas.service.ServiceException;

public interface SmartCardDetailsSvc {
    GetSmartCardDetailsDto getSmartCardDetails(String accessToken) throws InterruptedException, ServiceException;
}
