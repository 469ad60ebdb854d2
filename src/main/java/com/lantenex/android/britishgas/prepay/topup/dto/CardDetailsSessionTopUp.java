package com.lantenex.android.britishgas.prepay.topup.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.util.AesCipher;

/**
 * This class holds the details of a single card.
 */
public class CardDetailsSessionTopUp implements Parcelable, Parcelable.Creator {

    /**
     * Card fields are held only as encrypted bytes. The getters return decrypted plain text
     * despite their names, and return null for fields never set.
     */
    private byte[] encryptedCardNumber = null;
    private byte[] encryptedExpiryDate = null;
    private byte[] encryptedSecurityCode = null;
    private byte[] encryptedCardHolderName = null;
    private byte[] encryptedPostcode = null;
    private byte[] encryptedToken = null;
    private boolean saved;
    private boolean defaultCard;
    private String sessionToken;
    private String sessionId;
    /**
     * Every constructor creates the cipher. It is never written to the parcel.
     */
    private AesCipher cipher = null;

    public CardDetailsSessionTopUp() {
        cipher = new AesCipher("CARD_DATA_CIPHER_KEY");
    }

    /**
     *
     * @param parcel - parcel containing values for this class.
     */
    public CardDetailsSessionTopUp(final Parcel parcel) {

        // Calling this() gives the parcel copy a cipher too. The bytes are copied still encrypted,
        // so decrypting them needs the same cipher key.
        this();
        // The read order must match writeToParcel exactly: six byte arrays, two ints, then
        // sessionId and sessionToken.
        encryptedCardNumber = parcel.createByteArray();
        encryptedExpiryDate = parcel.createByteArray();
        encryptedSecurityCode = parcel.createByteArray();
        encryptedCardHolderName = parcel.createByteArray();
        encryptedPostcode = parcel.createByteArray();
        encryptedToken = parcel.createByteArray();
        // Booleans travel as 1 or 0. Any other int reads as false.
        saved = parcel.readInt() == 1;
        defaultCard = parcel.readInt() == 1;
        sessionId = parcel.readString();
        sessionToken = parcel.readString();
    }

    /**
     *
     * @param dest - parcel object
     * @param status - status
     */
    public void writeToParcel(final Parcel dest, final int status) {
        // The write order must match the parcel constructor. Adding a field means adding it at the
        // same place in both.
        dest.writeByteArray(encryptedCardNumber);
        dest.writeByteArray(encryptedExpiryDate);
        dest.writeByteArray(encryptedSecurityCode);
        dest.writeByteArray(encryptedCardHolderName);
        dest.writeByteArray(encryptedPostcode);
        dest.writeByteArray(encryptedToken);
        dest.writeInt(saved ? 1 : 0);
        dest.writeInt(defaultCard ? 1 : 0);
        dest.writeString(sessionId);
        dest.writeString(sessionToken);
    }

    /**
     * This method decrypt the EncryptedCardNumber.
     *
     * @return String EncryptedCardNumber
     */
    public final String getEncryptedCardNumber() {
        // Returns plain text, or null when no card number was set.
        return decrypt(encryptedCardNumber);
    }

    /**
     * This method encrypt and set the CardNumber.
     *
     * @param cardnumber This parameter contains value for CardNumber which will be encrypted
     */
    public final void setEncryptedCardNumber(final String cardnumber) {
        this.encryptedCardNumber = encrypt(cardnumber);
    }

    /**
     * This method decrypt the EncryptedExpiryDate.
     *
     * @return String EncryptedExpiryDate
     */
    public final String getEncryptedExpiryDate() {
        return decrypt(encryptedExpiryDate);
    }

    /**
     * This method  encrypt and set the ExpiryDate.
     *
     * @param expirydate This parameter contains value for ExpiryDate which will be encrypted
     */
    public final void setEncryptedExpiryDate(final String expirydate) {
        this.encryptedExpiryDate = encrypt(expirydate);
    }

    /**
     * This method  decrypt  the EncryptedSecurityCode.
     *
     * @return String EncryptedSecurityCode
     */
    public final String getEncryptedSecurityCode() {
        return decrypt(encryptedSecurityCode);
    }

