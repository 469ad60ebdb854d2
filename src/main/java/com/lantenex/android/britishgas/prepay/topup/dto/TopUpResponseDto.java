package com.lantenex.android.britishgas.prepay.topup.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This is the top up response Dto.
 */
public class TopUpResponseDto implements Parcelable, Parcelable.Creator {

    /**
     * In TopUpAccountAsyncTask a negative value means the top up failed. Zero or more opens the
     * result screen.
     */
    private int statusCode;
    private String message;
    private String transactionId;
    /**
     * On failure this text is shown as the error message. If it is null or empty, the generic
     * message is shown instead.
     */
    private String receipt;

    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * set status code.
     * @param statusCode1 - statusCode.
     */
    public final void setStatusCode(final int statusCode1) {
        this.statusCode = statusCode1;
    }

    /**
     *
     * @return string.
     */
    public final String getMessage() {
        return message;
    }

    /**
     * set message
     * @param message1 - message
     */
    public final void setMessage(final String message1) {
        this.message = message1;
    }

    /**
     *
     * @param transactionId1 - transaction id.
     */
    public final void setTransactionId(final String transactionId1) {
        this.transactionId = transactionId1;
    }

    /**
     *
     * @return string.
     */
    public final String getReceipt() {
        return receipt;
    }

    /**
     * set receipt value.
     * @param receipt1 - receipt1 value.
     */
    public final void setReceipt(final String receipt1) {
        this.receipt = receipt1;
    }

    public TopUpResponseDto() {
    }

    /**
     * The read order must match writeToParcel: status code, message, transaction id, receipt.
     */
    public TopUpResponseDto(final Parcel parcel) {
        this();
        statusCode = parcel.readInt();
        message = parcel.readString();
        transactionId = parcel.readString();
        receipt = parcel.readString();
    }

    /**
     * Writes the response values to the parcel.
     * @param dest - parcel object
     * @param arg1 - int value is used for passing values
     */
    public void writeToParcel(final Parcel dest, final int arg1) {
        // The write order must match the parcel constructor. This object is passed as an intent
        // extra to the result screens.
        dest.writeInt(statusCode);
        dest.writeString(message);
        dest.writeString(transactionId);
        dest.writeString(receipt);
    }

    public static final Creator<TopUpResponseDto> CREATOR = new Creator() {
        public TopUpResponseDto createFromParcel(final Parcel in) {
            return new TopUpResponseDto(in);
        }

        public TopUpResponseDto[] newArray(final int size) {
            return new TopUpResponseDto[size];
        }
    };

    @Override
    public Object[] newArray(final int size) {
        return new TopUpResponseDto[size];
    }

    @Override
    public Object createFromParcel(final Parcel in) {
        return new TopUpResponseDto(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
