/*
 * Declares two submissions. One sends free text tied to a numeric account id, and the other sends
 * a contact form made of name, email, phone, account number and query text.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.service.MeterReadingService;
import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Both submissions return MeterReadingService.ServiceResult; failure comes through ServiceException.
 */
public interface LookupSvc {
    MeterReadingService.ServiceResult submitQueryById(int accountId, String text) throws ServiceException;

    MeterReadingService.ServiceResult submitContactUs(String firstName, String lastName, String emailAddress, String phoneNumber, String accountNumber, String query) throws ServiceException;
}
