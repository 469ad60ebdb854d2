/*
 * Holds a smart card lookup result (card number, customer name and address, meter serial and a
 * result code) and carries it across a parcel. The result code starts at zero. markFailure sets it
 * to a fixed negative value that callers read through getResultCode. The parcel constructor reads
 * in the same order writeToParcel writes.
 */
package com.lantenex.android.britishgas.prepay.topup.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class holds the smart card details.
 */
public class GetSmartCardDetailsDto implements Parcelable, Parcelable.Creator {
    private int resultCode;
    private String customerAddress;
    private String customerName;
    private String smartCardNumber;
    private String meterSerial;

    public final void setMeterSerial(final String meterSerial) {
        this.meterSerial = meterSerial;
    }

    public final int getResultCode() {
        return resultCode;
    }

    /**
     * MARK AS FAILED.
     */
    public final void markFailure() {
        // The result code has no setter, so this method and the parcel constructor are the only
        // places that change it.
        this.resultCode = -9000;
    }

    public GetSmartCardDetailsDto() {
    }

    public GetSmartCardDetailsDto(final Parcel parcel) {
        this();
        // The order smartCardNumber, customerName, customerAddress, resultCode, meterSerial must
        // match writeToParcel.
        smartCardNumber = parcel.readString();
        customerName = parcel.readString();
        customerAddress = parcel.readString();
        resultCode = parcel.readInt();
        meterSerial = parcel.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int status) {
        dest.writeString(smartCardNumber);
        dest.writeString(customerName);
        dest.writeString(customerAddress);
        dest.writeInt(resultCode);
        dest.writeString(meterSerial);
    }

    /**
     * Android finds this static field by name when unparcelling.
     */
    public static final Creator<GetSmartCardDetailsDto> CREATOR = new Creator() {
        public GetSmartCardDetailsDto createFromParcel(final Parcel in) {
            return new GetSmartCardDetailsDto(in);
        }

        public GetSmartCardDetailsDto[] newArray(final int size) {
            return new GetSmartCardDetailsDto[size];
        }
    };

    @Override
    public Object[] newArray(final int size) {
        return new GetSmartCardDetailsDto[size];
    }

    @Override
    public Object createFromParcel(final Parcel in) {
        return new GetSmartCardDetailsDto(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
