package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Service interface for retrieving an energy account summary.
 */
public interface EnergyAccountsSummarySvc {


	/**
	 * Bean containing minimal information about this account.
	 */
	class EnergyAccountSummaryDetails implements Parcelable  {

		private String accountNumber;
		private double balance;
		/**
		 * Can only be switched on through activate() or by reading from a Parcel. There is no way
		 * to clear it on an existing instance.
		 */
		private boolean active;


		/**
		 * @param in
		 */
		public EnergyAccountSummaryDetails( Parcel in ) {
			// Read order must match writeToParcel: string, double, byte.
			accountNumber = in.readString();
			balance = in.readDouble();
			// Any non-zero byte reads as true, unlike DirectDebitDetails, which only accepts 1.
			active = in.readByte() != 0;
		}

		/**
		 *
		 * Instantiates a new energy account summary details.
		 */
		public EnergyAccountSummaryDetails() {
		}


		/*(non-Javadoc)
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		@Override
		public void writeToParcel( Parcel dest, int flags ) {
			dest.writeString(accountNumber);
			dest.writeDouble(balance);
			// The boolean is packed as a single byte, 1 or 0.
			dest.writeByte((byte) (active ? 1 : 0));
		}


		/**
		 * Gets the balance.
		 *
		 * @return balance
		 */
		public final double getBalance() {
			return balance;
		}

		/**
		 * Sets the balance.
		 *
		 * @param balance
		 *            the balance to set
		 */
		public final void setBalance(double balance) {
			this.balance = balance;
		}

		/**
		 * Gets the account number.
		 *
		 * @return accountNumber
		 */
		public final String getAccountNumber() {
			return accountNumber;
		}

		/**
		 * Sets the account number.
		 *
		 * @param accountNumber
		 *            the accountNumber to set
		 */
		public final void setAccountNumber(String accountNumber) {
			this.accountNumber = accountNumber;
		}

		/**
		 * Checks if is active.
		 *
		 * @return active
		 */
		public final boolean isActive() {
			return active;
		}

		/**
		 * Sets the account state to activate.
		 */
		public final void activate() {
			this.active = true;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.os.Parcelable#describeContents()
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/** The Constant CREATOR. */
		public static final Parcelable.Creator<EnergyAccountSummaryDetails> CREATOR = new Parcelable.Creator<EnergyAccountSummaryDetails>() {

			@Override
			public EnergyAccountSummaryDetails createFromParcel( Parcel in ) {
				return new EnergyAccountSummaryDetails( in );
			}

			@Override
			public EnergyAccountSummaryDetails[] newArray(final int size) {
				return new EnergyAccountSummaryDetails[size];
			}
		};

	}

	/**
	 * Fetches the summary of an energy account.
	 */
	EnergyAccountSummaryDetails fetchEnergyAccountSummary(String accountNumber) throws InterruptedException,
			ServiceException;

}
