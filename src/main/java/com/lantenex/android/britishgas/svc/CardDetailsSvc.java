/*
 * Declares two card-payment calls that each take an access token. One fetches a card details
 * session, and the other submits a CardDetailsSessionTopUp and returns its VendResult. Failures
 * arrive as ServiceException.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.service.ServiceException;

public interface CardDetailsSvc {
    GetCardDetailsSessionDto getCardDetailsSession(String accessToken) throws ServiceException;

    VendResult submitCardTopUp(CardDetailsSessionTopUp cardDetailsSessionTopUp, String accessToken) throws ServiceException;
}
