package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.MeterReadingService;
import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Both lookups return MeterReadingService.ServiceResult; failure comes through ServiceException.
 */
public interface LookupSvc {
    MeterReadingService.ServiceResult lookupByCode(int accountId, String text) throws ServiceException;

    MeterReadingService.ServiceResult lookupByDetails(String firstName, String lastName, String emailAddress, String phoneNumber, String accountNumber, String query) throws ServiceException;
}
