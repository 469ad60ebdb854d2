/*
 * Declares two calls that send a free-text query to the server, one with contact details and an
 * account number and one with a numeric account id, each with a token; both return a ServiceResult
 * or throw ServiceException.
 */
package com.lantenex.android.britishgas.service;

/**
 * MeterReadingService can submit a meter reading to Provider.
 */
public interface MeterReadingService {


    /**
     * Submit a contact us query.
     */
    public ServiceResult submitContactUs(String firstName, String lastName, String emailAddress, String phoneNumber, String accountNumber, String query, String token) throws ServiceException;

    /**
     * Submit a query for the account with the given id.
     */
    public ServiceResult submitQueryById(int accountId, String text, String token) throws ServiceException;

    /**
     * Mutable reply holder whose fields have package access, so code in this package can set them
     * directly as well as through the setters; nothing is set at construction, so an unset status
     * code reads 0 and unset strings read null.
     */
    public final class ServiceResult
    {

        int statusCode;
        String message;
        String reference;
        String token;

        public final int getStatusCode() {
            return statusCode;
        }

        public final void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public final String getMessage() {
            return message;
        }

        public final void setMessage(String message) {
            this.message = message;
        }

        public final String getReference() {
            return reference;
        }

        public final void setReference(String reference) {
            this.reference = reference;
        }

        public final String getToken() {
            return token;
        }

        public final void setToken(String token) {
            this.token = token;
        }
    }
}
