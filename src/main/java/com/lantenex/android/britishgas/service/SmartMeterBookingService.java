package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.SmartMeterBookingSvc;

public interface SmartMeterBookingService {

        /**
     * Checks Smart Meter Booking Eligibility for the given account.
     *  
     * @throws ServiceException
     */
    public SmartMeterBookingSvc.SMBEligibility checkEligibility(String token, String mpan, String postcode, String billingAddress) throws ServiceException;
}
