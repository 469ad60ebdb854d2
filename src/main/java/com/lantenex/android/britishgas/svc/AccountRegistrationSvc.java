package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

/**
 * Service interface for account registrations.
 * <p>
 * All methods can throw a {@link ServiceException} and results must be checked to verify registration/activation was a success.
 * Results will be wrapped in a {@link RegistrationResponse} bean.
 * </p>
 */

public interface AccountRegistrationSvc {

	/**
	 * Call this method to start the registration.
	 *
	 * @param ucrn     The customer reference number.
	 * @param username The username.
	 * @return The response object. Check return status to verify any errors.
	 */
	RegistrationResponse startRegistration( String ucrn, String username ) throws InterruptedException, ServiceException;

	/**
	 * Call this method to submit the registration details of a new user.
	 *
	 * @param ucrn          The UCRN to be registered.
	 * @param email         The email address for this registration.
	 * @param password      The desired password.
	 * @param title         The title as selected by the user.
	 * @param firstName     The first name.
	 * @param lastName      The last name.
	 * @return The response object. Check return status to verify any errors.
	 */
	RegistrationResponse submitRegistrationDetails( String ucrn, String email, String password, String title, String firstName, String lastName ) throws InterruptedException, ServiceException;

	/**
	 * Call this method when the user has entered their details.
	 *
	 * @return The response object. Check return status to verify any errors.
	 */
	RegistrationResponse submitCustomerDetails( String ucrn, String title, String firstName, String lastName ) throws InterruptedException, ServiceException;

	/**
	 * Call this method when the user submits their account details.
	 *
	 * @return The response object. Check return status to verify any errors.
	 */
	RegistrationResponse submitAccountDetails( String ucrn, String accountNumber, String postcode, String email, String dateOfBirth ) throws InterruptedException, ServiceException;

	/**
	 * Call this method to complete the registration.
	 *
	 * @return The response object. Check return status to verify any errors.
	 */
	RegistrationResponse completeRegistration( String ucrn, String accountNumber, String postcode, String emailAddress, String password, String title, String firstName ) throws InterruptedException, ServiceException;

	/**
	 * Call this method to request a temporary activation code for the user.
	 *
	 * @return The response object. Check return status to verify any errors.
	 */
	RegistrationResponse requestTemporaryCode( String ucrn, String accountNumber, String postcode, String emailAddress, String dateOfBirth ) throws InterruptedException, ServiceException;

	/**
	 * Call this method to complete registration and activation with a temporary code as requested by {@link #requestTemporaryCode(String, String, String, String, String)}.
	 *
	 * @return The response object. Check return status to verify any errors.
	 */
	RegistrationResponse completeRegistrationWithCode( String ucrn, String accountNumber, String postcode, String emailAddress, String password, String temporaryCode, boolean paperless, String tag ) throws InterruptedException, ServiceException;


	/**
	 * Register with a temporary code.
	 *
	 * @return The response object. Check return status to verify any errors.
	 */
	RegistrationResponse registerWithTemporaryCode(String ucrn, String accountNumber, String postcode, String emailAddress, String accountOrOrderNumber, boolean bankAccount, String tag)
			throws InterruptedException, ServiceException;


	/**
	 * Resend Temporary Code
	 *
	 * @return The response object. Check return status to verify any errors.
	 */

	RegistrationResponse resendTemporaryCode(String ucrn, String accountNumber, String postcode, String title, String firstName, String lastName, String contactType)
			throws InterruptedException, ServiceException;

