/*
 * Declares an eligibility check for smart meter booking that returns an SMBEligibility.
 * SMBEligibility is a Parcelable holder with four yes/no facts, a status string, a message and a
 * confirmed flag. The Parcel constructor and writeToParcel share one field order: four flag bytes,
 * then status and message, then the confirmed byte. The confirmed flag can only be turned on
 * through markConfirmed, and it survives a parcel round trip.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.service.ServiceException;

public interface SmartMeterBookingSvc {

    public static class SMBEligibility implements Parcelable {
        public static final Creator<SMBEligibility> CREATOR = new Creator<SMBEligibility>() {
            public SMBEligibility createFromParcel(Parcel source) {
                return new SMBEligibility(source);
            }

            public SMBEligibility[] newArray(int size) {
                return new SMBEligibility[size];
            }
        };
        /**
         * Defaults to "FAILURE", so a result whose status is never set reads as a failure.
         */
        private String status = "FAILURE";
        private boolean bookingAllowed;
        private boolean confirmed;
        private boolean eligible;
        private boolean hasCommsHub;
        private boolean hasSmartMeter;
        private String message;

        public int describeContents() {
            return 0;
        }

        public SMBEligibility() {
        }

        public final boolean getConfirmed() {
            return this.confirmed;
        }

        /**
         * The change is one way. No method clears the flag again, and it is reset only when the
         * object is rebuilt from a Parcel.
         */
        public final void markConfirmed() {
            this.confirmed = true;
        }

        /**
         * Each byte is read as a boolean, where any nonzero value means true. The seven reads must
         * keep the order used by writeToParcel.
         */
        public SMBEligibility(Parcel source) {
            boolean flag;
            // Starts true and is cleared only when the fourth byte is zero.
            boolean hasHub = true;
            this.eligible = source.readByte() != (byte) 0;
            if (source.readByte() != (byte) 0) {
                flag = true;
            } else {
                flag = false;
            }
            this.hasSmartMeter = flag;
            if (source.readByte() != (byte) 0) {
                flag = true;
            } else {
                flag = false;
            }
            this.bookingAllowed = flag;
            if (source.readByte() == (byte) 0) {
                hasHub = false;
            }
            this.hasCommsHub = hasHub;
            this.status = source.readString();
            this.message = source.readString();
            this.confirmed = source.readByte() != (byte) 0;
        }

        /**
         * Each boolean is written as 1 or 0. The flags argument is ignored.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (this.eligible ? 1 : 0));
            dest.writeByte((byte) (this.hasSmartMeter ? 1 : 0));
            dest.writeByte((byte) (this.bookingAllowed ? 1 : 0));
            dest.writeByte((byte) (this.hasCommsHub ? 1 : 0));
            dest.writeString(this.status);
            dest.writeString(this.message);
            dest.writeByte((byte) (this.confirmed ? 1 : 0));
        }

        public final void setEligible(boolean value) {
            this.eligible = value;
        }

        public final void setHasSmartMeter(boolean value) {
            this.hasSmartMeter = value;
        }

        public final void setBookingAllowed(boolean value) {
            this.bookingAllowed = value;
        }

        public final void setHasCommsHub(boolean value) {
            this.hasCommsHub = value;
        }

        public final void setStatus(String value) {
            this.status = value;
        }

        public final boolean getHasCommsHub() {
            return this.hasCommsHub;
        }
    }

    /**
     * Takes an access token with an account number and a contract account id. Failure arrives as
     * ServiceException.
     */
    SMBEligibility checkEligibility(String accessToken, String accountNumber, String contractAccountId) throws ServiceException;
}
