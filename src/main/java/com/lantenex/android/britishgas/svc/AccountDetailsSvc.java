/*
 * Declares the contract for registering a business account. The caller fills an AccountDetails
 * holder with name, address, contact details, an account type and three yes/no flags, then passes
 * it with a message id, and reads the outcome from an AccountResult. AccountResult holds a numeric
 * code and a message. The code has a setter but no getter, so callers learn the outcome through
 * isSuccess and getMessage. Both holders are plain mutable beans with no checks on their input, so
 * any field the caller leaves unset keeps its default.
 */
package com.lantenex.android.britishgas.svc;

import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.service.ServiceException;

public interface AccountDetailsSvc {

    /**
     * Outcome of a registration. The code field starts at 0, so a result whose code was never set
     * already counts as success.
     */
    public static final class AccountResult {
        private int code;
        private String message;

        public final void setCode(int value) {
            this.code = value;
        }

        public final String getMessage() {
            return this.message;
        }

        public final void setMessage(String value) {
            this.message = value;
        }

        // Codes of zero or below count as success
        public final boolean isSuccess() {
            // For example, a code of 0 or -3 gives true, and a code of 1 gives false.
            return this.code <= 0;
        }
    }

    /**
     * Input for registration. Every String field starts as "", so a getter returns an empty string
     * rather than null unless a setter was passed null.
     */
    public static final class AccountDetails {
        /**
         * The only object field without a default. It stays null until setAccountType is called.
         */
        private Cursors.AccountType accountType;
        private String addressLine1 = "";
        private String addressLine2 = "";
        private String city = "";
        private String county = "";
        private String email = "";
        private String firstName = "";
        /**
         * Like paperless and termsAccepted, this starts false, so an unset flag reads as not
         * chosen.
         */
        private boolean marketingOptIn;
        private String mobile = "";
        private String lastName = "";
        private boolean paperless;
        private String postcode = "";
        private String telephone = "";
        private boolean termsAccepted;
        private String title = "";

        public final String getFirstName() {
            return this.firstName;
        }

        public final void setFirstName(String value) {
            this.firstName = value;
        }

        public final String getLastName() {
            return this.lastName;
        }

        public final void setLastName(String value) {
            this.lastName = value;
        }

        public final String getAddressLine1() {
            return this.addressLine1;
        }

        public final void setAddressLine1(String value) {
            this.addressLine1 = value;
        }

        public final String getAddressLine2() {
            return this.addressLine2;
        }

        public final void setAddressLine2(String value) {
            this.addressLine2 = value;
        }

        public final String getCity() {
            return this.city;
        }

        public final void setCity(String value) {
            this.city = value;
        }

        public final String getCounty() {
            return this.county;
        }

        public final void setCounty(String value) {
            this.county = value;
        }

        public final String getPostcode() {
            return this.postcode;
        }

        public final void setPostcode(String value) {
            this.postcode = value;
        }

        public final String getTelephone() {
            return this.telephone;
        }

        public final void setTelephone(String value) {
            this.telephone = value;
        }

        public final String getEmail() {
            return this.email;
        }

        public final void setEmail(String value) {
            this.email = value;
        }

        public final String getTitle() {
            return this.title;
        }

        public final void setTitle(String value) {
            this.title = value;
        }

        public final String getMobile() {
            return this.mobile;
        }

        public final void setMobile(String value) {
            this.mobile = value;
        }

        public final Cursors.AccountType getAccountType() {
            return this.accountType;
        }

        public final void setAccountType(Cursors.AccountType accountType) {
            this.accountType = accountType;
        }

        public final boolean isMarketingOptIn() {
            return this.marketingOptIn;
        }

        public final void setMarketingOptIn(boolean value) {
            this.marketingOptIn = value;
        }

        public final boolean isPaperless() {
            return this.paperless;
        }

        public final void setPaperless(boolean value) {
            this.paperless = value;
        }

        public final boolean isTermsAccepted() {
            return this.termsAccepted;
        }

        public final void setTermsAccepted(boolean value) {
            this.termsAccepted = value;
        }
    }

    /**
     * Takes an AccountDetails plus the request's message id. The outcome is reported in
     * AccountResult, with exceptions for service failure or interruption.
     */
    AccountResult registerBusinessAccount(AccountDetails accountDetails, String messageId) throws ServiceException, InterruptedException;
}
