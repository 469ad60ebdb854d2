/*
 * Holds payment card details for a limited time, keeping each field as an encrypted byte array
 * that is decrypted only when a getter is called. The no-argument constructor sets a deadline 30
 * minutes ahead, and extendExpiry can push it back by 10 minutes one time. The getters for
 * cardholder name, card number, start and expiry dates and issue number first call clearIfExpired,
 * which wipes every field and throws once the deadline has passed. Dates are stored as their
 * epoch-millisecond string, encrypted like any other text. writeToParcel and the Parcel
 * constructor move the encrypted bytes unchanged in one fixed order, so the two must change
 * together.
 */
package com.lantenex.android.britishgas.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.util.AesCipher;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.view.cells.DateFormatter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CardDetailsSession implements Parcelable, Parcelable.Creator<CardDetailsSession> {
	/**
	 * Used by encrypt and decrypt for every field; stored bytes can only be read back through the
	 * same cipher that wrote them.
	 */
	private AesCipher cipher;

	/**
	 * Absolute deadline; isExpired compares the current time against it.
	 */
	private Date expiry;

	/**
	 * True until extendExpiry has run once, which makes the extension one-shot.
	 */
	private boolean extendable;

	/**
	 * Only ever incremented, by resetCvv2.
	 */
	private int cvv2ResetCount;

	// The edit fields
	private boolean cardDetailsStored;
	/**
	 * Each holds the cipher output of the value's string form, or null while the value is unset.
	 */
	private byte[] previousBalance;
	private byte[] amount;
	private byte[] cardType;
	private byte[] cardholderName;
	private byte[] cardNumber;
	private byte[] startDate;
	private byte[] expiryDate;
	private byte[] issueNumber;
	private byte[] cvv2;

	/**
	 * Constructor
	 */
	public CardDetailsSession() {
		this.cipher = null;
		this.cvv2ResetCount = 0;
		this.expiry = null;
		this.extendable = true;
		this.cardDetailsStored = false;
		this.previousBalance = null;
		this.amount = null;
		this.cardType = null;
		this.cardholderName = null;
		this.cardNumber = null;
		this.startDate = null;
		this.expiryDate = null;
		this.issueNumber = null;
		this.cvv2 = null;

		// 6 * 5 gives 30 minutes, so a session created at 12:00 expires just after 12:30.
		final GregorianCalendar expiry = new GregorianCalendar();
		expiry.add(Calendar.MINUTE, 6 * 5);

		this.expiry = expiry.getTime();
		this.cipher = new AesCipher("REPLACE_WITH_SESSION_KEY");
	}

	/**
	 * Constructor for reconstructing the serialized instance.
	 * 
	 * @param source The datagram.
	 */
	private CardDetailsSession(final Parcel source) {
		// this() supplies the defaults and the cipher before the parcel values overwrite them.
		// extendable and cvv2ResetCount are not in the parcel, so a rebuilt session starts again
		// with true and 0.
		this();

		// The read order must match writeToParcel exactly, because a parcel has no field names.
		this.expiry = new Date(source.readLong());
		this.previousBalance = source.createByteArray();
		this.amount = source.createByteArray();
		this.cardType = source.createByteArray();
		this.cardholderName = source.createByteArray();
		this.cardNumber = source.createByteArray();
		this.startDate = source.createByteArray();
		this.expiryDate = source.createByteArray();
		this.issueNumber = source.createByteArray();
		this.cvv2 = source.createByteArray();
		// The boolean travels as an int, 1 for true and 0 for false.
		this.cardDetailsStored = source.readInt() == 1;
	}

	/**
	 * Simple expiry check. True if the current datetime is later than the expiry time.
	 * 
	 * @return True if it has expired.
	 */
	public final boolean isExpired() {
		// Uses a strict "after", so the session is still valid at exactly the deadline.
		if (new Date().after(this.expiry)) {
			return true;
		}
		return false;
	}

	/**
	 * Extends the cache expiry by 10 minutes, once only.
	 */
	public final void extendExpiry() {
		if (!this.extendable) {
			return;
		}
		GregorianCalendar expiry = new GregorianCalendar();
		// Extends from the current deadline, not from now: a deadline of 12:30 becomes 12:40
		// whenever the call is made.
		expiry.setTime(this.expiry);
		expiry.add(Calendar.MINUTE, 10);
		this.expiry = expiry.getTime();

		this.extendable = false;
	}

	/**
	 * Checks the expiry time. If expired, sets all the attributes to null so they can be Gced.
	 * 
	 * @throws CardDetailsExpiredException
	 */
	private void clearIfExpired() throws CardDetailsExpiredException {
		// Does nothing while the deadline has not passed.
		if (!isExpired()) {
			return;
		}

		// All values are dropped before throwing, so no later getter can return stale card data.
		this.previousBalance = null;
		this.amount = null;
		this.cardType = null;
		this.expiry = null;
		this.cardholderName = null;
		this.cardNumber = null;
		this.startDate = null;
		this.expiryDate = null;
		this.issueNumber = null;
		this.cvv2 = null;
		this.cardDetailsStored = false;

		// Callers are expected to catch this and leave the payment flow.
		throw new CardDetailsExpiredException();
	}

	public final void resetCvv2() {
		this.cvv2 = null;
		this.cvv2ResetCount++;
	}

	/**
	 * Encrypt a string.
	 */
	private byte[] encrypt(final String string) {
		// Null passes straight through, so an unset value stays null instead of being encrypted.
		if (string == null) {
			return null;
		}
		// getBytes and the new String in decrypt both use the platform default charset, so text
		// round-trips on the same device.
		return this.cipher.encrypt(string.getBytes());
	}

	/**
	 * Encrypt a date.
	 */
	private byte[] encryptDate(final GregorianCalendar date) {
		if (date == null) {
			return null;
		}
		// The date becomes its millisecond count as text, for example "1000" for one second past
		// the epoch. The time zone is not stored, and decryptDate rebuilds the value in the
		// default zone.
		return this.encrypt("" + date.getTimeInMillis());

	}

	/**
	 * Decrypt a string.
	 */
	private String decrypt(final byte[] string) {
		if (string == null) {
			return null;
		}
		return new String(this.cipher.decrypt(string));
	}

	/**
	 * Decrypt a date.
	 */
	private GregorianCalendar decryptDate(final byte[] data) {
		// A null result means the field was never set, so null is returned rather than a date.
		final String string = this.decrypt(data);
		if (string == null) {
			return null;
		}
		final long millis = Formats.parseLong(string);

		final GregorianCalendar date = new GregorianCalendar();
		date.setTimeInMillis(millis);
		return date;
	}

	/**
	 * Describes the entire ADT state as a string of all the a attributes, their values and expiry times.
	 */
	public String toString() {
		// Only testing builds show field contents. Other builds return just the class name.
		if (BritishGasApplication.isTesting()) {
			String s = CardDetailsSession.class.getSimpleName();
			s += "\n\tnow:               " + DateFormatter.format(new Date());
			s += "\n\tcacheExpires:      " + DateFormatter.format(this.expiry);
			s += "\n\tpreviousBalance:   " + this.describeBytes(this.previousBalance);
			s += "\n\tamount:            " + this.describeBytes(this.amount);
			s += "\n\tcardType:          " + this.describeBytes(this.cardType);
			s += "\n\tname:              " + this.describeBytes(this.cardholderName);
			s += "\n\tnumber:            " + this.describeBytes(this.cardNumber);
			s += "\n\tstartDate:         " + this.describeDate(this.startDate);
			s += "\n\texpiryDate:        " + this.describeDate(this.expiryDate);
			s += "\n\tissue:             " + this.describeBytes(this.issueNumber);
			s += "\n\tcvv2:              " + this.describeBytes(this.cvv2);
			s += "\n\tcardDetailsStored: " + this.cardDetailsStored;

			return s;
		} else {
			return CardDetailsSession.class.getName();
		}
	}

	/**
	 * Shows the raw bytes, with each byte that is not a letter or digit replaced by "x", then the
	 * decrypted text after " -- ".
	 */
	private String describeBytes(final byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		String s = "";
		final StringBuilder sb1 = new StringBuilder();
		for (final byte b : bytes) {
			final char c = (char) b;
			if (Character.isLetterOrDigit(c)) {
				sb1.append(c);
			} else {
				sb1.append("x");
			}
		}
		s += sb1.toString();

		s += " -- " + this.decrypt(bytes);
		return s;
	}

	/**
	 * Same as describeBytes, but the plaintext is decoded as a date and printed with slashes, or
	 * "null" if nothing was stored.
	 */
	private String describeDate(final byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		String s = "";
		final StringBuilder sb1 = new StringBuilder();
		for (final byte b : bytes) {
			final char c = (char) b;
			if (Character.isLetterOrDigit(c)) {
				sb1.append(c);
			} else {
				sb1.append("x");
			}
		}
		s += sb1.toString();

		s += " -- ";
		final GregorianCalendar date = this.decryptDate(bytes);
		if (date != null) {
			s += Formats.formatDateSlashes(date.getTime());
		} else {
			s += "null";
		}
		return s;
	}

	/**
	 * The getters for previous balance, amount, card type and cvv2 skip clearIfExpired, so they
	 * keep working past the deadline.
	 */
	public final String getPreviousBalance() {
		return this.decrypt(this.previousBalance);
	}

	public final void setPreviousBalance(final String previousBalance) {
		this.previousBalance = this.encrypt(previousBalance);
	}

	public final String getAmount() {
		return this.decrypt(this.amount);
	}

	public final void setAmount(final String amount) {
		this.amount = this.encrypt(amount);
	}

	public final String getCardType() {
		return this.decrypt(this.cardType);
	}

	public final void setCardType(final String cardType) {
		this.cardType = this.encrypt(cardType);
	}

	/**
	 * @throws CardDetailsExpiredException
	 */
	public final String getCardholderName() throws CardDetailsExpiredException {
		// Throws CardDetailsExpiredException and wipes the session if the deadline has passed,
		// before any decryption.
		this.clearIfExpired();
		return this.decrypt(this.cardholderName);
	}

	public final void setCardholderName(final String cardholderName) {
		this.cardholderName = this.encrypt(cardholderName);
	}

	/**
	 * @throws CardDetailsExpiredException
	 */
	public final String getCardNumber() throws CardDetailsExpiredException {
		this.clearIfExpired();
		return this.decrypt(this.cardNumber);
	}

	public final void setCardNumber(final String cardNumber) {
		this.cardNumber = this.encrypt(cardNumber);
	}

	/**
	 * @throws CardDetailsExpiredException
	 */
	public final GregorianCalendar getStartDate() throws CardDetailsExpiredException {
		this.clearIfExpired();
		return this.decryptDate(this.startDate);
	}

	public final void setStartDate(final GregorianCalendar startDate) {
		this.startDate = this.encryptDate(startDate);
	}

	/**
	 * @throws CardDetailsExpiredException
	 */
	public final GregorianCalendar getExpiryDate() throws CardDetailsExpiredException {
		this.clearIfExpired();
		return this.decryptDate(this.expiryDate);
	}

	public final void setExpiryDate(final GregorianCalendar expiryDate) {
		this.expiryDate = this.encryptDate(expiryDate);
	}

	/**
	 * @throws CardDetailsExpiredException
	 */
	public final String getIssueNumber() throws CardDetailsExpiredException {
		this.clearIfExpired();
		return this.decrypt(this.issueNumber);
	}

	public final void setIssueNumber(final String issueNumber) {
		// A blank or whitespace-only issue number is stored as null, so getIssueNumber returns
		// null rather than spaces.
		this.issueNumber = this.encrypt((issueNumber != null) && (issueNumber.trim().length() == 0) ? null
				: issueNumber);
	}

	public final String getCvv2() {
		return this.decrypt(this.cvv2);
	}

	public final void setCvv2(final String cvv2) {
		this.cvv2 = this.encrypt(cvv2);
	}

	public final boolean isCardDetailsStored() {
		return this.cardDetailsStored;
	}

	public final void setCardDetailsStored(final boolean cardDetailsStored) {
		this.cardDetailsStored = cardDetailsStored;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The deadline goes first as epoch milliseconds, followed by each byte array and the
		// stored flag, in the order the Parcel constructor reads them.
		dest.writeLong(this.expiry.getTime());
		dest.writeByteArray(this.previousBalance);
		dest.writeByteArray(this.amount);
		dest.writeByteArray(this.cardType);
		dest.writeByteArray(this.cardholderName);
		dest.writeByteArray(this.cardNumber);
		dest.writeByteArray(this.startDate);
		dest.writeByteArray(this.expiryDate);
		dest.writeByteArray(this.issueNumber);
		dest.writeByteArray(this.cvv2);
		dest.writeInt(this.cardDetailsStored ? 1 : 0);
	}

	/**
	 * Android looks up this static field to rebuild instances. It uses a throwaway instance's
	 * createFromParcel, which reaches the private Parcel constructor through fromParcel.
	 */
	public static final Parcelable.Creator<CardDetailsSession> CREATOR = new Parcelable.Creator<CardDetailsSession>() {
		
		@Override
		public CardDetailsSession createFromParcel(final Parcel source) {
			return new CardDetailsSession().createFromParcel(source);
		}
		
		@Override
		public CardDetailsSession[] newArray(final int size) {
			return new CardDetailsSession[size];
		}
	};

	public static CardDetailsSession fromParcel(final Parcel source) {
		return new CardDetailsSession(source);
	}

	@Override
	public CardDetailsSession createFromParcel(final Parcel source) {
		return CardDetailsSession.fromParcel(source);
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public CardDetailsSession[] newArray(final int size) {
		return null;
	}

}
