package com.lantenex.android.britishgas.prepay.topup.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This is the top up request dto.
 */
public class TopUpRequestParamsDto implements Parcelable, Parcelable.Creator {

    private String merchantReference;
    private String customerId;
    private String cardToken;
    /**
     * Held as an int and parcelled as an int.
     */
    private int paymentAmount;
    private String paymentType;
    private String meterNumber;
    private String phone;
    private String accountNumber;
    private String addressLine1;
    private String addressLine2;
    private String town;
    private String county;
    /**
     * urgent can only be set to true, through markUrgent. It is false on a new object unless it is
     * restored from a parcel.
     */
    private boolean urgent;
    /**
     * In TopUpAccountAsyncTask this flag picks GiftTopupPaymentResultActivity over
     * PrepayMakePaymentResultActivity.
     */
    private boolean autoRenew;
    private String postcode;
    private String email;
    private String mobile;
    private String description;
    private String currency;
    /**
     * When this is null, TopUpAccountAsyncTask skips error tracking for a failed top up.
     */
    private String returnUrl;

    /**
     * The read order must match writeToParcel across all twenty fields, with urgent and autoRenew
     * read as ints between county and postcode.
     */
    public TopUpRequestParamsDto(final Parcel parcel) {
        this();
        customerId = parcel.readString();
        paymentAmount = parcel.readInt();
        meterNumber = parcel.readString();
        phone = parcel.readString();
        accountNumber = parcel.readString();
        addressLine1 = parcel.readString();
        addressLine2 = parcel.readString();
        town = parcel.readString();
        county = parcel.readString();
        // Booleans travel as 1 or 0. Any other int reads as false.
        urgent = parcel.readInt() == 1;
        autoRenew = parcel.readInt() == 1;
        postcode = parcel.readString();
        email = parcel.readString();
        mobile = parcel.readString();
        merchantReference = parcel.readString();
        cardToken = parcel.readString();
        paymentType = parcel.readString();
        description = parcel.readString();
        currency = parcel.readString();
        returnUrl = parcel.readString();
    }

    /**
     * get Town value.
     * @return String.
     */
    public final String getTown() {
        return town;
    }

    /**
     * set town value.
     * @param town1 - set town value
     */
    public final void setTown(final String town1) {
        this.town = town1;
    }

    /**
     * get County value.
     * @return String.
     */
    public final String getCounty() {
        return county;
    }

    /**
     * set County value.
     * @param county1 - set county value.
     */
    public final void setCounty(final String county1) {
        this.county = county1;
    }

    /**
     * Leaves every string null, paymentAmount at 0 and both flags false.
     */
    public TopUpRequestParamsDto() {
    }

    /**
     * get meter number.
     * @return String.
     */
    public final String getMeterNumber() {
        return meterNumber;
    }

    /**
     * Set meter number.
     * @param meterNumber1 - meterNumber1.
     */
    public final void setMeterNumber(final String meterNumber1) {
        this.meterNumber = meterNumber1;
    }

    /**
     * Get customer Id.
     * @return String.
     */
    public final String getCustomerId() {
        return customerId;
    }

    /**
     * set customer Id.
     * @param customerId1 - customerId1.
     */
    public final void setCustomerId(final String customerId1) {
        this.customerId = customerId1;
    }

    /**
     * Get payment Amount.
     * @return int.
     */
    public final int getPaymentAmount() {
        return paymentAmount;
    }

    /**
     * Set Payment amount.
     * @param paymentAmount1 - payment Amount.
     */
    public final void setPaymentAmount(final int paymentAmount1) {
        this.paymentAmount = paymentAmount1;
    }

    /**
     * Get Account Number.
     * @return - string.
     */
    public final String getAccountNumber() {
        return accountNumber;
    }

    /**
     * set account number.
     * @param accountNumber1 - accountNumber1.
     */
    public final void setAccountNumber(final String accountNumber1) {
        this.accountNumber = accountNumber1;
    }

    /**
     * get AddressLine1 data.
     * @return String.
     */
    public final String getAddressLine1() {
        return addressLine1;
    }

    /**
     *
     * @param addressLine1P - Address1
     */
    public final void setAddressLine1(final String addressLine1P) {
        this.addressLine1 = addressLine1P;
    }

    /**
     *
     * @return String.
     */
    public final String getAddressLine2() {
        return addressLine2;
    }

    /**
     *
     * @param addressLine2P - Address2
     */
    public final void setAddressLine2(final String addressLine2P) {
        this.addressLine2 = addressLine2P;
    }

