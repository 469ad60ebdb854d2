package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.prepay.topup.dto.GetSmartCardDetailsDto;

public interface SmartCardService {

    /**
     * The smart card details are requested with the access token given by the caller.
     */
    GetSmartCardDetailsDto getSmartCardDetails(String accessToken, String messageId)
            throws InterruptedException, ServiceException;

}