    /**
     * This method  encrypt and set the SecurityCode.
     *
     * @param securitycode This parameter contains value for SecurityCode which will be encrypted
     */
    public final void setEncryptedSecurityCode(final String securitycode) {
        this.encryptedSecurityCode = encrypt(securitycode);
    }

    /**
     * This method  decrypt the EncryptedCardHolderName.
     *
     * @return String EncryptedCardHolderName
     */
    public final String getEncryptedCardHolderName() {
        return decrypt(encryptedCardHolderName);
    }

    /**
     * This method encrypt  and set the CardHolderName.
     *
     * @param cardholdername This parameter contains value for CardHolderName which will be encrypted
     */
    public final void setEncryptedCardHolderName(final String cardholdername) {
        this.encryptedCardHolderName = encrypt(cardholdername);
    }

    /**
     * This method  decrypt the EncryptedPostcode.
     *
     * @return String EncryptedPostcode
     */
    public final String getEncryptedPostcode() {
        return decrypt(encryptedPostcode);
    }

    /**
     * This method encrypt and set the Postcode.
     *
     * @param postcode This parameter contains value for Postcode which will be encrypted
     */
    public final void setEncryptedPostcode(final String postcode) {
        this.encryptedPostcode = encrypt(postcode);
    }

    /**
     *
     * @return this method return Saved card details or not.
     */
    public final boolean isSaved() {
        return saved;
    }

    /**
     *
     * @param flag - converting values into boolean
     */
    public final void setSaved(final boolean flag) {
        this.saved = flag;
    }

    /**
     *
     * @return this method return Default card details or not.
     */
    public final boolean isDefault() {
        return defaultCard;
    }

    /**
     *
     * @param flag - converting values into boolean
     */
    public final void setDefault(final boolean flag) {
        this.defaultCard = flag;
    }

    /**
     * This method decrypt the EncryptedToken.
     *
     * @return String
     */
    public final String getEncryptedToken() {
        return decrypt(encryptedToken);
    }

    /**
     * This method  encrypt and set the Token.
     *
     * @param token This parameter contains value for Token which will be encrypted
     */
    public final void setEncryptedToken(final String token) {
        this.encryptedToken = encrypt(token);
    }

    /**
     * This method  is used in encryption process with cipher.
     * @param input contain 1 string value
     * @return byte
     */
    private byte[] encrypt(final String input) {
        // A null input stays null, so unset fields are still null after a parcel round trip. The
        // text is encoded with the platform default charset.
        return input == null ? null : cipher.encrypt(input.getBytes());
    }

    /**
     * Decrypts a value with the cipher.
     * @param token - encrypted value
     * @return String - decrypt string value.
     */
    private String decrypt(final byte[] token) {
        // Decodes with the platform default charset, the same charset encrypt uses.
        return token == null ? null : new String(cipher.decrypt(token));
    }

    /**
     *
     * @param seesionid - seesionid value.
     */
    public final void setSessionId(final String seesionid) {
        this.sessionId = seesionid;
    }

    /**
     *
     * @return String - session token
     */
    public final String getSessionToken() {
        return sessionToken;
    }

    /**
     *
     * @param token - session token
     */
    public final void setSessionToken(final String token) {
        this.sessionToken = token;
    }

    /**
     * Used by Parcel and by readTypedList in GetCardDetailsSessionDto to rebuild card sessions.
     */
    public static final Creator<CardDetailsSessionTopUp> CREATOR = new Creator() {
        public CardDetailsSessionTopUp createFromParcel(final Parcel in) {
            return new CardDetailsSessionTopUp(in);
        }

        public CardDetailsSessionTopUp[] newArray(final int size) {
            return new CardDetailsSessionTopUp[size];
        }
    };

    /**
     * The class is also its own Parcelable.Creator. These instance methods do the same as CREATOR.
     */
    @Override
    public Object[] newArray(final int size) {
        return new CardDetailsSessionTopUp[size];
    }

    @Override
    public Object createFromParcel(final Parcel in) {
        return new CardDetailsSessionTopUp(in);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }
}