    /**
     *
     * @return boolean.
     */
    public final boolean isUrgent() {
        return urgent;
    }

    /**
     * set urgent data.
     */
    public final void markUrgent() {
        // One-way. No method in this class sets urgent back to false.
        urgent = true;
    }

    /**
     *
     * @return boolean.
     */
    public final boolean isAutoRenew() {
        return autoRenew;
    }

    /**
     *
     * @param autoRenew1 - auto renew status 
     */
    public final void setAutoRenew(final boolean autoRenew1) {
        this.autoRenew = autoRenew1;
    }

    /**
     *
     * @return string.
     */
    public final String getPostcode() {
        return postcode;
    }

    /**
     *
     * @param postcode1 - postcode1 details.
     */
    public final void setPostcode(final String postcode1) {
        this.postcode = postcode1;
    }

    /**
     *
     * @return string.
     */
    public final String getEmail() {
        return email;
    }

    /**
     *
     * @param email1 - email1 details
     */
    public final void setEmail(final String email1) {
        this.email = email1;
    }

    /**
     *
     * @return string.
     */
    public final String getMobile() {
        return mobile;
    }

    /**
     *
     * @param mobile1 - mobile1 details.
     */
    public final void setMobile(final String mobile1) {
        this.mobile = mobile1;
    }

    /**
     *
     * @return string.
     */
    public final String getMerchantReference() {
        return merchantReference;
    }

    /**
     *
     * @param returnUrl1 - returnUrl1 details.
     */
    public final void setReturnUrl(final String returnUrl1) {
        this.returnUrl = returnUrl1;
    }

    /**
     *
     * @return string.
     */
    public final String getCardToken() {
        return cardToken;
    }

    /**
     *
     * @param merchantReference1 - set merchantReference.
     */
    public final void setMerchantReference(final String merchantReference1) {
        this.merchantReference = merchantReference1;
    }

    /**
     *
     * @return String - payment type
     */
    public final String getPaymentType() {
        return paymentType;
    }

    /**
     *
     * @return String - description.
     */
    public final String getDescription() {
        return description;
    }

    /**
     *
     * @return String - currency details.
     */
    public final String getCurrency() {
        return currency;
    }

    /**
     *
     * @return String - get return url
     */
    public final String getReturnUrl() {
        return returnUrl;
    }

    /**
     *
     * @param cardToken1 - cardToken1 details.
     */
    public final void setCardToken(final String cardToken1) {
        this.cardToken = cardToken1;
    }

    /**
     *
     * @param paymentType1 - paymentType1 details
     */
    public final void setPaymentType(final String paymentType1) {
        this.paymentType = paymentType1;
    }

    /**
     *
     * @param description1 - description1 details.
     */
    public final void setDescription(final String description1) {
        this.description = description1;
    }

    /**
     *
     * @param currency1 - currency1 details.
     */
    public final void setCurrency(final String currency1) {
        this.currency = currency1;
    }

    /**
     *
     * @param dest - parcel object
     * @param arg1 - int value
     */
    public void writeToParcel(final Parcel dest, final int arg1) {
        // The write order must match the parcel constructor. This object is passed as an intent
        // extra to the result screens.
        dest.writeString(customerId);
        dest.writeInt(paymentAmount);
        dest.writeString(meterNumber);
        dest.writeString(phone);
        dest.writeString(accountNumber);
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeString(town);
        dest.writeString(county);
        // urgent and autoRenew are written as 1 or 0 in this fixed position.
        dest.writeInt(urgent ? 1 : 0);
        dest.writeInt(autoRenew ? 1 : 0);
        dest.writeString(postcode);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(merchantReference);
        dest.writeString(cardToken);
        dest.writeString(paymentType);
        dest.writeString(description);
        dest.writeString(currency);
        dest.writeString(returnUrl);
    }

    public static final Creator<TopUpRequestParamsDto> CREATOR = new Creator() {
        public TopUpRequestParamsDto createFromParcel(final Parcel in) {
            return new TopUpRequestParamsDto(in);
        }

        public TopUpRequestParamsDto[] newArray(final int size) {
            return new TopUpRequestParamsDto[size];
        }
    };

    @Override
    public Object[] newArray(final int size) {
        return new TopUpRequestParamsDto[size];
    }

    @Override
    public Object createFromParcel(final Parcel in) {
        return new TopUpRequestParamsDto(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
