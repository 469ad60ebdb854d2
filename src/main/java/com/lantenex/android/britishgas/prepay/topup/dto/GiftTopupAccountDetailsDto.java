package com.lantenex.android.britishgas.prepay.topup.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * get Account details data.
 */
public class GiftTopupAccountDetailsDto implements Parcelable, Parcelable.Creator {

   /**
    * type is the only int field. Every other field is a String and may be null.
    */
   private int type;
    private String reference;
    private String phone;
    private String county;
    private String firstName;
    private String lastName;
    private String addressLine1;
    private String addressLine2;
    private String mobile;
    private String email;
    private String town;
    private String postcode;

    /**
     * The read order must match writeToParcel: type first, then the eleven strings in the same
     * sequence.
     */
    public GiftTopupAccountDetailsDto(final Parcel parcel) {
        this();
        type = parcel.readInt();
        firstName = parcel.readString();
        lastName = parcel.readString();
        addressLine1 = parcel.readString();
        addressLine2 = parcel.readString();
        town = parcel.readString();
        county = parcel.readString();
        postcode = parcel.readString();
        phone = parcel.readString();
        email = parcel.readString();
        mobile = parcel.readString();
        reference = parcel.readString();
    }

    /**
     * get firstName value.
     * @return String.
     */
    public final String getFirstName() {
        return firstName;
    }

    /**
     * method to set firstname.
     * @param firstName1 - firstname value.
     */
    public final void setFirstName(final String firstName1) {
        this.firstName = firstName1;
    }

    /**
     * get lastName value.
     * @return String.
     */
    public final String getLastName() {
        return lastName;
    }

    /**
     * method to set lastName.
     * @param lastName1 - lastName value.
     */
    public final void setLastName(final String lastName1) {
        this.lastName = lastName1;
    }

    /**
     * get address1 value.
     * @return String.
     */
    public final String getAddressLine1() {
        return addressLine1;
    }

    /**
     * set address1 value.
     * @param addressLine1P - addressLine1P value.
     */
    public final void setAddressLine1(final String addressLine1P) {
        this.addressLine1 = addressLine1P;
    }

    /**
     * get Address2 data.
     * @return string.
     */
    public final String getAddressLine2() {
        return addressLine2;
    }

    /**
     * set Address2 data.
     * @param addressLine2P - addressLine2P
     */
    public final void setAddressLine2(final String addressLine2P) {
        this.addressLine2 = addressLine2P;
    }

    /**
     * get town data.
     * @return String.
     */
    public final String getTown() {
        return town;
    }

    /**
     * set town data.
     * @param townP - town details
     */
    public final void setTown(final String townP) {
        this.town = townP;
    }

    /**
     * get county value.
     * @return String.
     */
    public final String getCounty() {
        return county;
    }

    /**
     * set county .
     * @param countyP - countryP
     */
    public final void setCounty(final String countyP) {
        this.county = countyP;
    }

    /**
     * get postcode value.
     * @return String.
     */
    public final String getPostcode() {
        return postcode;
    }

    /**
     * set postcode value.
     * @param postcodeP - postcodeP
     */
    public final void setPostcode(final String postcodeP) {
        this.postcode = postcodeP;
    }

    /**
     * get phone value.
     * @return String.
     */
    public final String getPhone() {
        return phone;
    }

    /**
     * set phone.
     * @param phoneP - phoneP
     */
    public final void setPhone(final String phoneP) {
        this.phone = phoneP;
    }

    /**
     * get email value.
     * @return String.
     */
    public final String getEmail() {
        return email;
    }

    /**
     * set email value.
     * @param email1 - email1
     */
    public final void setEmail(final String email1) {
        this.email = email1;
    }

    /**
     * get mobile value.
     * @return String.
     */
    public final String getMobile() {
        return mobile;
    }

    /**
     * set mobile.
     * @param mobile1 - mobile1
     */
    public final void setMobile(final String mobile1) {
        this.mobile = mobile1;
    }

    /**
     * get type value.
     * @return integer.
     */
    public final int getType() {
        return type;
    }

    /**
     * set type value.
     * @param type1 - type1
     */
    public final void setType(final int type1) {
        this.type = type1;
    }

    /**
     * get reference data.
     * @return String.
     */
    public final String getReference() {
        return reference;
    }

    /**
     * set referene data.
     * @param reference1 - reference1
     */
    public final void setReference(final String reference1) {
        this.reference = reference1;
    }

    /**
     * Leaves every string null and type at 0 until the setters are called.
     */
    public GiftTopupAccountDetailsDto() {
    }

    /**
     *
     * @param dest - parcel object
     * @param i - int is used for passing values
     */
    public void writeToParcel(final Parcel dest, final int i) {
        // The write order must match the parcel constructor. A field added to one but not the
        // other shifts every later value.
        dest.writeInt(type);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(addressLine1);
        dest.writeString(addressLine2);
        dest.writeString(town);
        dest.writeString(county);
        dest.writeString(postcode);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(mobile);
        // reference is written last, so it is read last.
        dest.writeString(reference);
    }

    public static final Creator<GiftTopupAccountDetailsDto> CREATOR = new Creator() {
        public GiftTopupAccountDetailsDto createFromParcel(final Parcel in) {
            return new GiftTopupAccountDetailsDto(in);
        }

        public GiftTopupAccountDetailsDto[] newArray(final int size) {
            return new GiftTopupAccountDetailsDto[size];
        }
    };

    @Override
    public Object[] newArray(final int size) {
        return new GiftTopupAccountDetailsDto[size];
    }

    @Override
    public Object createFromParcel(final Parcel in) {
        return new GiftTopupAccountDetailsDto(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
