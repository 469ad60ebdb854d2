package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpRequestParamsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.TopUpResponseDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendResult;
import com.lantenex.android.britishgas.prepay.topup.dto.VendStatusFlags;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionDetails;

/**
 * Card details, card management, top-up and personal preference calls. None of the calls is
 * declared interruptible.
 */
public interface PrepayTopUpService {

	public GetCardDetailsSessionDto getCardDetailsSession(String ucrn) throws ServiceException;

	public VendResult getTopUpDetails(String action, CardDetailsSessionTopUp details) throws ServiceException;

	public TopUpResponseDto topUp(TopUpRequestParamsDto request, CardDetailsSessionTopUp cardDetails) throws ServiceException;

	public VendTransactionDetails getVendDetails(String accountNumber, String smartCardNumber) throws ServiceException;

	/**
	 * The preferences sent depend on the given vend status flags as well as the account number.
	 */
	public VendTransactionDetails getTopUpResult(VendStatusFlags vendStatusFlags, String accountNumber, String smartCardNumber) throws ServiceException;

}
