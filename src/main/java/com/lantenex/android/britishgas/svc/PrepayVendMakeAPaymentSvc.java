/*
 * Declares a prepay payment call that takes an account and a map of request parameters and returns
 * a PrepayVendMakeAPaymentDetails. That details object is a mutable bean that Android can parcel
 * to pass between components. Its parcel format carries six strings in a fixed order, and the
 * Parcel constructor reads them back in the same order. The response fields that follow them
 * (status code, iFrame URL, payment status, order code, original vend key request and message) are
 * outside that format.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

import java.util.HashMap;

public interface PrepayVendMakeAPaymentSvc {
    /**
     * The map carries the request parameters as string pairs. Failure arrives as ServiceException,
     * and the call can also be interrupted.
     */
    PrepayVendMakeAPaymentDetails makePayment(String account, HashMap<String, String> requestParams) throws ServiceException, InterruptedException;

    public static class PrepayVendMakeAPaymentDetails implements Parcelable {
        /**
         * Android uses this to rebuild instances from a Parcel. newArray returns an array of nulls
         * of the requested size.
         */
        public static final Creator<PrepayVendMakeAPaymentDetails> CREATOR = new Creator<PrepayVendMakeAPaymentDetails>() {
            public PrepayVendMakeAPaymentDetails createFromParcel(Parcel source) {
                return new PrepayVendMakeAPaymentDetails(source);
            }

            public PrepayVendMakeAPaymentDetails[] newArray(int size) {
                return new PrepayVendMakeAPaymentDetails[size];
            }
        };
        private String amount;
        private String email;
        private String meterSerial;
        private String postcode;
        private String reference;
        private String token;

        public int describeContents() {
            return 0;
        }

        /**
         * The read order reference, amount, token, meterSerial, postcode, email must stay exactly
         * in step with writeToParcel. If one side is reordered, values land in the wrong fields.
         */
        public PrepayVendMakeAPaymentDetails(Parcel source) {
            this.reference = source.readString();
            this.amount = source.readString();
            this.token = source.readString();
            this.meterSerial = source.readString();
            this.postcode = source.readString();
            this.email = source.readString();
        }

        /**
         * Leaves every field null, and the caller fills them through the setters.
         */
        public PrepayVendMakeAPaymentDetails() {
        }

        /**
         * Writes only the six request fields. The flags argument is ignored.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.reference);
            dest.writeString(this.amount);
            dest.writeString(this.token);
            dest.writeString(this.meterSerial);
            dest.writeString(this.postcode);
            dest.writeString(this.email);
        }

        public final String getReference() {
            return this.reference;
        }

        public final void setReference(String value) {
            this.reference = value;
        }

        public final String getAmount() {
            return this.amount;
        }

        public final void setAmount(String value) {
            this.amount = value;
        }

        public final String getToken() {
            return this.token;
        }

        public final void setToken(String value) {
            this.token = value;
        }

        /**
         * meterSerial and postcode have setters but no getters, so they are read back only through
         * the parcel.
         */
        public final void setMeterSerial(String value) {
            this.meterSerial = value;
        }

        public final void setPostcode(String value) {
            this.postcode = value;
        }

        public final String getEmail() {
            return this.email;
        }

        public final void setEmail(String value) {
            this.email = value;
        }

        /**
         * This field and the five after it are not written by writeToParcel, so an instance
         * rebuilt from a Parcel has all six null.
         */
        private String statusCode;

        private String iFrameUrl;

        private String paymentStatus;

        private String orderCode;

        private String originalVendKeyRequest;

        private String message;

        public String getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(String statusCode) {
            this.statusCode = statusCode;
        }

        public String getIFrameUrl() {
            return iFrameUrl;
        }

        public void setIFrameUrl(String iFrameUrl) {
            this.iFrameUrl = iFrameUrl;
        }

        public void setPaymentStatus(String paymentStatus) {
            this.paymentStatus = paymentStatus;
        }

        public String getOrderCode() {
            return orderCode;
        }

        public void setOrderCode(String orderCode) {
            this.orderCode = orderCode;
        }

        public void setOriginalVendKeyRequest(String originalVendKeyRequest) {
            this.originalVendKeyRequest = originalVendKeyRequest;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }
}
