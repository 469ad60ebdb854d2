/*
 * Declares meter reading submission, which returns a Parcelable MeterReadResult. The result maps
 * numeric status codes to MeterReadStatus and string codes to NextAction, falling back to
 * GENERAL_FAILURE or NONE when a code has no match. It is parcelled by writing those codes rather
 * than the enum constants, and the Parcel constructor turns them back through fromCode. A new
 * result starts as a failure with empty strings and zero amounts until the service fills it.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.meter.MeterReadStep;
import com.lantenex.android.britishgas.service.ServiceException;

import java.util.List;

public interface SubmitMeterReadSvc {

    /**
     * Besides status and message, a result carries an amount, a balance, account and meter details
     * and a reference, all with non-null defaults.
     */
    public static class MeterReadResult implements Parcelable {
        public static final Creator<MeterReadResult> CREATOR = new Creator<MeterReadResult>() {
            public MeterReadResult createFromParcel(Parcel source) {
                return new MeterReadResult(source);
            }

            public MeterReadResult[] newArray(int size) {
                return new MeterReadResult[size];
            }
        };
        private String accountNumber;
        private double amount;
        private double balance;
        private String meterSerial;
        private String meterType;
        private String message;
        private NextAction nextAction;
        private String reference;
        private MeterReadStatus status;

        /**
         * Positive codes mark the success kinds and negative codes mark failures. These numbers,
         * not ordinals, are what the parcel carries.
         */
        public enum MeterReadStatus {
            SUCCESS(1000),
            MISSING_METER_READ(-1101),
            MISSING_FIELD(-1103),
            INVALID_FIELD(-1103),
            STORE_AND_FORWARD_SUCCESS(1101),
            BACK_END_DOWN(-1000),
            GCD_NO_ACCOUNTS(-1004),
            GCD_INVALID_ACCOUNTS(-1105),
            TOO_MANY_READINGS(-1109),
            OUT_OF_TOLLERANCE(-1110),
            OUT_OF_TOLLERANCE_SECOND_READ(-1112),
            UNSUPPORTED_JI_ACCOUNT(-1113),
            ACCOUNT_BEING_CONVERTED_TO_JI(-1114),
            GENERAL_FAILURE(-1);
            
            int code;

            private MeterReadStatus(int code) {
                this.code = code;
            }

            /**
             * Scans values() in declaration order and returns the first constant with a matching
             * code. So -1103 gives MISSING_FIELD, and a code with no match, such as 42, gives
             * GENERAL_FAILURE.
             */
            public static MeterReadStatus fromCode(int code) {
                MeterReadStatus status = GENERAL_FAILURE;
                for (MeterReadStatus s : values()) {
                    if (s.code == code) {
                        return s;
                    }
                }
                return status;
            }
        }

        /**
         * Each constant holds a short string code, and NONE holds the empty string.
         */
        public enum NextAction {
            NONE(""),
            MAKE_PAYMENT("MAOOP"),
            DIRECT_DEBIT("MYDD"),
            VIEW_STATEMENT("VS"),
            ACCOUNT_SUMMARY("AS"),
            ACCOUNT_SUMMARY_SPENT("AS-OMRO");
            
            String code;

            private NextAction(String s) {
                this.code = s;
            }

            /**
             * Matching is exact and case sensitive, and an unknown string or null gives NONE,
             * because equals(null) is false for every code.
             */
            public static NextAction fromCode(String code) {
                NextAction action = NONE;
                for (NextAction na : values()) {
                    if (na.code.equals(code)) {
                        return na;
                    }
                }
                return action;
            }
        }

        /**
         * Every field gets a non-null default, so a result that was never filled in reads as
         * GENERAL_FAILURE with NextAction.NONE.
         */
        public MeterReadResult() {
            this.status = MeterReadStatus.GENERAL_FAILURE;
            this.message = "";
            this.nextAction = NextAction.NONE;
            this.amount = 0.0d;
            this.accountNumber = "";
            this.meterSerial = "";
            this.meterType = "";
            this.balance = 0.0d;
            this.reference = "";
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Calls this() first so that any field not read below still holds its default. The reads
         * must follow the order in writeToParcel.
         */
        private MeterReadResult(Parcel source) {
            this();
            this.status = MeterReadStatus.fromCode(source.readInt());
            this.message = source.readString();
            this.nextAction = NextAction.fromCode(source.readString());
            this.amount = source.readDouble();
            this.accountNumber = source.readString();
            this.meterSerial = source.readString();
            this.meterType = source.readString();
            this.balance = source.readDouble();
            this.reference = source.readString();
        }

        public void writeToParcel(Parcel dest, int flags) {
            // Dereferences status and nextAction to get their codes, so neither may be null when
            // this is called.
            dest.writeInt(this.status.code);
            dest.writeString(this.message);
            dest.writeString(this.nextAction.code);
            dest.writeDouble(this.amount);
            dest.writeString(this.accountNumber);
            dest.writeString(this.meterSerial);
            dest.writeString(this.meterType);
            dest.writeDouble(this.balance);
            dest.writeString(this.reference);
        }

        public final void setNextAction(NextAction nextAction) {
            this.nextAction = nextAction;
        }

        public final String getMessage() {
            return this.message;
        }

        public final MeterReadStatus getStatus() {
            return this.status;
        }

        public final void setStatus(MeterReadStatus value) {
            this.status = value;
        }

        public final NextAction getNextAction() {
            return this.nextAction;
        }

        public final double getAmount() {
            return this.amount;
        }

        public final void setAmount(double value) {
            this.amount = value;
        }

        public final void setBalance(double value) {
            this.balance = value;
        }

        public final void setReference(String value) {
            this.reference = value;
        }

        public final void setMessage(String value) {
            this.message = value;
        }
    }

    /**
     * Takes the account number, the list of MeterReadStep readings and an ignoreMew flag, and
     * reports transport failure as ServiceException separately from the status inside the result.
     */
    MeterReadResult submitMeterRead(String accountNumber, List<MeterReadStep> readings, boolean ignoreMew) throws ServiceException;
}
