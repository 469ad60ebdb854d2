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

    private String accountToken;
    
    @Override
    public Object createFromParcel(Parcel source) {
        return fromParcel(source);
    }

    private List<AccountRegistrationSvc.RegisteredAccount> registeredAccounts = new ArrayList<AccountRegistrationSvc.RegisteredAccount>();
    
    private String customerNumber;
    
    private String accountNumber;
    private String accountPostcode;
    private String accountReference;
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

    private RegistrationSession(final Parcel in) {

        this.accountToken = in.readString();
        
        in.readTypedList(this.registeredAccounts, AccountRegistrationSvc.RegisteredAccount.CREATOR);
        
        this.customerNumber = in.readString();
        this.accountNumber = in.readString();
        this.accountPostcode = in.readString();
        this.accountReference= in.readString();
        this.username = in.readString();
        this.password = in.readString();
        this.secondaryContact = in.readString();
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
        dest.writeTypedList(this.registeredAccounts);
        dest.writeString(this.customerNumber);
        dest.writeString(this.accountNumber);
        dest.writeString(this.accountPostcode);
        dest.writeString(this.accountReference);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.secondaryContact);
        dest.writeByte((byte) (termsAccepted ? 1 : 0));
    }
    
    public RegistrationSession() {
        
    }
   

    public final String getAccountToken() {
        return this.accountToken;
    }

    public final void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }

    public final List<AccountRegistrationSvc.RegisteredAccount> getRegisteredAccounts() {
        return this.registeredAccounts;
    }

    public final String getCustomerNumber() {
        return this.customerNumber;
    }

    public final void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public final String getAccountNumber() {
        return this.accountNumber;
    }

    public final void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public final String getAccountPostcode() {
        return this.accountPostcode;
    }

    public final void setAccountPostcode(String accountPostcode) {
        this.accountPostcode = accountPostcode;
    }

    public final String getAccountReference() {
        return this.accountReference;
    }

    public final void setAccountReference(String accountReference) {
        this.accountReference = accountReference;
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
