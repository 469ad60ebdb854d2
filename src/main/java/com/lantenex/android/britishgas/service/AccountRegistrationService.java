/*
 * Declares the account registration calls, each returning a RegistrationResponse and taking a tag
 * string as its last argument. The registerAccount overloads differ only in which customer details
 * they carry, so Java picks the variant from the number and types of the arguments. Two further
 * methods with distinct names cover business registration and registration with a temporary code
 * plus password.
 */
package com.lantenex.android.britishgas.service;

import com.lantenex.android.britishgas.svc.AccountRegistrationSvc.RegistrationResponse;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;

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
    public RegistrationResponse registerAccount(String email, String tag) throws InterruptedException, ServiceException;

    public RegistrationResponse registerAccount(String title, String first, String last, String accountNumber, String tag) throws InterruptedException, ServiceException;

    public RegistrationResponse registerAccount(String title, String first, String last, String postCode, String email, String tag) throws InterruptedException, ServiceException;

    public RegistrationResponse registerAccount(String title, String first, String last, String email, String password, String tempCode, String tag) throws InterruptedException, ServiceException;

    /**
     * Same number of parameters as the seven-string overload above; a boolean in sixth place
     * selects this one instead.
     */
    public RegistrationResponse registerAccount(String title, String first, String last, String postCode, String accountNumber, boolean sales, String tag) throws InterruptedException, ServiceException;

    /**
     * Takes the temporary code without a password; registerAccountWithTemporaryCode takes both.
     */
    public RegistrationResponse registerAccount(String postCode, String tempCode, String email, String tag) throws InterruptedException, ServiceException;

    public RegistrationResponse registerAccount(String title, String first, String last, String email, String password, String userAccountNumber, boolean paperless, String tag) throws InterruptedException, ServiceException;

    public RegistrationResponse registerBusinessAccount(String title, String first, String last, String email, String password, String userAccountNumber, String tag) throws InterruptedException, ServiceException;

    public RegistrationResponse registerAccountWithTemporaryCode(String postCode, String email, String password, String tempCode, String tag) throws InterruptedException, ServiceException;
}
