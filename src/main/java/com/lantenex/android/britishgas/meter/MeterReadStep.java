/*
 * Holds one meter reading to submit: the register it is for, the entered digits as text, a dial
 * count and a boolean flag. It is a Parcelable so it can travel between activities. writeToParcel
 * and the private Parcel constructor must handle the four fields in the same order, with the enum
 * sent as its name and the boolean as 1 or 0.
 */
package com.lantenex.android.britishgas.meter;

import android.os.Parcel;
import android.os.Parcelable;

public class MeterReadStep implements Parcelable {
	
	public static final Creator<MeterReadStep> CREATOR = new Creator() {
		
		public MeterReadStep createFromParcel(Parcel parcel) {
			return new MeterReadStep(parcel);
		}
		
		public MeterReadStep[] newArray(int size) {
			return new MeterReadStep[size];
		}
	};

	/**
	 * The summary screen gives a header and an Old reading row only to the first four values;
	 * SMART gets neither.
	 */
	public static enum MeterReadType{
		GAS,
		ELEC_SINGLE,
		ELECTRIC_DAY,
		ELECTRIC_NIGHT,
		SMART
	}
	
	private MeterReadType readType;
	private String reading;
	private int dials;
	private boolean gacDown;
	
	public MeterReadStep(MeterReadType readType, String reading, int dials, boolean gacDown) {
		this.readType = readType;
		this.reading = reading;
		this.dials = dials;
		this.gacDown = gacDown;
	}
	
	public final MeterReadType getReadType() {
		return this.readType;
	}
	
	public final String getReading() {
		return reading;
	}

	public final void setReading(String reading) {
		this.reading = reading;
	}

	public final int getDials() {
		return dials;
	}
	
	public final void setDials(int dials) {
		this.dials = dials;
	}
	
	public final boolean isGacDown() {
		return gacDown;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	private MeterReadStep(Parcel parcel) {
		this();
		this.readType = MeterReadType.valueOf(parcel.readString());
		this.reading = parcel.readString();
		this.dials = parcel.readInt();
		this.gacDown = parcel.readInt() == 1;
	}
	
	public MeterReadStep() {
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * readType must be non-null here because name() is called on it. reading may be null, since
	 * Parcel.writeString accepts null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(readType.name());
		dest.writeString(reading);
		dest.writeInt(dials);
		dest.writeInt(gacDown ? 1 : 0);
	}
	
	@Override
	public String toString() {
		return "MeterReadStep [meterReadtype=" + readType + ", reading="
				+ reading + ", dials=" + dials + ", gacDown=" + gacDown + "]";
	}
}