	/**
	 * Status codes of the registration steps.
	 */
	enum RegistrationStatus {
		/**
		 * Step one succeeded.
		 */
		STEP_ONE_SUCCESS(5000),
		/**
		 * Step two succeeded.
		 */
		STEP_TWO_SUCCESS(5100),
		/**
		 * Step two succeeded and a temporary code was emailed.
		 */
		STEP_TWO_SUCCESS_EMAILED_TEMPORARY_CODE(5014),
		/**
		 * Step three succeeded.
		 */
		STEP_THREE_SUCCESS(5200),
		/**
		 * System unavailable error
		 */
		SYSTEM_UNAVAILABLE(-5000),
		/**
		 * Empty fields error
		 */
		EMPTY_FIELDS(-1001),
		/**
		 * Invalid fields error
		 */
		INVALID_FIELDS(-1002),
		/**
		 * Email address already OAM registered error
		 */
		EMAIL_ALREADY_REGISTERED_OAM(-5003),
		/**
		 * Email address already SAINS registered error
		 */
		EMAIL_ALREADY_REGISTERED_SAINS(-5004),
		/**
		 * No match in Siebel error
		 */
		NO_MATCH_IN_SIEBEL(-5106),
		/**
		 * No valid accounts error
		 */
		NO_VALID_ACCOUNTS(-5007),
		/**
		 * UCRN already OAM registered
		 */
		UCRN_ALREADY_REGISTERED_OAM(-5108),
		/**
		 * UCRN already SAINS registered
		 */
		UCRN_ALREADY_REGISTERED_SAINS(-5109),
		/**
		 * UCRN already registered in a frozen state
		 */
		UCRN_ALREADY_REGISTERED_FROZEN(-5110),
		/**
		 * Representing unrecognized status codes
		 */
		UNRECOGNISED_STATUS_CODE(0),
        /**
         * These three codes are positive like the step successes. fromCode maps each value to
         * exactly one constant, so 5103 never comes back as 5101 or 5102.
         */
        RESPONSE_CACHED_STATUS_CODE(5101),
        MULTIPLE_UCRN_RETURNED_STATUS_CODE(5102),
        BOTH_CACHED_AND_MULTIPLE_UCRN_STATUS_CODE(5103),
		/**
		 * Customer Registration failed.
		 */
		STEP_TWO_FAILURE_EMAILED_TEMPORARY_CODE(-5014),
		/**
		 * Customer Registration failed. User will not receive temporary code.
		 */
		STEP_TWO_TEMPORARY_CODE_NO_ERROR_RETURNED(-5015);
		/**
		 * Codes must stay unique. fromCode stops at the first match in declaration order, so a
		 * repeated code would hide the later constant.
		 */
		int code;

		RegistrationStatus(int code) {
			this.code = code;
		}

		/**
		 * Returns the status for the given code, or {@link #UNRECOGNISED_STATUS_CODE} if none matches.
		 */
		public static RegistrationStatus fromCode(int code) {
			// Any code with no constant falls back to this, as does 0, which is its own code.
			RegistrationStatus result = UNRECOGNISED_STATUS_CODE;
			for (RegistrationStatus s : RegistrationStatus.values()) {
				if( s.code == code ) {
					result = s;
					break;
				}
			}
			return result;
		}

	}

	/**
	 * The bean for providing progress results.
	 */
	class RegistrationResponse implements Parcelable {
		/**
		 * Starting from a constant keeps status.name() in writeToParcel from failing on a new
		 * bean. Passing null to setStatus makes parcelling throw.
		 */
		private RegistrationStatus status = RegistrationStatus.UNRECOGNISED_STATUS_CODE;
		private String ucrn;
		private String message;
		/**
		 * This is the system reference number.
		 */
		private String reference;
		private int accountCount;

		/**
		 * Declared as Parcelable[] because readParcelableArray returns that type. After
		 * unparcelling, the array's runtime type is not RegisteredAccount[] even though the setter
		 * takes one.
		 */
		private Parcelable[] accounts;

		private String temporaryCode;

		/**
		 * Not written to the parcel, so a copy rebuilt from a Parcel always has a null email.
		 */
		private String email;

        /**
         * Not written to the parcel either, so a rebuilt copy always reads as not cached.
         */
        private boolean cached;


		public final RegistrationStatus getStatus() {
			return status;
		}
		public final void setStatus( RegistrationStatus status ) {
			this.status = status;
		}
		public final String getUcrn() {
			return ucrn;
		}
		public final void setUcrn( String ucrn ) {
			this.ucrn = ucrn;
		}
		public final void setMessage( String message ) {
			this.message = message;
		}
		public final void setAccountCount( int accountCount ) {
			this.accountCount = accountCount;
		}

		public final String getTemporaryCode() {
			return temporaryCode;
		}

		public final void setTemporaryCode( String temporaryCode ) {
			this.temporaryCode = temporaryCode;
		}

