package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.MeterReadingService;
import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Both lookups return MeterReadingService.ServiceResult; failure comes through ServiceException.
 */
public interface LookupSvc {
    MeterReadingService.ServiceResult lookupByCode(int i, String str) throws ServiceException;

    MeterReadingService.ServiceResult lookupByDetails(String first, String second, String third, String fourth, String fifth, String sixth) throws ServiceException;
}
