/*
 * Pairs each meter type with a display name; fromDisplayName does the reverse lookup with a
 * case-sensitive match and returns CONVENTIONAL for an unknown or null name.
 */
package com.lantenex.android.britishgas.meterread;

/**
 * Values for the meter types
 * 
 */
public enum MeterType {
    CONVENTIONAL ("Conventional"),
    SMART ("Smart");
   
    private String displayName;

    private MeterType(String displayName) {
        this.displayName = displayName;
    }
    
    public static MeterType fromDisplayName(String displayName) {
    	MeterType type = CONVENTIONAL;
    	for (MeterType t : MeterType.values()) {
    		if (t.displayName.equals(displayName)) {
    			type = t;
    			break;
    		}
    	}
        return type;
    }
}
