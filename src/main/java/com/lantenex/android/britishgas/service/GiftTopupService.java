/*
 * Looks up gift top-up account details from a request object; failures surface as
 * ServiceException.
 */
package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupAccountDetailsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupDetailsRequestDto;

public interface GiftTopupService {

    public GiftTopupAccountDetailsDto getGiftTopupAccountDetails(GiftTopupDetailsRequestDto request) throws ServiceException;

}
