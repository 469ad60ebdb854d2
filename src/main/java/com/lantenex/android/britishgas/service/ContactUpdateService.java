package com.lantenex.android.britishgas.service;

/**
 * Update information with Contact Provider.
 *
 */
public interface ContactUpdateService
{

    /**
     * Update contact details.
     */
    public void updateContact(String streetNumber, String postcode,
                              String userToken) throws InterruptedException,
            ServiceException;

}
