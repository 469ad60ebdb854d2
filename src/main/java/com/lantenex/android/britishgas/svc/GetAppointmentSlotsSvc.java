/*
 * Declares the call that fetches appointment slots and the Parcelable value types that carry its
 * result between Android components. The call returns an AppointmentAvailableSlots, which holds a
 * status, booking and location details, the details of an existing appointment that can be
 * combined, and lists of AppointmentDay grouped by an appointment-type string. Each AppointmentDay
 * holds its Slot entries. Each type writes itself field by field in writeToParcel and is rebuilt
 * in a private Parcel constructor reached through its CREATOR, so the two must read and write in
 * the same order. GetAppointmentSlotsStatus turns numeric reply codes into constants and decides
 * which of them count as failures.
 */
package com.lantenex.android.britishgas.svc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lantenex.android.britishgas.breakdown.SlotType;
import com.lantenex.android.britishgas.service.ServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface GetAppointmentSlotsSvc {

	/**
	 * combineWorkRequest is a boxed Boolean, so callers may pass null, while priorityBooking is
	 * primitive and cannot be null; the outcome is reported through the returned object's status
	 * as well as through the declared exceptions.
	 */
	AppointmentAvailableSlots getAvailableSlots(String accountNumber,
			String appointmentType, String faultCodes, String workRequestNumber,
			Boolean combineWorkRequest, boolean priorityBooking)
			throws ServiceException, Exception;
	
	/**
	 * A class representing one slot for the appointment on a particular day
	 *
	 */
	class Slot implements Parcelable  {
		/**
		 * type defaults to OTHER and date to the time of construction, so writeToParcel can call
		 * name() and getTime() on a Slot built with the no-argument constructor; setting either
		 * field to null makes writeToParcel throw NullPointerException.
		 */
		private SlotType type = SlotType.OTHER;
		private Date date = new Date();
		private String code;
		private String name;
		private String description;
		
		/**
		 * 
		 * @return The date associated with the slot.
		 */
		public Date getDate() {
			return date;
		}
		public void setDate(Date date) {
			this.date = date;
		}
		public SlotType getType() {
			return type;
		}
		public void setType(SlotType type) {
			this.type = type;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		
		/**
		 * Reads the fields in exactly the order writeToParcel writes them: date, type, code, name,
		 * description, start and end time, work request. Reordering either side corrupts every
		 * field that follows.
		 */
		private Slot(Parcel in) {
		    super();
            this.date = new Date(in.readLong());
            // valueOf throws IllegalArgumentException if the parcelled string names no SlotType
            // constant.
            this.type = SlotType.valueOf(in.readString());
            this.code = in.readString();
            this.name = in.readString();
            this.description = in.readString();
            this.startTime = in.readString();
            this.endTime = in.readString();
            this.workRequestNumber = in.readString();
        }
		
		public Slot() {
            super();
        }
		
		/**
		 * Android looks up this public static field by name when unparcelling, both for a Slot
		 * passed on its own and for each Slot inside an AppointmentDay's list; without it those
		 * reads cannot rebuild a Slot.
		 */
		public static final Creator<Slot> CREATOR = new Creator<Slot>() {
            @Override
            public Slot createFromParcel(Parcel in) {
                return new Slot(in);
            }

            @Override
            public Slot[] newArray(int size) {
                return new Slot[size];
            }
        };

        @Override
        public int describeContents() {
            // Nothing written holds a file descriptor, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.date.getTime());
            dest.writeString(this.type.name());
            dest.writeString(this.code);
            dest.writeString(this.name);
            dest.writeString(this.description);
            dest.writeString(this.startTime);
            dest.writeString(this.endTime);
            dest.writeString(this.workRequestNumber);
        }

		/**
		 * startTime and endTime are kept as the raw strings given to the setters; nothing in this
		 * class parses or checks them.
		 */
		private String startTime;
		private String endTime;
		/** The work request the slot is offered for. */
		private String workRequestNumber;

		public String getStartTime() {
			return startTime;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public String getWorkRequestNumber() {
			return workRequestNumber;
		}

		public void setWorkRequestNumber(String workRequestNumber) {
			this.workRequestNumber = workRequestNumber;
		}

	}
	
	/**
	 * A class representing one day which contains the available slots on that day for this appointment
	 *
	 */
	class AppointmentDay implements Parcelable  {
		private String name;
		private Date date = new Date();
		/**
		 * The list is assigned only here and is only filled in place by readList, so getSlots
		 * never returns null.
		 */
		private ArrayList<Slot> slots = new ArrayList<Slot>();
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Date getDate() {
			return date;
		}
		public void setDate(Date date) {
			this.date = date;
		}
		/**
		 * Returns the backing list itself, so a caller that changes it also changes what
		 * writeToParcel writes.
		 */
		public List<Slot> getSlots() {
			return slots;
		}
		public void addSlot(Slot slot) {
			this.slots.add(slot);
		}
		
		private AppointmentDay(Parcel in) {
		    super();
            this.name = in.readString();
            this.date = new Date(in.readLong());
            // name must be read before date to match writeToParcel. readList reads each element's
            // class name and finds Slot.CREATOR through this class loader, which works because
            // writeList stores each Slot together with its class name.
            in.readList(this.slots, getClass().getClassLoader());
        }
		
		public AppointmentDay() {
		    super();
		}
		
		public static final Creator<AppointmentDay> CREATOR = new Creator<AppointmentDay>() {
            @Override
            public AppointmentDay createFromParcel(Parcel in) {
                return new AppointmentDay(in);
            }

            @Override
            public AppointmentDay[] newArray(int size) {
                return new AppointmentDay[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeLong(this.date.getTime());
            // Each Slot is written as a Parcelable value through writeList, so the date and type
            // preconditions on Slot apply to every entry in the list.
            dest.writeList(this.slots);
        }
	}
	
	/**
	 * A structure representing the slots available for a particular appointment
	 *
	 */
	class AppointmentAvailableSlots implements Parcelable  {
		/**
		 * Starts as UNKNOWN so that writeToParcel, which calls status.name(), works before
		 * setStatus has been called.
		 */
		private GetAppointmentSlotsStatus status = GetAppointmentSlotsStatus.UNKNOWN;
		private String notes;
		private String reference;
		/**
		 * Maps an appointment-type string to an ArrayList of AppointmentDay. Keeping the map in a
		 * Bundle lets the whole grouping be written with a single writeBundle call.
		 */
		private Bundle slotsByGroup = new Bundle();
		/**
		 * Holds the appointment types in the order addSlot first saw them. This gives a stable
		 * order for walking slotsByGroup, whose Bundle keys carry no such order.
		 */
		private List<String> keys = new ArrayList<String>();
		private String bookingId;
		private Date date = new Date();
		private String region;
		private String postcode;
		private String town;
		private String county;

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public void setRegion(String region) {
			this.region = region;
		}

		public String getPostcode() {
			return postcode;
		}

		public void setPostcode(String postcode) {
			this.postcode = postcode;
		}

		public String getTown() {
			return town;
		}

		public void setTown(String town) {
			this.town = town;
		}

		public String getCounty() {
			return county;
		}
		
		public void setCounty(String county) {
			this.county = county;
		}
		
		public String getBookingId() {
			return bookingId;
		}

		public void setBookingId(String bookingId) {
			this.bookingId = bookingId;
		}

		/**
		 * 
		 * @return One of the GetAppointmentSlotsStatus value depending on the result of the getAvailableSlots call
		 */
		public GetAppointmentSlotsStatus getStatus() {
			return status;
		}
		
		public void setStatus(GetAppointmentSlotsStatus status) {
			this.status = status;
		}
		
		public String getReference() {
			return reference;
		}
		
		public void setReference(String reference) {
			this.reference = reference;
		}
		
		/**
		 * Returns the list stored for the type, or null if addSlot was never called with that
		 * type.
		 */
		public List<AppointmentDay> getSlots(String appointmentType) {
			return (List<AppointmentDay>) slotsByGroup.get(appointmentType);
		}
		
		/**
		 * Example: addSlot(d1, "A"), addSlot(d2, "B"), addSlot(d3, "A") leaves getSlots("A") as
		 * [d1, d3], getSlots("B") as [d2] and keys as [A, B]; a type that repeats is not added to
		 * keys a second time.
		 */
		public void addSlot(AppointmentDay slot, String appointmentType) {
			ArrayList<AppointmentDay> days = (ArrayList<AppointmentDay>) slotsByGroup.get(appointmentType);
			if (days == null) {
				days = new ArrayList<AppointmentDay>();
				// The new list is put into the Bundle before the day is added, so the add below
				// and every later call for this type reach the same list through the Bundle.
				this.slotsByGroup.putParcelableArrayList(appointmentType, days);
			}
			days.add(slot);
			if (this.keys == null) {
				this.keys = new ArrayList<String>();
			}
			if (! this.keys.contains(appointmentType)) {
				this.keys.add(appointmentType);
			}
		}
		
		public List<String> getKeys() {
			return this.keys;
		}
		
		public String getNotes() {
			return notes;
		}
		
		public void setNotes(String notes) {
			this.notes = notes;
		}
		
		private AppointmentAvailableSlots(Parcel in) {
		    super();
		    this.status = GetAppointmentSlotsStatus.valueOf(in.readString());
		    this.reference = in.readString();
		    // The field initializer has already set keys to an empty list before this body runs,
		    // so readList appends into that list.
		    in.readList(this.keys, getClass().getClassLoader());
		    // The class loader lets the Bundle rebuild its AppointmentDay lists when their values
		    // are read. The Bundle returned here replaces the empty one from the field
		    // initializer.
		    this.slotsByGroup =  in.readBundle(getClass().getClassLoader());
		    this.bookingId = in.readString();
	        this.date = new Date(in.readLong());
	        this.region = in.readString();
	        this.postcode = in.readString();
	        this.town = in.readString();
	        this.county = in.readString();
	        this.notes = in.readString();
	        this.faultCodes = in.readString();
	        this.combineWorkRequestNumber = in.readString();
	        // A null combine date is written as Long.MIN_VALUE and is turned back into null here.
	        // Example: with no combinable appointment, getAppointmentDate is still null after a
	        // round trip through a Parcel.
	        final long combineDate = in.readLong();
	        this.combineAppointmentDate = combineDate == Long.MIN_VALUE ? null : new Date(combineDate);
	        this.combineDayOfWeek = in.readString();
	        this.combineSlotType = in.readString();
	        this.combineStartTime = in.readString();
	        this.combineEndTime = in.readString();
        }
		
		public AppointmentAvailableSlots() {
            super();
        }
		
		public static final Creator<AppointmentAvailableSlots> CREATOR = new Creator<AppointmentAvailableSlots>() {
            @Override
            public AppointmentAvailableSlots createFromParcel(Parcel in) {
                return new AppointmentAvailableSlots(in);
            }

            @Override
            public AppointmentAvailableSlots[] newArray(int size) {
                return new AppointmentAvailableSlots[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must stay identical to the read order in the Parcel constructor.
            // status and date must be non-null because name() and getTime() are called on them;
            // all the string fields may be null.
            dest.writeString(this.status.name());
            dest.writeString(this.reference);
            dest.writeList(this.keys);
            dest.writeBundle(this.slotsByGroup);
            dest.writeString(this.bookingId);
            dest.writeLong(this.date.getTime());
            dest.writeString(this.region);
            dest.writeString(this.postcode);
            dest.writeString(this.town);
            dest.writeString(this.county);
            dest.writeString(this.notes);
            dest.writeString(this.faultCodes);
            dest.writeString(this.combineWorkRequestNumber);
            dest.writeLong(this.combineAppointmentDate == null ? Long.MIN_VALUE : this.combineAppointmentDate.getTime());
            dest.writeString(this.combineDayOfWeek);
            dest.writeString(this.combineSlotType);
            dest.writeString(this.combineStartTime);
            dest.writeString(this.combineEndTime);
        }

		/** Fault codes the slots were requested for. */
		private String faultCodes;
		/** The open work request that can be combined with this booking, and its slot. */
		private String combineWorkRequestNumber;
		private Date combineAppointmentDate;
		private String combineDayOfWeek;
		private String combineSlotType;
		private String combineStartTime;
		private String combineEndTime;

		public void setFaultCodes(String faultCodes) {
			this.faultCodes = faultCodes;
		}

		/** @return the fault codes the slots were requested for */
		public String getFaultCodes() {
			return faultCodes;
		}

		/** @return the work request number of the combinable appointment */
		public String getSlotId() {
			return combineWorkRequestNumber;
		}

		public void setCombineWorkRequestNumber(String combineWorkRequestNumber) {
			this.combineWorkRequestNumber = combineWorkRequestNumber;
		}

		/** @return the date of the combinable appointment */
		public Date getAppointmentDate() {
			return combineAppointmentDate;
		}

		public void setCombineAppointmentDate(Date combineAppointmentDate) {
			this.combineAppointmentDate = combineAppointmentDate;
		}

		public void setCombineDayOfWeek(String combineDayOfWeek) {
			this.combineDayOfWeek = combineDayOfWeek;
		}

		/** @return the slot type code of the combinable appointment */
		public String getTimeSlot() {
			return combineSlotType;
		}

		public void setCombineSlotType(String combineSlotType) {
			this.combineSlotType = combineSlotType;
		}

		/** @return the start time of the combinable appointment */
		public String getStartTime() {
			return combineStartTime;
		}

		public void setCombineStartTime(String combineStartTime) {
			this.combineStartTime = combineStartTime;
		}

		/** @return the end time of the combinable appointment */
		public String getEndTime() {
			return combineEndTime;
		}

		public void setCombineEndTime(String combineEndTime) {
			this.combineEndTime = combineEndTime;
		}

	}
	
	/**
	 * Defines the possible status that the getAvailableSlots can return
	 *
	 */
	public enum GetAppointmentSlotsStatus {
		NOT_LOGGEDIN("-1009"),
		MISSING_MANDATORY_FIELDS("-1001"),
		FAILED_VALIDATION ("-1002"),
		GAD_FAIL ("1700"),
		SUCCESS ("3000"),
		ASV_DUE_WHEN_BOOKING_BREAKDOWN ("3001"), 
		COMBINE_BOOKING_ACCEPTED_BY_CUSTOMER ("3002"), 
		ASV_DUE_IB_ALREADY_BOOKED_AND_COMBINABLE ("3003"),
		WMIS_BANNER_DOWN("-3000"),
		COMBINABLE_BOOKING_EXISTS("-3001"),
		BOOKING_EXISTS_NOT_COMBINABLE("-3002"),
		BOOKING_INVOLVES_PAYMENT("-3003"),
		NO_SLOTS_AVAILABLE("-3004"),
		UNKNOWN("0");
		private int code;
		
		/**
		 * 
		 * @return True if the code is zero or negative, i.e. a failure. An existing combinable booking
		 * is not treated as a failure.
		 */
		public final boolean isFailure() {
			if (this.equals(COMBINABLE_BOOKING_EXISTS)) {
				return false;
			}
			// Only COMBINABLE_BOOKING_EXISTS is excepted. For example, UNKNOWN (0) and
			// NO_SLOTS_AVAILABLE (-3004) are failures, while SUCCESS (3000) and
			// COMBINE_BOOKING_ACCEPTED_BY_CUSTOMER (3002) are not.
			return code <= 0;
		}
		
		/**
		 * Parses str as a decimal int, so null or non-numeric input throws NumberFormatException.
		 * A parsed number that matches no constant returns UNKNOWN: for example, "42" returns
		 * UNKNOWN, while "-3001" returns COMBINABLE_BOOKING_EXISTS.
		 */
		public static GetAppointmentSlotsStatus fromCode(String str) {
			int val = Integer.parseInt(str);
			
			GetAppointmentSlotsStatus res = UNKNOWN;
			for(GetAppointmentSlotsStatus status : values()) {
				if (val == status.code) {
					res = status;
					break;
				}
			}
			
			return res;
		}
		
		/**
		 * The codes are given as strings but parsed once, when the enum initialises; for example,
		 * NOT_LOGGEDIN holds -1009. A literal that did not parse would make the enum fail to
		 * initialise.
		 */
		private GetAppointmentSlotsStatus(String code) {
			this.code = Integer.parseInt(code);
		}
		
		public final int getCode() {
			return code;
		}
	}

}
