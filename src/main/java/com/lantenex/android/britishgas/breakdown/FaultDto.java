/*
 * Holds one reportable fault read from a fault cursor row, plus the product code it was loaded for
 * and whether an emergency call can be offered for it. Within this class only fromCursor assigns
 * the fields, and nothing afterwards changes them. Equality and hashing use only the code,
 * description and short description. The breakdown picker relies on that when it uses these
 * objects as map keys and checks them against selection sets.
 */
package com.lantenex.android.britishgas.breakdown;

import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.providers.BookingHelper;

import java.io.Serializable;

public class FaultDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private int faultId;

	/**
	 * Unique fault code
	 */
	private String code;

	/**
	 * Unique product code.
	 */
	private String product_code;

    /**
     * The short description
     */
    private String shortDescription = null;


    /**
     * The description
     */
    private String description = null;
    /**
     * Identifier pointing to the appliance for which this breakdown may be
     * reported on
     */
    private int parentApplianceId;
    
    /**
     * Set in fromCursor from BookingHelper.hasValidContact, using the row's column 2 value.
     */
    private boolean faultEligibleForEmergencyCall;

	/**
	 * @return the code
	 */
	public final String getCode() {
		return this.code;
	}

	/**
	 * @return the product_code
	 */
	public final String getProductCode() {
		return this.product_code;
	}


    /**
     * @return the short description
     */
    public final String getShortDescription() {
        return this.shortDescription;
    }


	/**
	 * @return the parentApplianceId
	 */
	public final int getParentApplianceId() {
		return this.parentApplianceId;
	}
	
	public final boolean isFaultEligibleForEmergencyCall() {
		return this.faultEligibleForEmergencyCall;
	}

    @Override
    public int hashCode() {
        // Uses the same three fields as equals and counts a null as 0, so equal objects hash
        // alike. The id, product code, parent appliance and emergency flag play no part in either
        // method.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.code == null) ? 0 : this.code.hashCode());
        result = prime * result + ((this.description == null) ? 0 : this.description.hashCode());
        result = prime * result + ((this.shortDescription == null) ? 0 : this.shortDescription.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so a subclass instance never equals a plain FaultDto.
        if (getClass() != obj.getClass())
            return false;
        FaultDto other = (FaultDto) obj;
        if (this.code == null) {
            if (other.code != null)
                return false;
        } else if (!this.code.equals(other.code))
            return false;
        if (this.description == null) {
            if (other.description != null)
                return false;
        } else if (!this.description.equals(other.description))
            return false;
        if (this.shortDescription == null) {
            if (other.shortDescription != null)
                return false;
        } else if (!this.shortDescription.equals(other.shortDescription))
            return false;
        return true;
    }

    /**
     * The cursor must be positioned on a fault row: column 0 is the id, 1 the parent appliance, 3
     * the code, 4 the short description and 5 the description. Column 2 is used only for the
     * contact check, and the product code comes from the caller, not the cursor.
     */
    public static FaultDto fromCursor(Context ctx, Cursor faultCursor, String productCode) {
		FaultDto fault = new FaultDto();
        fault.faultId = faultCursor.getInt(0);
		fault.code = faultCursor.getString(3);
		fault.product_code = productCode;
        fault.description = faultCursor.getString(5);
        fault.shortDescription = faultCursor.getString(4);
		fault.parentApplianceId = faultCursor.getInt(1);
		fault.faultEligibleForEmergencyCall = BookingHelper.hasValidContact(ctx, faultCursor.getInt(2));
		
		return fault;
	}

	/**
	 * @return the fault id
	 */
	public final int getFaultId() {
		return this.faultId;
	}


}
