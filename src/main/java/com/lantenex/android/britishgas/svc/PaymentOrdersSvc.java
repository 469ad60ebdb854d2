/*
 * Declares the call that creates a payment order and the Parcelable response it yields.
 * PaymentOrdersResponse carries the order id, message, redirect and receipt URLs, an error code, a
 * reference, status and vend details. Its flags are only switched on, through the mark methods and
 * through setCountExceeded and setGeneralError. Two getters read flags stored under other names:
 * isPaymentExceeded returns the flag set by setCountExceeded, and the getter after setGeneralError
 * returns that method's flag. writeToParcel and the Parcel constructor handle fields in the same
 * order, which differs from the order of the field declarations.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

public interface PaymentOrdersSvc {

    static class PaymentOrdersResponse implements Parcelable{

        public static final Creator<PaymentOrdersResponse> CREATOR = new Creator<PaymentOrdersResponse>() {
            @Override
            public PaymentOrdersResponse createFromParcel(Parcel in) {
                return new PaymentOrdersResponse(in);
            }

            @Override
            public PaymentOrdersResponse[] newArray(int size) {
                return new PaymentOrdersResponse[size];
            }
        };

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public boolean isPaid() {
            return paid;
        }

        /**
         * paid, authenticationRequired and cardSaved can only be set to true; a fresh response is
         * needed to get false again.
         */
        public void markPaid() {
            this.paid = true;
        }

        public boolean isAuthenticationRequired() {
            return authenticationRequired;
        }

        public void markAuthenticationRequired() {
            this.authenticationRequired = true;
        }

        public boolean isCardSaved() {
            return cardSaved;
        }

        public void markCardSaved() {
            this.cardSaved = true;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public String getReceiptUrl() {
            return receiptUrl;
        }

        public void setReceiptUrl(String receiptUrl) {
            this.receiptUrl = receiptUrl;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        /**
         * reference is parcelled as the last field.
         */
        public void setReference(String reference) {
            this.reference = reference;
        }

        /** @return the order code, the reference of the payment */
        public String getReference() {
            return reference;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getVendCode() {
            return vendCode;
        }

        public void setVendCode(String vendCode) {
            this.vendCode = vendCode;
        }

        public String getVendStatus() {
            return vendStatus;
        }

        public void setVendStatus(String vendStatus) {
            this.vendStatus = vendStatus;
        }

        /** The payment or vend count limit was reached. */
        public void setCountExceeded() {
            this.countExceeded = true;
        }

        /**
         * Returns the flag set by setCountExceeded.
         */
        public boolean isPaymentExceeded() {
            return countExceeded;
        }

        /** The order could not be made. */
        public void setGeneralError() {
            this.generalError = true;
        }

        /**
         * Returns the flag set by setGeneralError, whatever caused the error.
         */
        public boolean isWorldPayDown() {
            return generalError;
        }

        /** The order reply carries no vend result, so this stays false. */
        public boolean isVendSuccess() {
            return vendSuccess;
        }

        private String orderId;
        private String message;
        private boolean paid;
        private boolean authenticationRequired;
        private boolean cardSaved;
        private String redirectUrl;
        private String receiptUrl;
        private String errorCode;
        private String reference;
        private String status;
        private String vendCode;
        private String vendStatus;
        private boolean countExceeded;
        private boolean generalError;
        private boolean vendSuccess;

        public PaymentOrdersResponse () {
        }


        /**
         * Reads fields in writeToParcel's order: the three flags follow message, and countExceeded
         * and generalError come just before reference. A new field has to be added at the same
         * point in both methods.
         */
        public PaymentOrdersResponse (Parcel in) {
            this.orderId = in.readString();
            this.message = in.readString();
            // Any non-zero byte reads as true; writeToParcel writes 1 or 0.
            this.paid = in.readByte() != 0;
            this.authenticationRequired = in.readByte() != 0;
            this.cardSaved = in.readByte() != 0;
            this.redirectUrl = in.readString();
            this.receiptUrl = in.readString();
            this.errorCode = in.readString();
            this.status = in.readString();
            this.vendCode = in.readString();
            this.vendStatus = in.readString();
            this.countExceeded = in.readByte() != 0;
            this.generalError = in.readByte() != 0;
            this.reference = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.orderId);
            dest.writeString(this.message);
            dest.writeByte((byte) (this.paid ? 1 : 0));
            dest.writeByte((byte) (this.authenticationRequired ? 1: 0));
            dest.writeByte((byte) (this.cardSaved ? 1 : 0));
            dest.writeString(this.redirectUrl);
            dest.writeString(this.receiptUrl);
            dest.writeString(this.errorCode);
            dest.writeString(this.status);
            dest.writeString(this.vendCode);
            dest.writeString(this.vendStatus);
            dest.writeByte((byte) (this.countExceeded ? 1 : 0));
            dest.writeByte((byte) (this.generalError ? 1 : 0));
            dest.writeString(this.reference);
        }
    }

    /**
     * cardIdFlow is the only primitive argument; storeCard and intent are passed as strings.
     */
    PaymentOrdersResponse createPaymentOrder(String sessionToken, String accountNumber, String amount,
                                             String merchant, String installation, String description, String reference,
                                             String intent, String storeCard, boolean cardIdFlow,
                                             String cardId) throws ServiceException;
}
