/*
 * Appointment slot types, with a text lookup that falls back to OTHER.
 */
package com.lantenex.android.britishgas.breakdown;

import java.util.Locale;

public enum SlotType {

	AM, FF, PM, ALLDAY, EVENING, OTHER;
	
	public static SlotType fromString(String tag) {
		// Default
		SlotType slotType = OTHER;
		// Matching ignores case, so "pm" gives PM, while unknown text gives OTHER.
		String slotName = tag.toUpperCase(Locale.UK);
		for (SlotType entype : values()) {
			if (entype.name().equals(slotName)) {
			   slotType = entype;
			   break;
			}
		}
		
		return slotType;
	}
}
