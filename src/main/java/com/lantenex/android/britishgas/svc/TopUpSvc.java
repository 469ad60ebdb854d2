/*
 * Declares the prepay top-up operations. These are looking up a transaction by account and smart
 * card number, fetching card details for a ucrn, requesting a receipt with given status flags,
 * starting a card top-up, and submitting a top-up with request parameters plus the card session.
 * Each one reports failure only through ServiceException.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpResponseDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.prepay.topup.dto.VendStatusFlags;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionDetails;
import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Top-up lookups and submissions. startCardTopUp takes the action first and the
 * CardDetailsSessionTopUp second, the reverse of CardDetailsSvc.submitCardTopUp. Check the
 * argument order when switching between them.
 */
public interface TopUpSvc {
    VendTransactionDetails lookupTopUp(String accountNumber, String smartCardNumber) throws ServiceException;

    GetCardDetailsSessionDto getTopUpCardDetails(String ucrn) throws ServiceException;

    /**
     * The VendStatusFlags come first, ahead of the same account and smart card numbers that
     * lookupTopUp takes.
     */
    VendTransactionDetails requestTopUpReceipt(VendStatusFlags vendStatusFlags, String accountNumber, String smartCardNumber) throws ServiceException;

    VendResult startCardTopUp(String action, CardDetailsSessionTopUp cardDetailsSessionTopUp) throws ServiceException;

    /**
     * Returns a TopUpResponseDto, unlike startCardTopUp, which returns a VendResult.
     */
    TopUpResponseDto submitTopUp(TopUpRequestParamsDto topUpRequestParamsDto, CardDetailsSessionTopUp cardDetailsSessionTopUp) throws ServiceException;
}
