/*
 * Carries a gift top-up request: account number, amount and reference, card number, expiry date
 * and security code, payment type and a recurring flag. It moves between components as a
 * Parcelable. The setters store values as given, with no validation. The parcel constructor and
 * writeToParcel share one field order, and a change to either must be made to both.
 */
package com.lantenex.android.britishgas.prepay.topup.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * gift top up details request Dto.
 */
public class GiftTopupDetailsRequestDto implements Parcelable, Parcelable.Creator {

    private String accountNumber;
    /**
     * Kept as text. Nothing here parses the amount or checks its range.
     */
    private String amount;
    private String reference;
    private String paymentType;
    private String cardNumber;
    private String expiryDate;
    private String securityCode;
    /**
     * Travels through the parcel as an int, 1 for true and 0 for false.
     */
    private boolean recurring;

    /**
     * The read order is accountNumber, amount, reference, cardNumber, expiryDate, securityCode,
     * paymentType, recurring. paymentType comes after the card fields, not in declaration order.
     */
    public GiftTopupDetailsRequestDto(final Parcel parcel) {
        this();
        accountNumber = parcel.readString();
        amount = parcel.readString();
        reference = parcel.readString();
        cardNumber = parcel.readString();
        expiryDate = parcel.readString();
        securityCode = parcel.readString();
        paymentType = parcel.readString();
        // Any stored int other than 1 reads back as false.
        recurring = parcel.readInt() == 1;
    }

    public GiftTopupDetailsRequestDto() {
    }

    /**
     *
     * @param dest - parcel object
     * @param arg1 - int value
     */
    public void writeToParcel(final Parcel dest, final int arg1) {
        // The write order must stay identical to the parcel constructor. Null strings are accepted
        // here and read back as null.
        dest.writeString(accountNumber);
        dest.writeString(amount);
        dest.writeString(reference);
        dest.writeString(cardNumber);
        dest.writeString(expiryDate);
        dest.writeString(securityCode);
        dest.writeString(paymentType);
        // Booleans have no direct Parcel method in this code, so the flag is encoded as 1 or 0.
        dest.writeInt(recurring ? 1 : 0);
    }

    /**
     *
     * @return String - account number.
     */
    public final String getAccountNumber() {
        return accountNumber;
    }

    /**
     *
     * @param accountNumber1 - accountNumber.
     */
    public final void setAccountNumber(final String accountNumber1) {
        this.accountNumber = accountNumber1;
    }

    /**
     *
     * @return String - amount data.
     */
    public final String getAmount() {
        return amount;
    }

    /**
     *
     * @param amount1 - amount data 1
     */
    public final void setAmount(final String amount1) {
        this.amount = amount1;
    }

    /**
     *
     * @return String - reference.
     */
    public final String getReference() {
        return reference;
    }

    /**
     *
     * @param reference1 - reference data.
     */
    public final void setReference(final String reference1) {
        this.reference = reference1;
    }

    /**
     *
     * @return String - cardNumber
     */
    public final String getCardNumber() {
        return cardNumber;
    }

    /**
     *
     * @param cardNumber1 - card details.
     */
    public final void setCardNumber(final String cardNumber1) {
        this.cardNumber = cardNumber1;
    }

    /**
     *
     * @return String - expiryDate
     */
    public final String getExpiryDate() {
        return expiryDate;
    }

    /**
     *
     * @param expiryDate1 - expiryDate value.
     */
    public final void setExpiryDate(final String expiryDate1) {
        this.expiryDate = expiryDate1;
    }

    /**
     *
     * @return String - securityCode.
     */
    public final String getSecurityCode() {
        return securityCode;
    }

    /**
     *
     * @param securityCode1 - securityCode check.
     */
    public final void setSecurityCode(final String securityCode1) {
        this.securityCode = securityCode1;
    }

    /**
     *
     * @return String - payment type.
     */
    public final String getPaymentType() {
        return paymentType;
    }

    /**
     *
     * @param paymentType1 - paymentType.
     */
    public final void setPaymentType(final String paymentType1) {
        this.paymentType = paymentType1;
    }

    /**
     *
     * @return recurring
     */
    public final boolean isRecurring() {
        return recurring;
    }

    /**
     *
     * @param recurring1 - recurring set boolean.
     */
    public final void setRecurring(final boolean recurring1) {
        this.recurring = recurring1;
    }

    /**
     * Android looks up this static field by name to rebuild the request from a parcel.
     */
    public static final Creator<GiftTopupDetailsRequestDto> CREATOR = new Creator() {
        public GiftTopupDetailsRequestDto createFromParcel(final Parcel in) {
            return new GiftTopupDetailsRequestDto(in);
        }

        public GiftTopupDetailsRequestDto[] newArray(final int size) {
            return new GiftTopupDetailsRequestDto[size];
        }
    };

    /**
     * This duplicates CREATOR for code that uses an instance as the Creator. Both paths go through
     * the parcel constructor.
     */
    @Override
    public Object[] newArray(final int size) {
        return new GiftTopupDetailsRequestDto[size];
    }

    @Override
    public Object createFromParcel(final Parcel in) {
        return new GiftTopupDetailsRequestDto(in);
    }

    /**
     * Zero means the parcel content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
