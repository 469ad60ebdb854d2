package com.lantenex.android.britishgas.graph;

import com.lantenex.android.britishgas.testing.TestLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A helper class for graphing - resolves quarter numbers to names, etc.
 */
public final class GraphDates {

    /**
     * Return a date object given the date in the format 'dd/MM/yyyy'.
     *
     * @param date as a string in the format 'dd/MM/yyyy'
     * @return the date
     */
    public static Date parseDate(String date) {
        // A new formatter is made per call because SimpleDateFormat keeps state between calls.
        // Locale.UK fixes the day-first reading. Failure returns null here, but the label methods
        // below return an empty string instead.
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Return a string of the quarter of the date given.
     *
     * @param date as a string in the format 'dd/MM/yyyy'
     * @return the quarter name e.g. 'Apr-Jun'
     */
    public static String getQuarterLabel(String date) {

        String quarterName = "";
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

        try {
            final Date parsedDate = format.parse(date);
            final Calendar calendar = new GregorianCalendar();
            calendar.setTime(parsedDate);
            // The default case is never reached.
            final int month = calendar.get(Calendar.MONTH);

            switch (month) {
                case Calendar.JANUARY:
                case Calendar.FEBRUARY:
                case Calendar.MARCH:
                    quarterName = "Jan-Mar";
                    break;
                case Calendar.APRIL:
                case Calendar.MAY:
                case Calendar.JUNE:
                    quarterName = "Apr-Jun";
                    break;
                case Calendar.JULY:
                case Calendar.AUGUST:
                case Calendar.SEPTEMBER:
                    quarterName = "Jul-Sep";
                    break;
                case Calendar.OCTOBER:
                case Calendar.NOVEMBER:
                case Calendar.DECEMBER:
                    quarterName = "Oct-Dec";
                    break;
                default:
                    break;
            }
        } catch (ParseException e) {
            // The log shows both the expected pattern and the raw input.
            TestLog.error("GraphHelper", String.format("Exception parsing date %s from '%s' ", "dd/MM/yyyy", date));
            quarterName = "";
        }

        return quarterName;
    }

    /**
     * Return a string of the quarter of the date given.
     *
     * @param date as a string in the format 'dd/MM/yyyy'
     * @return the quarter name e.g. 'April - June'
     */
    public static String getQuarterName(String date) {

        String quarterName = "";
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

        try {
            final Date parsedDate = format.parse(date);
            final Calendar calendar = new GregorianCalendar();
            calendar.setTime(parsedDate);
            final int month = calendar.get(Calendar.MONTH);

            switch (month) {
                case Calendar.JANUARY:
                case Calendar.FEBRUARY:
                case Calendar.MARCH:
                    quarterName = "January - March";
                    break;
                case Calendar.APRIL:
                case Calendar.MAY:
                case Calendar.JUNE:
                    quarterName = "April - June";
                    break;
                case Calendar.JULY:
                case Calendar.AUGUST:
                case Calendar.SEPTEMBER:
                    quarterName = "July - September";
                    break;
                case Calendar.OCTOBER:
                case Calendar.NOVEMBER:
                case Calendar.DECEMBER:
                    quarterName = "October - December";
                    break;
                default:
                    break;
            }
        } catch (ParseException e) {
            TestLog.error("GraphHelper", String.format("Exception parsing date %s from '%s' ", "dd/MM/yyyy", date));
            quarterName = "";
        }

        return quarterName;
    }

    /**
     * Return a string of the month of the date given.
     *
     * @param date as a string in the format 'dd/MM/yyyy'
     * @return the month name e.g. 'April'
     */
    public static String getMonthName(String date) {

        String monthName;
        final SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        // MMMM with Locale.UK gives the full English month name, e.g. "April".
        final SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM", Locale.UK);

        try {
            final Date parsedDate = inputFormat.parse(date);
            monthName = outputFormat.format(parsedDate);
        } catch (ParseException e) {
            TestLog.error("GraphHelper", String.format("Exception parsing date %s from '%s' ", "dd/MM/yyyy", date));
            monthName = "";
        }

        return monthName;
    }

    /**
     * Return the start date of the given quarter
     *
     * @param offset the quarter offset to increase or decrease the quarter looked up
     * @return a string of date in the form 'dd/MM/yyyy'
     */
    public static String quarterStartDate(int offset) {

        final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        final GregorianCalendar calendar = new GregorianCalendar();
        int startMonth = 0;
        // The month comes from a separate Calendar; calendar keeps today's year until add moves
        // it.
        final int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

        switch (currentMonth) {
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
            case Calendar.MARCH:
                startMonth = Calendar.JANUARY;
                break;
            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE:
                startMonth = Calendar.APRIL;
                break;
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
                startMonth = Calendar.JULY;
                break;
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
                startMonth = Calendar.OCTOBER;
                break;
            default:
                break;
        }

        // Both fields are set before add, which is the first step that recomputes the time, so a
        // day such as the 31st never spills into another month.
        calendar.set(Calendar.MONTH, startMonth);
        calendar.set(Calendar.DATE, 1);
        // For example, in May an offset of -1 gives 01/01 of this year and -2 gives 01/10 of the
        // previous year.
        calendar.add(Calendar.MONTH, offset * 3);

        // The result always starts 01/01, 01/04, 01/07 or 01/10, the prefixes
        // GraphSeason.seasonsForDate recognises.
        return formatter.format(calendar.getTime());
    }

    /**
     * Return the start date of the given month
     *
     * @param offset the current month offset to increase or decrease the month looked up
     * @return a string of date in the form 'dd/MM/yyyy'
     */
    public static String monthStartDate(int offset) {

        final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
        // The day is set to 1 before add so that moving from a long month into a shorter one
        // cannot overflow.
        calendar.set(Calendar.DATE, 1);
        // For example, an offset of -1 in March gives 01/02 of the same year.
        calendar.add(Calendar.MONTH, offset);
        return formatter.format(calendar.getTime());
    }
}
