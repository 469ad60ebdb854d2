/*
 * Declares the direct debit service calls and the beans, status codes and plan codes they use.
 * Callers pass an account number, and sometimes a UCRN, a modelling amount or an access token, and
 * get back a bean whose status field shows how the call went. DirectDebitDetails and DDCPSSummary
 * implement Parcelable so they can be passed between Android components; DirectDebitSummary does
 * not. Each of the two lookup enums, DDServiceStatus and DirectDebitPlanStatus, maps a backend
 * code to a constant and falls back to a fixed constant when no code matches, so callers never
 * receive null from these lookups.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

import java.util.Date;

/**
 * Service interface for direct debit management.
 */

public interface DirectDebitSvc {

	/**
	 * Call this method to get the DD CPS summary of a selected account.
	 */
	DDCPSSummary fetchDDCPSSummary(String accessToken, String accountNumber) throws ServiceException;

	/**
	 * Call this method to get direct debit details of a selected account.
	 */
	DirectDebitDetails fetchDirectDebitDetails(String accountNumber, String ucrn )	throws ServiceException;

	/**
	 * Call this method to get direct debit summary information of a selected account.
	 */
	DirectDebitSummary fetchDirectDebitSummary(String accountNumber, int modellingAmount, String ucrn ) throws ServiceException;

	/**
	 * Call this method to try and set a direct debit mandate on a selected account.
	 */
	DirectDebitSummary submitDirectDebitChange(String accountNumber, int modellingAmount, String ucrn, String accountType)
			throws ServiceException;

	/**
	 * Bean containing summary information of a direct debit.
	 */
	final class DirectDebitSummary {


		/**
		 * Plan status is left null until set, because this bean has no default for it, unlike
		 * DirectDebitDetails.
		 */
		private DirectDebitPlanStatus planStatus;
		public final DirectDebitPlanStatus getPlanStatus() {
			return planStatus;
		}
		public final void setPlanStatus( DirectDebitPlanStatus planStatus ) {
			this.planStatus = planStatus;
		}

		private DDServiceStatus serviceStatus;
		public final DDServiceStatus getServiceStatus() {
			return serviceStatus;
		}
		public final void setServiceStatus( DDServiceStatus serviceStatus ) {
			this.serviceStatus = serviceStatus;
		}

		/**
		 * Balance is a float here and in DirectDebitDetails, while serialised counts and amounts
		 * elsewhere in this bean are ints.
		 */
		private float balance;
		public final float getBalance() {
			return balance;
		}
		public final void setBalance( float balance ) {
			this.balance = balance;
		}

		private int dayOfMonth;
		public final void setDayOfMonth( int dayOfMonth ) {
			this.dayOfMonth = dayOfMonth;
		}
		
		private String message;
		public final String getMessage() {
			return message;
		}
		public final void setMessage( String message ) {
			this.message = message;
		}

		private int nextInstalmentAmount;
		public final void setNextInstalmentAmount( int nextInstalmentAmount ) {
			this.nextInstalmentAmount = nextInstalmentAmount;
		}

	}

	/**
	 * Bean containing the details of a direct debit.
	 */
	class DirectDebitDetails implements Parcelable  {
		/**
		 * Defaults to GENERAL_FAILURE, so a details bean that was never filled in reports failure
		 * rather than success.
		 */
		private DDServiceStatus serviceStatus = DDServiceStatus.GENERAL_FAILURE;
		private String accountHolder;
		private int dayOfMonth;
		/**
		 * Represents whether the mandate is active or not.
		 */
		private boolean active = false;
		private DirectDebitPlanStatus planStatus;
		private float balance;
		private int installmentCount;
		private int paymentsMade;
		private int installmentsRemaining;
		private boolean autoPay;
		private Date startDate;
		private Date endDate;
		private float amountDue;


		public DirectDebitDetails() {
			// no code
		}

