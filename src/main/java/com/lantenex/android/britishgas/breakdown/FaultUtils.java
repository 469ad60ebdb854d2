package com.lantenex.android.britishgas.breakdown;

import android.app.Activity;
import android.content.Intent;

import com.lantenex.android.britishgas.providers.BookingHelper;

import java.util.Iterator;
import java.util.Set;

/**
 * Provides fault-related utility methods.
 */
public final class FaultUtils {

	/**
	 * Gets a string of all fault ids joined with commas
	 */
	public static String joinIds(Set<FaultDto> faultIds) {
		// A null or empty set gives ""; codes appear in the set's iterator order.
		StringBuffer buffer = new StringBuffer();
		if (faultIds != null) {
			for (Iterator<FaultDto> iterator = faultIds.iterator(); iterator.hasNext();) {
				FaultDto faultDto = iterator.next();
				buffer.append(faultDto.getCode());
				// The separator goes only between items, so codes A and B give "A,B".
				if (iterator.hasNext()) {
					buffer.append(",");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Gets a string of all fault descriptions joined with semicolons
	 */
	public static String joinNames(Set<FaultDto> faultIds) {
		// Like joinIds, but with short descriptions and ";", so a description containing ";"
		// cannot be split back apart.
		StringBuffer buffer = new StringBuffer();
		if (faultIds != null) {
			for (Iterator<FaultDto> iterator = faultIds.iterator(); iterator.hasNext();) {
				FaultDto faultDto = iterator.next();
				buffer.append(faultDto.getShortDescription());
				if (iterator.hasNext()) {
					buffer.append(";");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Starts the priority booking process.
	 * 
	 * @param activity The screen to initiate the booking process from.
	 * @param businessSector The business sector to obtain the information from.
	 * @param workRequestNumber The work request number.
	 * @param isReschedule Flag indicating if the booking is a reschedule or
	 *            not.
	 */
	public static void startPriorityBooking(Activity activity, int businessSector, String workRequestNumber, boolean isReschedule) {
		Intent intent = new Intent(activity, PriorityBookingQuestionActivity.class);
		String preamble = BookingHelper.getPriorityQuestionPreamble(activity, businessSector);
		String priorityText = BookingHelper.buildPriorityQuestionText(activity, businessSector);
		// These extra keys must match what PriorityBookingQuestionActivity reads.
		intent.putExtra("business.sector", businessSector);
		intent.putExtra("header", preamble);
		intent.putExtra("question", priorityText);
		intent.putExtra("work.request.number", workRequestNumber);
		intent.putExtra("is.reschedule", isReschedule);
		// The result comes back to the caller's onActivityResult with request code 999.
		activity.startActivityForResult(intent, 999);
	}
}
