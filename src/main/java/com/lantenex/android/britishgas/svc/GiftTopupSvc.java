/*
 * Declares a single lookup that turns a GiftTopupDetailsRequestDto into a
 * GiftTopupAccountDetailsDto, and reports failures by throwing ServiceException.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupAccountDetailsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.GiftTopupDetailsRequestDto;
import com.lantenex.android.britishgas.service.ServiceException;

public interface GiftTopupSvc {
    GiftTopupAccountDetailsDto getGiftTopupAccountDetails(GiftTopupDetailsRequestDto giftTopupDetailsRequestDto) throws ServiceException;
}
