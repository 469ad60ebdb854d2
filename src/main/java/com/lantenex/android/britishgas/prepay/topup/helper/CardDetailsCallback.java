/*
 * Callback for a card-details request: onSuccess receives the session DTO, while failure and
 * cancel carry no data.
 */
package com.lantenex.android.britishgas.prepay.topup.helper;

import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;

public interface CardDetailsCallback {
    void onSuccess(GetCardDetailsSessionDto getCardDetailsSessionDto);

    void onFailure();

    void onCancel();
}
