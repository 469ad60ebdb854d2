/*
 * Parcelable holder for one ASV or breakdown appointment: its fault codes, slot date, time window,
 * slot code and type, work request number, notes and several flags. The private Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, and CREATOR rebuilds instances
 * through that constructor. loadBreakdown fills only some fields, taken from the stored
 * work-request row for an account number.
 */
package com.lantenex.android.britishgas.breakdown;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.providers.AccountHelper;

import java.util.Date;

public class ASVBreakdownDto implements Parcelable {

    /**
     * Set only by the Parcel constructor and loadBreakdown; there is no setter, so an object built
     * with the no-argument constructor keeps 0 unless it was loaded.
     */
    private int id;
    private String faultCodes;
    private Date slotDate;
    private String startTime;
    private String endTime;
    private String slotCode;
    private String slotType;
    private String workRequestNumber;
    private boolean isReschedule = false;
    private boolean eligibleForEmergencyCall = false;
    /**
     * Defaults to ASV. writeToParcel calls mode.name(), so mode must be non-null when the object
     * is parceled.
     */
    private Mode mode = Mode.ASV;
    private boolean isPriority;
    private String notes;

    public final int getId() {
        return id;
    }

    /**
     * Required by the Parcelable contract: createFromParcel delegates to the private Parcel
     * constructor, and newArray allocates typed arrays.
     */
    public static final Parcelable.Creator<ASVBreakdownDto> CREATOR = new Parcelable.Creator<ASVBreakdownDto>() {
        public ASVBreakdownDto createFromParcel(Parcel in) {
            return new ASVBreakdownDto(in);
        }

        public ASVBreakdownDto[] newArray(int size) {
            return new ASVBreakdownDto[size];
        }
    };

    /**
     * Leaves mode at ASV, all flags false and every object field null; callers fill it through the
     * setters.
     */
    public ASVBreakdownDto() {

    }

    public final void setEligibleForEmergencyCall(boolean eligibleForEmergencyCall) {
        this.eligibleForEmergencyCall = eligibleForEmergencyCall;
    }

    /**
     * Reads must keep the exact order and types of writeToParcel: an int id, a string, a long
     * date, five strings, an int flag, the mode name, two int flags and finally the notes string.
     */
    private ASVBreakdownDto(Parcel parcel) {
        id = parcel.readInt();
        faultCodes = parcel.readString();
        // A slotDate written as 0 comes back as new Date(0), the epoch, not as null.
        slotDate = new Date(parcel.readLong());
        startTime = parcel.readString();
        endTime = parcel.readString();
        slotCode = parcel.readString();
        slotType = parcel.readString();
        workRequestNumber = parcel.readString();
        // Any positive int reads as true, which matches the 1 or 0 written for each flag.
        isReschedule = parcel.readInt() > 0;
        // valueOf needs a name that exists in Mode and throws IllegalArgumentException for any
        // other string.
        mode = Mode.valueOf(parcel.readString());
        eligibleForEmergencyCall = parcel.readInt() > 0;
        isPriority = parcel.readInt() > 0;
        notes = parcel.readString();
    }

    public final boolean isReschedule() {
        return isReschedule;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * No file descriptors are written into the parcel, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public final void setReschedule(boolean isReschedule) {
        this.isReschedule = isReschedule;
    }

    public final String getWorkRequestNumber() {
        return workRequestNumber;
    }

    public final void setWorkRequestNumber(String workRequestNumber) {
        this.workRequestNumber = workRequestNumber;
    }

    public final String getFaultCodes() {
        return faultCodes;
    }

    public final void setFaultCodes(String faultCodes) {
        this.faultCodes = faultCodes;
    }

    public final String getStartTime() {
        return startTime;
    }

    public final void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public final String getEndTime() {
        return endTime;
    }

    public final void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public final Date getSlotDate() {
        return slotDate;
    }

    public final void setSlotDate(Date slotDate) {
        this.slotDate = slotDate;
    }

    public final String getSlotCode() {
        return slotCode;
    }

    public final void setSlotCode(String slotCode) {
        this.slotCode = slotCode;
    }

    public final void setSlotType(String slotType) {
        this.slotType = slotType;
    }

    public final boolean isPriority() {
        return isPriority;
    }

    public final void setPriority(boolean isPriority) {
        this.isPriority = isPriority;
    }

    public final void setNotes(String notes) {
        this.notes = notes;
    }

    public final String getNotes() {
        return notes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(faultCodes);
        // A long cannot be null, so a null slotDate is written as 0.
        dest.writeLong(slotDate == null ? 0 : slotDate.getTime());
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(slotCode);
        dest.writeString(slotType);
        dest.writeString(workRequestNumber);
        dest.writeInt(isReschedule ? 1 : 0);
        dest.writeString(mode.name());
        dest.writeInt(eligibleForEmergencyCall ? 1 : 0);
        dest.writeInt(isPriority ? 1 : 0);
        dest.writeString(notes);
    }

    @Override
    public String toString() {
        // isPriority and notes are not included in this text.
        return "ASVBreakdownDto [id=" + id + ", mode=" + mode + ", faultCodes=" + faultCodes + ", slotDate="
                + slotDate + ", startTime=" + startTime + ", endTime=" + endTime + ", slotCode=" + slotCode
                + ", slotType=" + slotType + ", workRequestNumber=" + workRequestNumber + ", isReschedule="
                + isReschedule + ", eligibleForEmergencyCall=" + eligibleForEmergencyCall + "]";
    }



    public static enum Mode {
        BREAKDOWN, ASV
    }

    /**
     * Returns null when the account number has no work-request row. Otherwise it reads only the
     * first row: the id from column 0, the work request number from column 2, and the start and
     * end times from columns 9 and 10. The cursor is closed before returning.
     */
    public static ASVBreakdownDto loadBreakdown(Context context, String asvAccountNumber) {
        ASVBreakdownDto breakdown = null;
        Cursor cursor = AccountHelper.getWorkRequestCursor(context, asvAccountNumber);
        if (cursor.moveToFirst()) {
            // Fields this method does not set keep their defaults: mode ASV, flags false, and
            // slotDate, slotCode and slotType null.
            breakdown = new ASVBreakdownDto();
            int appointmentId = cursor.getInt(0);
            breakdown.id = appointmentId;
            breakdown.endTime = cursor.getString(10);
            breakdown.startTime = cursor.getString(9);
            // Open references are joined with commas and no spaces, so {"A1","B2","C3"} becomes
            // "A1,B2,C3" and a single entry gets no comma. A null array leaves faultCodes null,
            // and an empty array gives an empty string.
            String[] openJobNumbers = AccountHelper.getOpenApptRefs(context, appointmentId);
            if (openJobNumbers != null) {
                StringBuffer strb = new StringBuffer();
                for (int i = 0; i < openJobNumbers.length; i++) {
                    strb.append(openJobNumbers[i]);
                    if (i < openJobNumbers.length - 1) {
                        strb.append(",");
                    }
                }
                breakdown.faultCodes = strb.toString();
            }
            breakdown.workRequestNumber = cursor.getString(2);
        }
        cursor.close();
        return breakdown;
    }
}
