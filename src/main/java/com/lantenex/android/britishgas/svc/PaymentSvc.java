/*
 * Declares the card payment call and its Parcelable result. PaymentResponse records a
 * PaymentStatus, a message, a 3-D Secure control flag with its encoded HTML, payment details, a
 * reference number and the amount paid. Its status starts as GENERAL_FAILURE, so a response whose
 * status is never set reads as that failure. The status travels through a Parcel as its integer
 * code and comes back through PaymentStatus.fromCode.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

public interface PaymentSvc {

    /**
     * paymentInput is typed as Object, so this interface places no limit on what callers pass.
     */
    PaymentResponse makePayment(Object paymentInput, String individualTxref, boolean enable3dSecure, String combinedTokens)
            throws InterruptedException, ServiceException;

    static enum PaymentStatus {

        SUCCESS(4000),
        SAP_DOWN(4002),

        NOT_LOGGED_IN(-1009),
        MISSING_FIELDS(-1001),
        INVALID_FIELDS(-1002),
        TOO_MANY_ATTEMPTS(-4005),
        CARD_EXPIRY_TOO_CLOSE(-4004),
        THREE_D_AUTH_FAILED(-4006),
        THREE_D_EMPTY_RESPONSE(-4007),

        THREE_D_SECURE_SELECTED(4001),

        PAYWARE_IS_DOWN(-4001),
        SAP_POST_PAYMENT_FAILED(-4002),
        SAP_POST_PAYMENT_INVALID(-4003),
        GENERAL_FAILURE(-4000);

        int code;

        @SuppressWarnings("javadoc")
        public static PaymentStatus fromCode(int code) {
            PaymentStatus res = GENERAL_FAILURE;

            for(PaymentStatus status : values()) {
                if (code == status.code) {
                    res = status;
                    break;
                }
            }

            return res;
        }

        private PaymentStatus(int code) {
            this.code = code;
        }
    }

    @SuppressWarnings("javadoc")
    static final class PaymentResponse implements Parcelable {

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel parcel, int arg1) {

            // The status is written as its int code rather than its name and is rebuilt with
            // fromCode. This works because every constant's code is distinct; two constants
            // sharing a code would both read back as the first one declared.
            parcel.writeInt(status.code);
            parcel.writeString(message);
            parcel.writeByte((byte) (authenticationControl ? 1 : 0));
            parcel.writeString(encoded3dSecureHtml);
            parcel.writeString(paymentDetails);
            parcel.writeString(referenceNumber);
            parcel.writeDouble(amountPaid);
        }

        public PaymentResponse() {}

        public final PaymentStatus getStatus() {
            return status;
        }

        public final void setStatus(PaymentStatus status) {
            this.status = status;
        }

        public final String getMessage() {
            return message;
        }

        public final void setMessage(String message) {
            this.message = message;
        }

        public final void setAuthenticationControl(boolean authenticationControl) {
            this.authenticationControl = authenticationControl;
        }

        public final String getReferenceNumber() {
            return referenceNumber;
        }

        public final void setReferenceNumber(String referenceNumber) {
            this.referenceNumber = referenceNumber;
        }

        public final Double getAmountPaid() {
            return amountPaid;
        }

        /**
         * The argument is unboxed into a primitive field, so passing null throws
         * NullPointerException; getAmountPaid boxes the value again and never returns null.
         */
        public final void setAmountPaid(Double amountPaid) {
            this.amountPaid = amountPaid;
        }

        @Override
        public final String toString() {

            return "PaymentResponse [statusCode=" + status + ", message=" + message + ", authenticationControl="
                    + authenticationControl + ", encoded3dSecureHtml=" + encoded3dSecureHtml + ", paymentDetails="
                    + paymentDetails + ", referenceNumber=" + referenceNumber + ", amountPaid=" + amountPaid + "]";
        }

        private PaymentStatus status = PaymentStatus.GENERAL_FAILURE;
        private String message;
        private boolean authenticationControl;
        private String encoded3dSecureHtml;
        private String paymentDetails;
        private String referenceNumber;
        private double amountPaid;

        private PaymentResponse(Parcel parcel) {

            this();

            this.status = PaymentStatus.fromCode(parcel.readInt());
            this.message = parcel.readString();
            // Only a byte of exactly 1 reads as true, which matches the 1 or 0 that writeToParcel
            // writes.
            this.authenticationControl = parcel.readByte() == 1 ? true : false;
            this.encoded3dSecureHtml = parcel.readString();
            this.paymentDetails = parcel.readString();
            this.referenceNumber = parcel.readString();
            this.amountPaid = parcel.readDouble();
        }

        @SuppressWarnings("javadoc")
        public static final Creator<PaymentResponse> CREATOR = new Creator<PaymentResponse>() {

            @Override
            public final PaymentResponse createFromParcel(Parcel source) {
                return new PaymentResponse(source);
            }

            @Override
            public final PaymentResponse[] newArray(int size) {
                return new PaymentResponse[size];
            }
        };
    }
}
