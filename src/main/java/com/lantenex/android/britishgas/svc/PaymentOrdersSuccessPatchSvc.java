/*
 * Declares the call that updates a payment order with its outcome, and the Parcelable reply.
 * PaymentOrdersSuccessPatchResponse holds the order id, reference, payment date, receipt URL,
 * status, vend details and amount, plus two flags that can only be switched on: markSuccess sets
 * the success flag, and setNotAuthorized sets the flag that hasError reports. The reply writes
 * itself in writeToParcel and is rebuilt by the public Parcel constructor in the same field order.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

public interface PaymentOrdersSuccessPatchSvc {

    /**
     * All seven arguments are plain strings; the interface itself neither checks nor combines
     * them.
     */
    PaymentOrdersSuccessPatchResponse patchPaymentOrder(String sessionToken, String paymentOrderId, String orderKey, String mac, String status, String reference, String intent) throws ServiceException;

    public static class PaymentOrdersSuccessPatchResponse implements Parcelable {

        public static final Creator<PaymentOrdersSuccessPatchResponse> CREATOR = new Creator<PaymentOrdersSuccessPatchResponse>() {
            @Override
            public PaymentOrdersSuccessPatchResponse createFromParcel(Parcel in) {
                return new PaymentOrdersSuccessPatchResponse(in);
            }

            @Override
            public PaymentOrdersSuccessPatchResponse[] newArray(int size) {
                return new PaymentOrdersSuccessPatchResponse[size];
            }
        };

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        /**
         * Stays false until markSuccess is called, and nothing in this class sets it back to
         * false.
         */
        public boolean isSuccess() {
            return success;
        }

        public void markSuccess() {
            this.success = true;
        }

        public String getReference() {
            return reference;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

        public String getPaymentDate() {
            return paymentDate;
        }

        public void setPaymentDate(String paymentDate) {
            this.paymentDate = paymentDate;
        }

        public String getReceiptUrl() {
            return receiptUrl;
        }

        public void setReceiptUrl(String receiptUrl) {
            this.receiptUrl = receiptUrl;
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

        /** @return the paid amount */
        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        /** The access token was refused. */
        public void setNotAuthorized() {
            this.notAuthorized = true;
        }

        /** @return true when the backend refused the update */
        public boolean hasError() {
            // Reflects only notAuthorized, so a reply that was neither successful nor refused has
            // both isSuccess and hasError false.
            return notAuthorized;
        }

        private String status;
        private String vendCode;
        private String vendStatus;
        private String amount;
        private boolean notAuthorized;
        private String orderId;
        private boolean success;
        private String reference;
        private String paymentDate;
        private String receiptUrl;

        public PaymentOrdersSuccessPatchResponse() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them: orderId, success, reference,
         * paymentDate, receiptUrl, status, vendCode, vendStatus, amount, notAuthorized.
         */
        public PaymentOrdersSuccessPatchResponse(Parcel in) {
            this.orderId = in.readString();
            // Each boolean travels as a single byte, and any non-zero byte reads as true.
            this.success = in.readByte() != 0;
            this.reference = in.readString();
            this.paymentDate = in.readString();
            this.receiptUrl = in.readString();
            this.status = in.readString();
            this.vendCode = in.readString();
            this.vendStatus = in.readString();
            this.amount = in.readString();
            this.notAuthorized = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Every string may be null, because Parcel.writeString accepts null and readString
            // returns it. Only the two flags need converting, each to a single byte.
            dest.writeString(this.orderId);
            dest.writeByte((byte) (this.success ? 1 : 0));
            dest.writeString(this.reference);
            dest.writeString(this.paymentDate);
            dest.writeString(this.receiptUrl);
            dest.writeString(this.status);
            dest.writeString(this.vendCode);
            dest.writeString(this.vendStatus);
            dest.writeString(this.amount);
            dest.writeByte((byte) (this.notAuthorized ? 1 : 0));
        }
    }
}
