/*
 * Declares the user authentication calls: sign-in, a registration check, a profile update and a
 * token lookup by account number and postcode. It also holds the result type that carries the
 * signed-in user's details between Android components as a Parcelable, and an enum that maps
 * server error keys to the text shown to users. Results are flattened as six strings in a fixed
 * order, which the Parcel constructor reads back in the same order.
 */
package com.lantenex.android.britishgas.service;

import android.os.Parcel;
import android.os.Parcelable;

public interface UaaAuthenticateService
{
	/**
	 * Authenticate the given parameters.
	 * @return result
	 * @throws InterruptedException
	 *             if canceled
	 * @throws ServiceException
	 *             if other errors occur
	 */
	public UaaAuthenticateResult authenticate(String userName, String password, String appCode, String deviceName) throws InterruptedException,
			ServiceException;

	public boolean isUserRegistered(String userName) throws InterruptedException, ServiceException;

	public void updateProfile(String oldUserName, String password, String newUsername, String applicationName) throws InterruptedException,
			ServiceException;

	public String getUserToken(String accountNumber, String postcode, String themeName) throws InterruptedException, ServiceException;

	/**
	 * Plain holder whose setters fill it after sign-in. Only accountNumber and sessionToken have
	 * getters, so the other fields leave the object only through writeToParcel.
	 */
	public class UaaAuthenticateResult implements Parcelable
	{
		private String userName;
		private String firstName;
		private String lastName;
		private String email;
		private String accountNumber;
		private String sessionToken;

		/**
		 * Reads the six strings in exactly the order writeToParcel writes them. Swapping either
		 * side shifts every later field into the wrong one, for example putting the email into
		 * accountNumber.
		 */
		public UaaAuthenticateResult(Parcel in)
		{

			this.userName = in.readString();
			this.firstName = in.readString();
			this.lastName = in.readString();
			this.email = in.readString();
			this.accountNumber = in.readString();
			this.sessionToken = in.readString();
		}

		public UaaAuthenticateResult()
		{
			// No param constructor
		}

		/**
		 * Android needs this static CREATOR to rebuild instances from a Parcel. It is a raw
		 * Creator, so both methods return Object and callers get untyped results.
		 */
		public static final Parcelable.Creator<UaaAuthenticateResult> CREATOR = new Creator()
		{
			@Override
			public Object createFromParcel(Parcel source)
			{
				return new UaaAuthenticateResult(source);
			}

			@Override
			public Object[] newArray(int size)
			{
				return new UaaAuthenticateResult[size];
			}
		};

		@Override
		public int describeContents()
		{
			// No file descriptors are written, so the flags value is 0.
			return 0;
		}

		/**
		 * flags is ignored; any field added here must be read at the matching position in the
		 * Parcel constructor.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{

			dest.writeString(this.userName);
			dest.writeString(this.firstName);
			dest.writeString(this.lastName);
			dest.writeString(this.email);
			dest.writeString(this.accountNumber);
			dest.writeString(this.sessionToken);
		}

		public final void setUserName(String userName)
		{
			this.userName = userName;
		}

		public final void setFirstName(String firstName)
		{
			this.firstName = firstName;
		}

		public final void setLastName(String lastName)
		{
			this.lastName = lastName;
		}

		public final void setEmail(String email)
		{
			this.email = email;
		}

		public final void setAccountNumber(String accountNumber)
		{
			this.accountNumber = accountNumber;
		}

		public final String getAccountNumber()
		{
			return this.accountNumber;
		}

		public final void setSessionToken(String sessionToken)
		{
			this.sessionToken = sessionToken;
		}

		public final String getSessionToken()
		{
			return this.sessionToken;
		}

	}

	/**
	 * Each constant pairs a server error key with the message shown to the user; several keys
	 * share the same wording.
	 */
	public enum UAAAuthError
	{
		UNABLE_FIND_USER("error.client.userProfile.notFound", "The email address or password you have entered is incorrect."), PASSWORD_VAL_FAILED_1(
				"error.client.userProfile.login.triesLeft.1", "The email address or password you have entered is incorrect."), PASSWORD_VAL_FAILED_2(
				"error.client.userProfile.login.triesLeft.2", "The email address or password you have entered is incorrect."), PASSWORD_VAL_WTP(
				"error.client.userProfile.login.denied", "The email address or password you have entered is incorrect."), VAL_SE(
				"error.client.userProfile.invalid.britishgas", "Your Brightwell 's Power accounts cannot be viewed on this App, please log on to Brightwell App."), VAL_BG(
				"error.client.userProfile.invalid.sainsbury", "Your Brightwell's Power accounts cannot be viewed on this App, please log on to www.brightwellpower.example."), NO_ASSOCIATED_ACCOUNTS(
				"error.server.userProfile.noAssociatedAccounts", "The system is currently unavailable. Please try again later."), LOCKED_USER_INACTIVITY(
				"error.server.userProfile.locked.inactivity",
				"Your account has been temporarily locked. To unlock, please use I’ve forgotten my email or password option on Login screen and follow the instructions."), FROZEN_USER(
				"error.server.userProfile.frozen",
				"For security purposes,we have denied access to your online account. For more information, please call us on 0808 157 0123."), LOCKED_USER(
				"error.server.userProfile.locked",
				"Your account has been temporarily locked. To unlock, please use I’ve forgotten my email or password option on Login screen and follow the instructions."), NOT_VALIDATE_YET_USER(
				"error.server.userProfile.notValidatedYet",
				"The email is yet to be validated"), LOCKED_THIN_USER(
				"error.server.thinUserProfile.locked",
				"Your account has been temporarily locked. To unlock, please use I’ve forgotten my email or password option on Login screen and follow the instructions."), INACTIVE_USER(
				"error.server.userProfile.inactive",
				"You haven't logged in to your account for over 6 months. Please call us on 0808 157 0123 to reactivate your account."), LOCKED_ADDRESS(
				"error.server.userProfile.locked.address",
				"Your login to view your online account did not work. We have taken the precaution of locking your online account because we need you to confirm some details."
						+ "To unlock your account please contact our customer services team on 0808 157 0123 (opening times 7am - 11pm Monday - Sunday). You will then be able login with the same email address and password."
						+ "We are sorry for the inconvenience this has caused you."), INTERNAL_ERROR("error.server.internal",
				"The system is currently unavailable. Please try again later.");

		private final String message;
		private final String description;

		private UAAAuthError(String message, String description)
		{
			this.message = message;
			this.description = description;
		}

		@Override
		public final String toString()
		{
			return message + ": " + description;
		}

		/**
		 * Looks up the text for a server error key by exact, case-sensitive comparison, so
		 * "error.server.userProfile.locked.address" yields LOCKED_ADDRESS's text and not
		 * LOCKED_USER's. A null or unknown key falls back to the INTERNAL_ERROR text, since equals
		 * never matches null.
		 */
		public static String getDescriptionForMessage(String message)
		{
			UAAAuthError error = INTERNAL_ERROR;
			for (UAAAuthError item : UAAAuthError.values())
			{
				if (item.message.equals(message))
				{
					error = item;
					// Keys are distinct, so the first match is the only one.
					break;
				}
			}
			return error.description;
		}

	}
}
