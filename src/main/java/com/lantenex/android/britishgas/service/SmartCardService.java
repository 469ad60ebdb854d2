package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.prepay.topup.dto.GetSmartCardDetailsDto;

public interface SmartCardService {

    /**
     * The smart card number is looked up at the top-up URL given by the caller.
     */
    GetSmartCardDetailsDto getSmartCardDetails(String topUpUrl, String smartCardNumber)
            throws InterruptedException, ServiceException;

}
