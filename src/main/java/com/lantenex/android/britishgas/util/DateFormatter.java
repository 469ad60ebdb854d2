package com.lantenex.android.britishgas.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Texts of an appointment date for the booking screens, in the device's locale: the full date
 * with weekday ("EEE dd MMM yyyy", read back by the calendar entry code) and its parts.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /** e.g. "Mon 05 Feb 2024". */
    public static String formatDateWithWeekday(final Date date) {
        return new SimpleDateFormat("EEE dd MMM yyyy").format(date);
    }

    /** e.g. "Mon". */
    public static String formatWeekdayShort(final Date date) {
        return new SimpleDateFormat("EEE").format(date);
    }

    /** e.g. "5". */
    public static String formatDayOfMonth(final Date date) {
        return new SimpleDateFormat("d").format(date);
    }

    /** e.g. "Feb". */
    public static String formatMonthShort(final Date date) {
        return new SimpleDateFormat("MMM").format(date);
    }
}