		public final DDServiceStatus getServiceStatus() {
			return serviceStatus;
		}
		/**
		 * @param serviceStatus
		 */
		public final void setServiceStatus( DDServiceStatus serviceStatus ) {
			this.serviceStatus = serviceStatus;
		}
		public final String getAccountHolder() {
			return accountHolder;
		}
		public final void setAccountHolder( String accountHolder ) {
			this.accountHolder = accountHolder;
		}
		public final DirectDebitPlanStatus getPlanStatus() {
			return planStatus;
		}
		public final void setPlanStatus( DirectDebitPlanStatus planStatus ) {
			this.planStatus = planStatus;
		}
		public final float getBalance() {
			return balance;
		}
		public final void setBalance( float balance ) {
			this.balance = balance;
		}
		public final int getInstallmentCount() {
			return installmentCount;
		}
		public final void setInstallmentCount( int installmentCount ) {
			this.installmentCount = installmentCount;
		}
		public final int getPaymentsMade() {
			return paymentsMade;
		}
		public final void setPaymentsMade( int paymentsMade ) {
			this.paymentsMade = paymentsMade;
		}
		public final int getInstallmentsRemaining() {
			return installmentsRemaining;
		}
		public final void setInstallmentsRemaining( int installmentsRemaining ) {
			this.installmentsRemaining = installmentsRemaining;
		}
		public final boolean isAutoPay() {
			return autoPay;
		}
		public final void setAutoPay( boolean autoPay ) {
			this.autoPay = autoPay;
		}
		public final Date getStartDate() {
			return startDate;
		}
		public final void setStartDate( Date startDate ) {
			this.startDate = startDate;
		}
		public final Date getEndDate() {
			return endDate;
		}
		public final void setEndDate( Date endDate ) {
			this.endDate = endDate;
		}
		public final float getAmountDue() {
			return amountDue;
		}
		public final void setAmountDue( float amountDue ) {
			this.amountDue = amountDue;
		}
		public final void setDayOfMonth( int dayOfMonth ) {
			this.dayOfMonth = dayOfMonth;
		}
		
		
		/**
		 * @param in
		 */
		private DirectDebitDetails( Parcel in ) {
			this();
			// Fields are read in exactly the order writeToParcel writes them; reordering either
			// side shifts every later field. Enum.valueOf throws IllegalArgumentException if the
			// stored name is not a current constant.
			serviceStatus = DDServiceStatus.valueOf( in.readString() );
			accountHolder = in.readString();
			dayOfMonth = in.readInt();
			// A stored 1 gives true and any other int gives false, matching the 1/0 encoding used
			// when writing.
			active = in.readInt() == 1;
			planStatus = DirectDebitPlanStatus.valueOf( in.readString() );
			balance = in.readFloat();
			installmentCount = in.readInt();
			paymentsMade = in.readInt();
			installmentsRemaining = in.readInt();
			autoPay = in.readInt() == 1;
			// Dates are rebuilt from the epoch milliseconds written by getTime, so the instant is
			// kept exactly.
			startDate = new Date( in.readLong());
			endDate = new Date( in.readLong() );
			amountDue = in.readFloat();
		}

		/**
		 * Android uses this creator to rebuild the bean on the receiving side, calling the private
		 * Parcel constructor.
		 */
		public static final Parcelable.Creator<DirectDebitDetails> CREATOR = new Parcelable.Creator<DirectDebitDetails>() {

			@Override
			public DirectDebitDetails[] newArray( int size ) {
				return new DirectDebitDetails[size];
			}

			@Override
			public DirectDebitDetails createFromParcel( Parcel in ) {
				return new DirectDebitDetails( in );
			}
		};

