package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpResponseDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.prepay.topup.dto.VendStatusFlags;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionDetails;

/**
 * Every call except topUp takes the top-up URL from the caller. topUp takes its request and card
 * details instead. None of the calls is declared interruptible.
 */
public interface PrepayTopUpService {

	public GetCardDetailsSessionDto getCardDetailsSession(String topUpUrl) throws ServiceException;

	public VendResult getTopUpDetails(String topUpUrl, CardDetailsSessionTopUp request) throws ServiceException;

	public TopUpResponseDto topUp(TopUpRequestParamsDto request, CardDetailsSessionTopUp cardDetails) throws ServiceException;

	public VendTransactionDetails getVendDetails(String topUpUrl, String sessionToken) throws ServiceException;

	/**
	 * The result lookup depends on the given vend status flags as well as the session token.
	 */
	public VendTransactionDetails getTopUpResult(VendStatusFlags vendStatusFlags, String topUpUrl, String sessionToken) throws ServiceException;

}
