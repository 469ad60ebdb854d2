package com.lantenex.android.britishgas.util;

import android.content.Context;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class Formats {
	
	private static String logTag = "r";
	
	private Formats() {}
	
	/**
	 * Only the blank check trims. Integer.parseInt rejects surrounding spaces, so " 12" returns
	 * false.
	 */
	public static boolean isInteger(final String value) {
		if (value == null || value.trim().length() == 0) {
			return false;
		}
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}
	
	/**
	 * Parses string to Integer, returns null when the string is null or empty.
	 */
	public static Integer parseInteger(final String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		// Blank input gives null, but padded or non-numeric text such as " 7" or "7a" throws
		// NumberFormatException.
		return Integer.parseInt(value);
	}
	
	public static Long parseLong(final String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		// Follows the same rules as parseInteger, for values beyond the int range.
		return Long.parseLong(value);
	}	
	/*
	 * Parse double safely.
	 * Return true for valid double.
	 */
	private static boolean isDouble(final String value) {
		if (value == null) {
			return false;
		}
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}
	
	/**
	 * Parses string to double, returns 0 safely without exception when the
	 * string is null, empty or otherwise unparseable.
	 * WARNING: This means that the returned value is not really the result of parsing the String
	 */	
	public static double parseDoubleOrZero(final String value) {
		if (value == null) {
			return 0;
		} else if (value.length() > 0) {
			try {
				// Double.parseDouble ignores surrounding whitespace, so " 2.5 " gives 2.5, while
				// "abc" falls through to 0.
				return Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				return 0;
			}
		} else {
			return 0;
		}
	}
	
	/** 
	 * @return TRUE for yes/true/on, FALSE for no/false/off, otherwise NULL 
	 */
	public static Boolean parseBoolean(final String value) {
		if (value == null) {
			return null;
		}
		// A fixed locale keeps lowercasing independent of the device language.
		final String valueLower = value.trim().toLowerCase(Locale.UK);
		if (valueLower.equals("true") || valueLower.equals("yes") || valueLower.equals("on")) {
			return true;
		} else if (valueLower.equals("false") || valueLower.equals("no") || valueLower.equals("off")) {
			return false;
		} else {
			return null;
		}
	}
	
	public static Date toDate(String dateString) {
		// Convert string to date
		Date fromdate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
		// Strict parsing rejects a 31st of February instead of rolling it into March. A failure is
		// logged and yields null.
		sdf.setLenient(false);
		try {
			fromdate = sdf.parse(dateString);
		} catch (ParseException pe) {
			TestLog.error(logTag,"toDate() Couldn't parse date: " + dateString + ", expecting dd/MM/yyyy format");
			fromdate = null;
		}
		return fromdate;
	}

	public static String formatDate(final Date date) {
		return formatWithPattern(date, "dd MMM yyyy");
	}
	
	public static String formatDateWithWeekday(final Date date) {
		return formatWithPattern(date, "EEE dd MMM yyyy");
	}
	
	public static String formatWeekdayShort(final Date date) {
		return formatWithPattern(date, "EEE");
	}	
	
	public static String formatDayOfMonth(final Date date) {
		return formatWithPattern(date, "dd");
	}
	
	public static String formatMonthShort(final Date date) {
		return formatWithPattern(date, "MMM");
	}
	
	public static String formatMonthYear(final Date date) {
		return formatWithPattern(date, "MM / yyyy");
	}	
	
	public static String formatDateSlashes(final Date date) {
		return formatWithPattern(date, "dd/MM/yyyy");
	}
	
	public static String formatDateTime(final Date date) {
		// HH is the 0-23 hour, so half past midnight prints as "00:30".
		return formatWithPattern(date, "dd/MM/yyyy - HH:mm");
	}	
	
	private static String formatWithPattern(final Date date, final String pattern) {
		if (date == null) {
			return null;
		}
		// A new formatter is made per call because SimpleDateFormat holds mutable state. Locale.UK
		// keeps the month and day names in English.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.UK);
		sdf.setLenient(false);
		return sdf.format(date);
	}	
	
	/**
	 * Format a monetary value according to the current locale of the device.
	 */
	public static String formatCurrency(final Context context, final double amount) {
		return formatCurrencyMode(context, amount, true);
	}
	
	/**
	 * Format a monetary value according to the current locale of the device.
	 * @param readOnly mode for selecting representation
	 */
	public static String formatCurrencyMode(final Context context, final double amount, boolean readOnly) {
		// String.format uses the device default locale, so the decimal separator follows it.
		return String.format(readOnly ? context.getString(R.string.currency_format_label) : context.getString(R.string.currency_format_edit), amount);
	}
	
	/**
	 * Tests whether the passed string is a valid monetary amount.
	 * 1. Must be a valid double
	 * 2. Any decimal must have no more than 2 digits after the dot
	 */
	public static boolean isValidAmount(final String amountText) {
		if (amountText == null || !isDouble(amountText)) {
			return false;
		} else if (amountText.contains(".")) {
			// The first dot may be neither the first nor the last character, and at most two
			// digits may follow it. "10.5" and "10.55" pass, while "10.555", ".5" and "5." fail.
			if (amountText.indexOf(".") == 0 || amountText.indexOf(".") == amountText.length() - 1) {
				// don't allow last or first char
				return false;
			}
			final String rightPart = amountText.substring(amountText.indexOf(".") + 1);
			return rightPart.length() > 0 && rightPart.length() <= 2;
		}
		return true;
	}
	
	/**
	 * Joins the items of the list, separated by a comma and a space.
	 */
	public static String joinWithCommas(final List<String> list) {
		final StringBuilder buf = new StringBuilder();
		// An empty list gives an empty string.
		Iterator<String> iter = list.iterator();
		while (iter.hasNext()) {
			buf.append(iter.next());
			if (iter.hasNext()) {
			     buf.append(", ");
			}
		}
		return buf.toString();
	}
	
	/**
	 * Returns number as two digits, adding leading zero where necessary.
	 */
	public static String padTwoDigits(final int number) {
		// Numbers of 10 or more are returned unchanged, so 123 stays "123".
		return (number < 10 ? "0" : "") + number;
	}
	
	/**
	 * Truncates a String after maxLength characters and adds an ellipsis to indicate this.
	 * If not greater than maxLength, then string is unchanged.
	 */
	public static String truncateWithEllipsis(final String text, final int maxLength) {
		// The result is maxLength characters plus the ellipsis, so ("abcdef", 3) gives "abc…".
		return (text.length() > maxLength) ? text.substring(0, maxLength) + '\u2026' : text;
	}
	
	/**
	 * NumberFormat is NOT synchronized, therefore use a synchronized method.
	 */
	public synchronized static String formatNumber(NumberFormat nf, Double num) {
		// The lock is the Formats class. It only guards nf if every use of that formatter goes
		// through this method.
		return nf.format(num);
	}	
}
