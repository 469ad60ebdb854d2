/*
 * Holds the result of a vend session as a Parcel that Android can pass between components. The six
 * fields are the result code, transaction id, receipt number, date, time and message.
 * writeToParcel and the Parcel constructor move these fields in one fixed order, and both must
 * keep it.
 */
package com.lantenex.android.britishgas.prepay.topup.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class VendTransactionsSessionDto implements Parcelable, Parcelable.Creator {

    private int resultCode;

    private String transactionId;

    private String receiptNumber;

    private String vendDate;

    private String vendTime;

    private String vendMessage;

    public final int getResultCode() {
        return resultCode;
    }

    /**
     * Replaces any result code already held with -9000, the only code this class sets by itself;
     * the other fields are left as they are.
     */
    public final void markTimedOut() {
        resultCode = -9000;
    }

    public final void setVendMessage(final String vendMessage) {
        this.vendMessage = vendMessage;
    }

    public VendTransactionsSessionDto() {
    }

    public VendTransactionsSessionDto(final Parcel parcel) {
        this();

        // Reads the fields in exactly the order writeToParcel writes them; swapping two readString
        // calls would silently put, say, the receipt number into transactionId.
        resultCode = parcel.readInt();
        transactionId = parcel.readString();
        receiptNumber = parcel.readString();
        vendDate = parcel.readString();
        vendTime = parcel.readString();
        vendMessage = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Returning 0 tells Android the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(resultCode);
        parcel.writeString(transactionId);
        parcel.writeString(receiptNumber);
        parcel.writeString(vendDate);
        parcel.writeString(vendTime);
        parcel.writeString(vendMessage);
    }

    /**
     * Android unmarshals through the static CREATOR field, so these instance methods matter only
     * to code that uses an instance as a creator.
     */
    @Override
    public Object[] newArray(final int size) {
        return new VendTransactionsSessionDto[size];
    }

    @Override
    public Object createFromParcel(final Parcel parcel) {
        return new VendTransactionsSessionDto(parcel);
    }

    /**
     * Android looks this field up by name when it rebuilds the class from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<VendTransactionsSessionDto> CREATOR = new Parcelable.Creator<VendTransactionsSessionDto>() {
        @Override
        public VendTransactionsSessionDto createFromParcel(final Parcel parcel) {
            return new VendTransactionsSessionDto(parcel);
        }

        @Override
        public VendTransactionsSessionDto[] newArray(final int size) {
            return new VendTransactionsSessionDto[size];
        }
    };

}
