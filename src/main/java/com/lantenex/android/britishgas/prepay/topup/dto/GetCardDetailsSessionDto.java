/*
 * Carries the result of a card-session lookup: a status code, a result message, detail text, a
 * reference and a list of CardDetailsSessionTopUp entries. It is moved between components as a
 * Parcelable. The parcel constructor reads fields in exactly the order writeToParcel writes them.
 * The class also acts as its own Parcelable.Creator alongside the static CREATOR, and both build
 * instances through the parcel constructor.
 */
package com.lantenex.android.britishgas.prepay.topup.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * get Card details session dto.
 */
public class GetCardDetailsSessionDto implements Parcelable, Parcelable.Creator {

    /**
     * This is null after the no-arg constructor until setSessions is called. The parcel
     * constructor always leaves it non-null.
     */
    ArrayList<CardDetailsSessionTopUp> sessions;
    private int statusCode;
    private String resultMessage;
    private String resultDetail;
    private String reference;

    public GetCardDetailsSessionDto(final Parcel parcel) {
        this();
        // The order statusCode, resultMessage, resultDetail, reference, sessions must match
        // writeToParcel. Changing one side without the other shifts every later field.
        statusCode = parcel.readInt();
        resultMessage = parcel.readString();
        resultDetail = parcel.readString();
        reference = parcel.readString();
        sessions = new ArrayList<CardDetailsSessionTopUp>();
        // Each entry is rebuilt through CardDetailsSessionTopUp.CREATOR. A list written as null
        // (written as -1) is read back as an empty list.
        parcel.readTypedList(sessions, CardDetailsSessionTopUp.CREATOR);
    }

    /**
     * get reference.
     * @return - String
     */
    public final String getReference() {
        return reference;
    }

    /**
     * set reference value.
     * @param reference1 - reference data.
     */
    public final void setReference(final String reference1) {
        this.reference = reference1;
    }

    public GetCardDetailsSessionDto() {
    }

    /**
     * get sessions value.
     * @return - ArrayList<CardDetailsSessionTopUp>
     */
    public final ArrayList<CardDetailsSessionTopUp> getSessions() {
        // Returns the stored list itself, so a caller's changes to it affect this object.
        return this.sessions;
    }

    /**
     * set sessions method.
     * @param sessions1 - sessions list
     */
    public final void setSessions(final ArrayList<CardDetailsSessionTopUp> sessions1) {
        this.sessions = sessions1;
    }

    /**
     * get statusCode data.
     * @return - statusCode.
     */
    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * set status code.
     * @param statusCode1 - int
     */
    public final void setStatusCode(final int statusCode1) {
        this.statusCode = statusCode1;
    }

    /**
     * set result message.
     * @param mResultMessage - mResultMessage
     */
    public final void setResultMessage(final String mResultMessage) {
        this.resultMessage = mResultMessage;
    }

    /**
     * Set result details.
     * @param mResultDetail - mResultDetail
     */
    public final void setResultDetail(final String mResultDetail) {
        this.resultDetail = mResultDetail;
    }

    /**
     *
     * @param dest - parcel object
     * @param arg1 - int value
     */
    public void writeToParcel(final Parcel dest, final int arg1) {
        dest.writeInt(statusCode);
        dest.writeString(resultMessage);
        dest.writeString(resultDetail);
        dest.writeString(reference);
        // Writes each session through that class's own writeToParcel, after the four scalar
        // fields.
        dest.writeTypedList(sessions);
    }

    /**
     * Android looks up this static field by name when rebuilding the object from a parcel.
     */
    public static final Creator<GetCardDetailsSessionDto> CREATOR = new Creator() {
        public GetCardDetailsSessionDto createFromParcel(final Parcel in) {
            return new GetCardDetailsSessionDto(in);
        }

        public GetCardDetailsSessionDto[] newArray(final int size) {
            return new GetCardDetailsSessionDto[size];
        }
    };

    /**
     * This mirrors CREATOR for code that uses the instance itself as the Creator.
     */
    @Override
    public Object[] newArray(final int size) {
        return new GetCardDetailsSessionDto[size];
    }

    @Override
    public Object createFromParcel(final Parcel in) {
        return new GetCardDetailsSessionDto(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private String cardCount;

    private String defaultCardNumber;

    public void setCardCount(String cardCount) {
        this.cardCount = cardCount;
    }

    public void setDefaultCardNumber(String defaultCardNumber) {
        this.defaultCardNumber = defaultCardNumber;
    }

}
