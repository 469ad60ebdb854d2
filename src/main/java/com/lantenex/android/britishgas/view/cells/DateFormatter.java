/*
 * Converts Dates to and from text with a two-digit day, short month name and four-digit year in
 * the UK locale, giving an empty string or null for null input.
 */
package com.lantenex.android.britishgas.view.cells;

import com.lantenex.android.britishgas.testing.TestLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    /**
     * SimpleDateFormat keeps mutable state while it works, so both synchronized methods take turns
     * using this one shared instance.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

    public static synchronized String format(Date date) {
        if (date == null)
            return "";

        return dateFormat.format(date);
    }

    /** Parse String into Date. */
    public static synchronized Date parse(String value) {
        if (value == null)
            return null;

        Date d = null;

        try {
            // Text that does not fit the pattern is logged and yields null, the same as null
            // input.
            d = dateFormat.parse(value);
        } catch (ParseException e) {
            TestLog.warning("DateFormatter", "Problem parsing date ]" + value + "[");
        }

        return d;
    }

}
