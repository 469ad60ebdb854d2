/*
 * Carries the registration details between screens as a Parcelable intent extra. Each step fills
 * fields through setters before parcelling the session to the next screen. The Parcel constructor
 * reads the fields back in exactly the order writeToParcel writes them. Android recreates it
 * through the static CREATOR, and the class also implements Parcelable.Creator itself, with
 * createFromParcel delegating to the same constructor.
 */
package com.lantenex.android.britishgas.register;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;

import java.util.ArrayList;
import java.util.List;

/**
 * This model represents an OAM registration session
 */
public class RegistrationSession implements Parcelable, Parcelable.Creator {

    /**
     * Set by the customer-number step from the service's temporary code.
     */
    private String accountToken;
    
    @Override
    public Object createFromParcel(Parcel source) {
        // Same path as CREATOR: builds a session through the private Parcel constructor.
        return fromParcel(source);
    }

    /**
     * Initialised here so readTypedList in the Parcel constructor has a list to fill, and
     * getRegisteredAccounts never returns null.
     */
    private List<AccountRegistrationSvc.RegisteredAccount> registeredAccounts = new ArrayList<AccountRegistrationSvc.RegisteredAccount>();
    
    private String customerNumber;
    
    private String title;
    private String firstName;
    private String surname;
    private String username;
    private String password;
    private String secondaryContact;
    private boolean termsAccepted;
    
    public static final Creator<RegistrationSession> CREATOR = new Creator<RegistrationSession>() {
            
        @Override
        public RegistrationSession createFromParcel(Parcel source) {
            return RegistrationSession.fromParcel(source);
        }

        @Override
        public RegistrationSession[] newArray(int size) {
            return new RegistrationSession[size];
        }
    };

    /**
     * Field order here must mirror writeToParcel. Inserting or reordering a field in only one of
     * them shifts every later read.
     */
    private RegistrationSession(final Parcel in) {

        this.accountToken = in.readString();
        
        in.readTypedList(this.registeredAccounts, AccountRegistrationSvc.RegisteredAccount.CREATOR);
        
        this.customerNumber = in.readString();
        this.title = in.readString();
        this.firstName = in.readString();
        this.surname= in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.secondaryContact = in.readString();
        // Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
        this.termsAccepted  = in.readByte() != 0;
    }

    public static RegistrationSession fromParcel(final Parcel in) {
        return new RegistrationSession(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.accountToken);
        // Writes each element in its own parcel format; it is read back with
        // RegisteredAccount.CREATOR.
        dest.writeTypedList(this.registeredAccounts);
        dest.writeString(this.customerNumber);
        dest.writeString(this.title);
        dest.writeString(this.firstName);
        dest.writeString(this.surname);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.secondaryContact);
        dest.writeByte((byte) (termsAccepted ? 1 : 0));
    }
    
    /**
     * Empty session for the first screen: every string starts null, the list empty and
     * termsAccepted false.
     */
    public RegistrationSession() {
        
    }
   

    public final String getAccountToken() {
        return this.accountToken;
    }

    public final void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }

    /**
     * Returns the live list, so callers that add to it change the session directly.
     */
    public final List<AccountRegistrationSvc.RegisteredAccount> getRegisteredAccounts() {
        return this.registeredAccounts;
    }

    public final String getCustomerNumber() {
        return this.customerNumber;
    }

    public final void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final String getSurname() {
        return this.surname;
    }

    public final void setSurname(String surname) {
        this.surname = surname;
    }

    public final String getUsername() {
        return this.username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getSecondaryContact() {
        return this.secondaryContact;
    }

    public final void setSecondaryContact(String secondaryContact) {
        this.secondaryContact = secondaryContact;
    }

    public final boolean isTermsAccepted() {
        return this.termsAccepted;
    }

    public final void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    @Override
    public Object[] newArray(int size) {
        return null;
    }
}
