/*
 * Declares the call that creates a prepayment vend from an account number and a map of request
 * fields, and the Parcelable result of that call. PrepayVendCreationDetails holds a reference,
 * voucher code, credit token and amount, which go through writeToParcel and the Parcel constructor
 * in that order. The status code, message, vend code and original vend key request are reached
 * only through their getters and setters.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

import java.util.HashMap;

public interface PrepayVendCreationSvc {

    class PrepayVendCreationDetails implements Parcelable {

        public static final Creator<PrepayVendCreationDetails> CREATOR = new Creator<PrepayVendCreationDetails>() {

            @Override
            public PrepayVendCreationDetails createFromParcel(Parcel in) {
                return new PrepayVendCreationDetails(in);
            }

            @Override
            public PrepayVendCreationDetails[] newArray(int size) {
                return new PrepayVendCreationDetails[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Must match the Parcel constructor's order: reference, voucherCode, creditToken,
            // amount. Each value may be null, since writeString accepts null.
            out.writeString(this.reference);
            out.writeString(this.voucherCode);
            out.writeString(creditToken);
            out.writeString(this.amount);
        }

        public PrepayVendCreationDetails(Parcel in) {

            // Reads the four strings in the order writeToParcel wrote them; the remaining fields
            // keep their default null.
            this.reference = in.readString();
            this.voucherCode = in.readString();
            creditToken = in.readString();
            this.amount = in.readString();
        }

        private String reference;
        private String voucherCode;
        private String creditToken;
        private String amount;

        public String getReference() {
            return reference;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

        public String getCreditToken() {
            return creditToken;
        }

        public void setCreditToken(String creditToken) {
            this.creditToken = creditToken;
        }

        public String getVoucherCode() {
            return voucherCode;
        }

        public void setVoucherCode(String voucherCode) {
            this.voucherCode = voucherCode;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public PrepayVendCreationDetails() {
        }

        /**
         * statusCode is kept as text; nothing in this class parses or checks it.
         */
        private String statusCode;

        private String message;

        private String vendCode;

        private String originalVendKeyRequest;

        public String getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(String statusCode) {
            this.statusCode = statusCode;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getVendCode() {
            return vendCode;
        }

        public void setVendCode(String vendCode) {
            this.vendCode = vendCode;
        }

        public String getOriginalVendKeyRequest() {
            return originalVendKeyRequest;
        }

        public void setOriginalVendKeyRequest(String originalVendKeyRequest) {
            this.originalVendKeyRequest = originalVendKeyRequest;
        }

    }

    /**
     * requestBody is passed as a HashMap of string fields, and the signature declares
     * InterruptedException alongside ServiceException.
     */
    PrepayVendCreationDetails createPrepayVend(String accountNumber, HashMap<String, String> requestBody) throws ServiceException, InterruptedException;
}
