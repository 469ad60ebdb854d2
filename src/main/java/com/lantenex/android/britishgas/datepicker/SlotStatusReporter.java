/*
 * Reports a timeslot screen or selection to the analytics tracker for engineer bookings. The page
 * name is derived from the booking mode and the amending and slotChosen flags. With no slot, the
 * stored error code and detail are sent as counts; with a slot, the slot type name is sent as an
 * extra value. Both stored values are reset to zero after every report.
 */
package com.lantenex.android.britishgas.datepicker;

import android.content.Context;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.breakdown.ASVBreakdownDto;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.svc.GetAppointmentSlotsSvc;

public final class SlotStatusReporter {

    /**
     * Shared by all calls; read only when a report has no slot, and reset after each report.
     */
    private static int errorCode;
    private static int errorDetail;

    public static void reportSlotSelection(
            Context context, GetAppointmentSlotsSvc.Slot slot, ASVBreakdownDto dto,
            boolean slotChosen, boolean amending) {
        String appName = context.getString(R.string.book_an_engineer);
        String pageName = "";
        // The page name depends on the booking mode and both flags. The amending flag selects the
        // amend pages, and the slotChosen flag selects "timeslot chosen" over "choose timeslot".
        // Any other mode leaves the page name empty.
        switch (dto.getMode()) {
            case ASV:
                if (amending) {
                    if (!slotChosen) {
                        pageName = context.getString(R.string.asv_amend_choose_timeslot);
                    } else {
                        pageName = context.getString(R.string.asv_amend_timeslot_chosen);
                    }
                } else {
                    if (!slotChosen) {
                        pageName = context.getString(R.string.asv_choose_timeslot);
                    } else {
                        pageName = context.getString(R.string.asv_timeslot_chosen);
                    }
                }
                break;
            case BREAKDOWN:
                if (amending) {
                    if (!slotChosen) {
                        pageName = context.getString(R.string.breakdown_booking_amend_choose_timeslot);
                    } else {
                        pageName = context.getString(R.string.breakdown_booking_amend_timeslot_chosen);
                    }
                } else {
                    if (!slotChosen) {
                        pageName = context.getString(R.string.breakdown_booking_choose_timeslot);
                    } else {
                        pageName = context.getString(R.string.breakdown_booking_timeslot_chosen);
                    }
                }
                break;
        }
        // Example: an amended BREAKDOWN booking with slotChosen true reports under
        // breakdown_booking_amend_timeslot_chosen and sends slot.getType().name(); with slot null
        // it sends errorCode and errorDetail instead.
        if (slot == null) {
            OmnitureTracker.trackCounts(context, pageName, appName, errorCode, errorDetail);
        } else {
            OmnitureTracker.trackExtra(context, pageName, appName, slot.getType().name());
        }
        // Resetting here means a later report without a slot sends zeros unless the values are set
        // again.
        errorCode = 0;
        errorDetail = 0;
    }
}