		/* (non-Javadoc)
		 * @see android.os.Parcelable#describeContents()
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/* (non-Javadoc)
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		@Override
		public void writeToParcel( Parcel out, int flags ) {
			// Enums are stored by name() rather than by ordinal, so adding constants does not
			// change the meaning of stored values. serviceStatus, planStatus, startDate and
			// endDate must be non-null here, because a method is called on each.
			out.writeString( serviceStatus.name() );
			out.writeString( accountHolder );
			out.writeInt( dayOfMonth );
			// Parcel has no boolean writer on older APIs in plain use, so booleans go out as 1 or
			// 0.
			out.writeInt( active ? 1 : 0 );
			out.writeString( planStatus.name() );
			out.writeFloat( balance );
			out.writeInt( installmentCount );
			out.writeInt( paymentsMade );
			out.writeInt( installmentsRemaining );
			out.writeInt( autoPay ? 1 : 0 );
			out.writeLong( startDate.getTime() );
			out.writeLong( endDate.getTime() );
			out.writeFloat( amountDue );
		}

	}


	/**
	 * Status codes of the direct debit service calls.
	 */
	enum DDServiceStatus {
		/**
		 * The non-negative codes here, from 7000 to 7200, name successes or METER_READ_REQUIRED,
		 * and each negative code names a failure.
		 */
		SUCCESS( 7000 ),
		MANAGE_SUCCESS( 7100 ),
		SAVE_SUCCESS( 7200 ),
		METER_READ_REQUIRED( 7001 ),
		YEAR_END_CALL_FAIL( -7001 ),
		NEXT_INSTALLMENT_FAIL( -7002 ),
		CPS_CALL_FAIL( -7003 ),
		SAVE_FAILED(-7205),
		GENERAL_FAILURE( -7004 );

		int code;
		DDServiceStatus( int code ) {
			this.code = code;
		}

		public final int getCode() {
			return code;
		}

		/**
		 * Returns the status for the given code, or {@link #GENERAL_FAILURE} if none matches.
		 */
		public static DDServiceStatus fromCode( int code ) {
			// Example: fromCode(7200) stops the loop at SAVE_SUCCESS, while fromCode(42) matches
			// nothing and returns GENERAL_FAILURE.
			DDServiceStatus result = GENERAL_FAILURE;
			for( DDServiceStatus s : values() ) {
				if( s.code == code) {
					result = s;
					break;
				}
			}
			return result;
		}

	}
	
	class DDCPSSummary implements Parcelable {

		/**
		 * Defaults to the string FAILURE, so a summary that is never populated reads as failed.
		 */
		private String status = "FAILURE";
		private String reference;

		public final String getStatus() {
			return status;
		}

		public final void setStatus(String value) {
			status = value;
		}

		public final String getReference() {
			return reference;
		}

        private DDCPSSummary( Parcel in ) {
            this();
            // Reads status then reference, the same order writeToParcel writes them.
            status = in.readString();
            reference = in.readString();
        }

		public DDCPSSummary() {
			// no code
		}

		/* (non-Javadoc)
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(status);
			dest.writeString(reference);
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

        public static final Creator<DDCPSSummary> CREATOR = new Creator<DDCPSSummary>() {

	        @Override
	        public DDCPSSummary[] newArray(int size) {
		        return new DDCPSSummary[size];
	        }

	        @Override
	        public DDCPSSummary createFromParcel(Parcel in) {
		        return new DDCPSSummary(in);
	        }

        };
	}

	/**
	 * Static representation of the plan status of the direct debit.
	 */
	enum DirectDebitPlanStatus {
		EXTREME_DEBT( "ED" ),
		SLIGHT_DEBT("SD"),
		ON_TARGET( "OT" ),
		SLIGHT_CREDIT( "SC" ),
		EXTREME_CREDIT( "EC" );

		String code;

		DirectDebitPlanStatus( String code ) {
			this.code = code;
		}

		public final String getCode() {
			return code;
		}

		/**
		 * Returns the plan status for the given code, or {@link #ON_TARGET} if none matches.
		 */
		public static DirectDebitPlanStatus fromCode( String code ) {
			// Example: fromCode("SC") returns SLIGHT_CREDIT, while "XX" returns ON_TARGET. A null
			// code also gives ON_TARGET, since equals(null) is false for every constant.
			DirectDebitPlanStatus result = ON_TARGET;
			for( DirectDebitPlanStatus s : values() ) {
				// The constant's code is the receiver of equals, so a null argument is compared
				// without being dereferenced.
				if( s.code.equals( code) ) {
					result = s;
					break;
				}
			}
			return result;
		}

	}

}