		public final void setAccounts( RegisteredAccount[] accounts ) {
			this.accounts = accounts;
		}
		public final String getReference() {
			return reference;
		}
		public final void setReference( String reference ) {
			this.reference = reference;
		}

		public final void setEmail( String email ) {
			this.email = email;
		}

		public final String getEmail() {
			return email;
		}

        public final void setCached( boolean cached ) {
            this.cached = cached;
        }

        public final boolean isCached() {
            return this.cached;
        }

		public RegistrationResponse() {
			// no code
		}

		/**
		 * @param in
		 */
		private RegistrationResponse( Parcel in ) {
			// Reads must follow writeToParcel field for field. The status travels by constant
			// name, so valueOf throws if the name read back matches no constant.
			status = RegistrationStatus.valueOf( in.readString() );
			ucrn = in.readString();
			message = in.readString();
			reference = in.readString();
			accountCount = in.readInt();
			temporaryCode = in.readString();
			// RegisteredAccount's class loader is needed to find its CREATOR. A null array written
			// by writeParcelableArray reads back as null.
			accounts = in.readParcelableArray( RegisteredAccount.class.getClassLoader() );
		}

		public static final Parcelable.Creator<RegistrationResponse> CREATOR = new Parcelable.Creator<RegistrationResponse>() {

			@Override
			public RegistrationResponse[] newArray( int size ) {
				return new RegistrationResponse[size];
			}

			@Override
			public RegistrationResponse createFromParcel( Parcel in ) {
				return new RegistrationResponse( in );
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
		public void writeToParcel( Parcel dest, int flags ) {
			// The status is written by enum name rather than code, and the constructor reads it
			// back with valueOf. Keep this order in step with the Parcel constructor.
			dest.writeString( status.name() );
			dest.writeString( ucrn );
			dest.writeString( message );
			dest.writeString( reference );
			dest.writeInt( accountCount );
			dest.writeString( temporaryCode );
			// Flags 0 is passed for the elements. A null accounts array is allowed.
			dest.writeParcelableArray( accounts, 0 );
		}

	}


	/**
	 * Representation of a registered account.
	 */
	class RegisteredAccount implements Parcelable {
		private String accountNumber;
		private String accountName;
		private int type;

		public RegisteredAccount() {
			// no code
		}

		/**
		 * @param in
		 */
		public RegisteredAccount( Parcel in ) {
			// Field order must match writeToParcel below.
			accountNumber = in.readString();
			accountName = in.readString();
			type = in.readInt();
		}
		public final String getAccountNumber() {
			return accountNumber;
		}
		public final void setAccountNumber( String accountNumber ) {
			this.accountNumber = accountNumber;
		}
		public final int getType() {
			return type;
		}
		public final void setType( int type ) {
			this.type = type;
		}
		public final String getAccountName() {
			return accountName;
		}
		public final void setAccountName( String accountName ) {
			this.accountName = accountName;
		}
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
			out.writeString( accountNumber );
			out.writeString( accountName );
			out.writeInt( type );
		}

		public static final Creator<RegisteredAccount> CREATOR = new Creator<RegisteredAccount>() {

			@Override
			public RegisteredAccount[] newArray( int size ) {
				return new RegisteredAccount[size];
			}

			@Override
			public RegisteredAccount createFromParcel( Parcel in ) {
				return new RegisteredAccount( in );
			}

		};

	}


	/**
	 * Type of an account.
	 */
	enum AccountType {
		GAS( "Gas" ), ELECTRICITY( "Electricity" ), ENERGY ( "Energy" ),
			INSURANCE_AND_REPAIR( "Insurance And Repair" ), UNKNOWN( "" );

		String typeString;

		AccountType( String s ) {
			typeString = s;
		}

		/**
		 * Returns the type for the given string, or {@link #UNKNOWN} if none matches.
		 */
		public static AccountType fromString( String s ) {
			// The match is exact and case-sensitive: "gas" gives UNKNOWN, while "Gas" gives GAS. A
			// null argument matches nothing and also gives UNKNOWN.
			AccountType result = UNKNOWN;
			for( AccountType a : AccountType.values() ) {
				if( a.typeString.equals( s ) ) {
					result = a;
					break;
				}
			}
			return result;
		}

	}

}
