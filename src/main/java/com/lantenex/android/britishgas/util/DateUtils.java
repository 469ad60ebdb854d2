package com.lantenex.android.britishgas.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers: lenient parsing, staleness of stored service data and month names.
 */
public final class DateUtils {

    /** Service data older than this is fetched again. */
    private static final long STALE_AFTER_MS = 60L * 60L * 1000L;

    /** Static content older than this is checked for a newer version. */
    private static final long CONTENT_STALE_AFTER_MS = 24L * 60L * 60L * 1000L;

    private DateUtils() {
    }

    /**
     * The date the text holds in that format, or null when it cannot be parsed.
     */
    public static Date parseDate(final DateFormat format, final String text) {
        if (text == null) {
            return null;
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * True when the time (ms since the epoch; 0 = never) is more than an hour ago.
     */
    public static boolean isStale(final long time) {
        return System.currentTimeMillis() - time > STALE_AFTER_MS;
    }

    /**
     * True when the time (ms since the epoch; 0 = never) is more than a day ago.
     */
    public static boolean isContentStale(final long time) {
        return System.currentTimeMillis() - time > CONTENT_STALE_AFTER_MS;
    }

    /**
     * True when the date falls on today's calendar day.
     */
    public static boolean isToday(final Date date) {
        final Calendar today = Calendar.getInstance();
        final Calendar day = Calendar.getInstance();
        day.setTime(date);
        return today.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The English name of the month, 1 = January ... 12 = December.
     */
    public static String getMonthName(final int month) {
        return new DateFormatSymbols(Locale.UK).getMonths()[month - 1];
    }
}
