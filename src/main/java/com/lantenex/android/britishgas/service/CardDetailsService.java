package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;

/**
 * Callers supply the access token for each call. Both calls can fail with ServiceException but
 * are not declared interruptible.
 */
public interface CardDetailsService {

    public GetCardDetailsSessionDto getCardDetailsSession(final String token) throws ServiceException;

    public VendResult topUpCard(CardDetailsSessionTopUp request, String token) throws ServiceException;

}
