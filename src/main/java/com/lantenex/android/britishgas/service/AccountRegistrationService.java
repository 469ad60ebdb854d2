package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;

/**
 * The overloads differ only in the extra String fields. Since all are Strings, swapped arguments
 * compile without error.
 */
public interface AccountRegistrationService
{
    /**
     * Register the given account
     * 
     * @return result
     * @throws InterruptedException
     *             if canceled
     * @throws ServiceException
     *             if other errors occur
     */
    public AccountRegistrationSvc.RegistrationResponse registerAccount(String accountNumber, String postCode) throws InterruptedException, ServiceException;

    /**
     * Same as the two-argument form, plus the email and password for the new login.
     */
    public AccountRegistrationSvc.RegistrationResponse registerAccount(String accountNumber, String postCode, String email, String password)
        throws InterruptedException, ServiceException;

    public AccountRegistrationSvc.RegistrationResponse registerAPPAccount(String accountNumber, String postCode, String email, String password, String title)
        throws InterruptedException, ServiceException;

    public AccountRegistrationSvc.RegistrationResponse registerBusinessAccount(String accountNumber, String postcode, String email, String password, String title)
        throws InterruptedException, ServiceException;

    public AccountRegistrationSvc.RegistrationResponse registerBGAccount(String accountNumber, String postCode, String email, String password, String title, String lastname)
        throws InterruptedException, ServiceException;

    /**
     * The business overload takes firstName before lastName. The BG overload below takes lastname
     * before firstName.
     */
    public AccountRegistrationSvc.RegistrationResponse registerBusinessAccount(String accountNumber, String postcode, String email, String password, String title,
        String firstName, String lastName) throws InterruptedException, ServiceException;

    /**
     * Same parameters as the six-argument BG form, with firstName added last.
     */
    public AccountRegistrationSvc.RegistrationResponse registerBGAccount(String accountNumber, String postCode, String email, String password, String title, String lastname, String firstName) throws InterruptedException,
            ServiceException;

    /**
     * postCodeFromAccount is separate from the entered postCode, and isSEChecked is passed
     * alongside them.
     */
    public AccountRegistrationSvc.RegistrationResponse registerSEAccount(String accountNumber, String postCode, String email, String password, String title,
        String firstName, boolean isSEChecked, String postCodeFromAccount) throws InterruptedException, ServiceException;

    public AccountRegistrationSvc.RegistrationResponse registerSEAccount(String accountNumber, String postCode, String email, String password, String title,
        boolean isSEChecked, String postCodeFromAccount) throws InterruptedException, ServiceException;
}
