/*
 * Gives bound clients account registration through a Binder that forwards each method's arguments
 * unchanged to one AccountRegistrationServiceImpl built on the application. onCreate creates the
 * binder once and every onBind returns that same instance. All bound clients therefore share one
 * registration service object and whatever state it keeps between steps. The binder methods do no
 * checking of their own. They return the service's RegistrationResponse and let
 * InterruptedException and ServiceException pass straight out.
 */
package com.lantenex.android.britishgas.svc.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lantenex.android.britishgas.service.AccountRegistrationService;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.AccountRegistrationServiceImpl;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;

public class AccountRegistrationSvcImpl extends Service {
    private IBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder must be created after the service is attached, as it is here in onCreate. Its
        // field initializer calls getApplication(), which is not yet set while the service's
        // constructor runs.
        this.binder = new RegistrationBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, whatever the intent, and so the same registration
        // service.
        return binder;
    }

    public final class RegistrationBinder extends Binder implements
            AccountRegistrationSvc {

        /**
         * This is one service instance for the binder's lifetime, and every registration step
         * below goes through it.
         */
        private AccountRegistrationService registrationService = new AccountRegistrationServiceImpl(
                getApplication());

        public RegistrationResponse startRegistration(String accountNumber,
                String accountType) throws InterruptedException,
                ServiceException {
            return registrationService.registerAccount(accountNumber,
                    accountType);
        }

        /**
         * The five strings select the five-string registerAccount overload. The service, not this
         * binder, decides what the values mean.
         */
        public RegistrationResponse submitAccountDetails(String firstName,
                String lastName, String securityQuestion,
                String securityQuestionAnswer, String dateOfBirth)
                throws InterruptedException, ServiceException {
            return registrationService.registerAccount(firstName, lastName,
                    securityQuestion, securityQuestionAnswer, dateOfBirth);
        }

        /**
         * The six strings select the six-string registerAccount overload.
         */
        public RegistrationResponse submitRegistrationDetails(
                String accountType, String emailAddress, String mobileNumber,
                String password, String monthlyDirectDebit,
                String transactionId) throws InterruptedException,
                ServiceException {
            return registrationService.registerAccount(accountType,
                    emailAddress, mobileNumber, password, monthlyDirectDebit,
                    transactionId);
        }

        /**
         * The seven strings select the seven-string registerAccount overload. The four pins go
         * through as separate values.
         */
        public RegistrationResponse completeRegistration(String registrationId,
                String pin1, String pin2, String pin3, String pin4,
                String pushToken, String pushId) throws InterruptedException,
                ServiceException {
            return registrationService.registerAccount(registrationId, pin1,
                    pin2, pin3, pin4, pushToken, pushId);
        }

        /**
         * The four strings select the four-string registerAccount overload.
         */
        public RegistrationResponse submitCustomerDetails(String firstName,
                String lastName, String email, String mobile)
                throws InterruptedException, ServiceException {
            return registrationService.registerAccount(firstName, lastName,
                    email, mobile);
        }

        /**
         * This calls registerAccountWithTemporaryCode, not a registerAccount overload. The
         * five-string registerAccount form is already taken by submitAccountDetails.
         */
        public RegistrationResponse requestTemporaryCode(String managementId,
                String mrn, String mobile, String dateOfBirth,
                String securityQuestionId) throws InterruptedException,
                ServiceException {
            return registrationService.registerAccountWithTemporaryCode(managementId,
                    mrn, mobile, dateOfBirth, securityQuestionId);
        }

        /**
         * This calls registerBusinessAccount with the account type, contact details and reference
         * id. No temporary-code call is made here.
         */
        public RegistrationResponse resendTemporaryCode(String accountType,
                String firstName, String lastName, String organisationName,
                String email, String mobile, String referenceId)
                throws InterruptedException, ServiceException {

            return registrationService.registerBusinessAccount(accountType,
                    firstName, lastName, organisationName, email, mobile,
                    referenceId);
        }

        /**
         * Five strings, a boolean and a string select this overload, which differs from
         * completeRegistration's seven strings by argument type. usePin is not read here.
         */
        public RegistrationResponse registerWithTemporaryCode(
                String registrationId, String managementId, String password,
                String pin1, String pin2, boolean usePin,
                String billingContactMethodId) throws InterruptedException,
                ServiceException {
            return registrationService.registerAccount(registrationId,
                    managementId, password, pin1, pin2, usePin,
                    billingContactMethodId);
        }

        /**
         * Six strings, a boolean and a string make eight arguments, which selects yet another
         * registerAccount overload.
         */
        public RegistrationResponse completeRegistrationWithCode(
                String firstName, String lastName, String organisationName,
                String email, String mobile, String jobTitle, boolean usePin,
                String billingContactMethodId) throws InterruptedException,
                ServiceException {

            return registrationService.registerAccount(firstName, lastName,
                    organisationName, email, mobile, jobTitle, usePin,
                    billingContactMethodId);
        }
    }
}
