package com.lantenex.android.britishgas.util;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Validators {

	private static String normalizeText(String fieldToValidate) {
		// Drops colons and lowercases, so a label "Expiry Date:" reads "expiry date" in messages.
		return fieldToValidate.replace(":", "").toLowerCase(Locale.ENGLISH);
	}
	
	/*
	 * Test for valid Email
	 */
	public static boolean isValidEmail(final String email) {
		String pattern = "^[_+#~A-Za-z0-9-]+(\\.[_#~+A-Za-z0-9-]+)*@[_+#~A-Za-z0-9-]+(\\.[_+#~A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		return matchesPattern(email, pattern);
	}
	
	/*
	 * Test for valid UK phone number
	 */
	public static boolean isValidPhone(final String phone) {
		// An optional prefix of +44, (0), both, or 0 comes first. Three groups of 3 or 4 digits
		// follow, each optionally preceded by one space.
		String pattern = "(((\\+44)? ?(\\(0\\))? ?)|(0))( ?[0-9]{3,4}){3}";
		return matchesPattern(phone, pattern);
	}
	
	/*
	 * Returns true if matches with case insensitive pattern
	 */
	private static boolean matchesPattern(final String text, final String pattern) {
		// The pattern is compiled on each call, and matches() requires the whole string to match.
		return Pattern.compile(pattern,Pattern.CASE_INSENSITIVE).matcher(text).matches();
	}

	
	/**
	 * Shortcut for common default messages used of length validation.
	 *  1. Checks length of trim(text(view)) is between min and max lengths (inclusive)
	 *  2. If fails, shows a user-appropriate popup window and returns false, otherwise returns true.
	 */
	public static boolean validateLength(String fieldToValidate, TextView view, int minLength, int maxLength, Activity context) {
		// The default messages use the field name exactly as given.
		return validateLengthWithMessages(fieldToValidate, "Please provide your " + fieldToValidate + '.', "Your " + fieldToValidate + " is too short.  There is a minimum of " + minLength + " characters.", "Your " + fieldToValidate + " is too long.  There is a maximum of " + maxLength + " characters.", view, minLength, maxLength, context);
	}
	
	/**
	 * Validates length using provided error messages to present.
	 *  1. Checks length of trim(text(view)) is between min and max lengths
	 *  2. If fails, shows a user-appropriate popup window and returns false, otherwise returns true.
	 *     - User message and move to view.
	 */
	public static boolean validateLengthWithMessages(String fieldToValidate, String noData, String tooShort, String tooLong, TextView view, int minLength, int maxLength, Activity context) {
		String text = view.getText().toString().trim();
		fieldToValidate = normalizeText(fieldToValidate);
				
		// Bounds are inclusive and apply to the trimmed text. Empty text gets noData, shorter text
		// gets tooShort, and longer text gets tooLong. With minLength 0, empty text passes.
		if (text.length() >= minLength && text.length() <= maxLength) {
			return true;
		} else {
			PopupDialogs.showPopup(context.getString(R.string.popup_error_title_generic), context, text.length() == 0 ? noData : text.length() < minLength ? tooShort : tooLong);
			view.requestFocus();
			return false;
		}
	}
	
	/**
	 * Checks the length of the text is between min and max lengths (inclusive).
	 */	
	public static boolean isTextLengthInRange(EditText text, int minlen, int maxlen) {
		// Unlike validateLength, the text is not trimmed, so spaces count.
		return text.getText().length() >= minlen && text.getText().length() <= maxlen;
	}	

	/** 
	 * Validates formatted date is not after the first day of the current month.
	 *  1. A missing date passes
	 *  2. If fails, shows popup with given errorMessage, moves to field and returns false, otherwise returns true.
	 */  
	public static boolean validateNotAfterCurrentMonth(String fieldToValidate, String errorMessage, View targetField, GregorianCalendar formattedDate, Activity context) {
		fieldToValidate = normalizeText(fieldToValidate);
		
		GregorianCalendar cal = new GregorianCalendar();
		// The current time of day is kept. Any date from the 2nd of this month fails, as does the
		// 1st at a later time than now.
		cal.set(Calendar.DAY_OF_MONTH, 1);

		if (formattedDate != null && formattedDate.after(cal)) {
			PopupDialogs.showPopup(context.getString(R.string.popup_error_title_generic), context, errorMessage);
			targetField.requestFocus();
			return false;
		}
		
		return true;
	}	

	/**
	 * Validates formatted date is present and not in the past.
	 *  1. If missing or in the past, shows a user-appropriate popup window, moves to field and returns false.
	 *  2. If in the current month and the current date is within a week of the last day of the month,
	 *     shows a warning popup, moves to field and tracks the event, but still returns true.
	 */
	public static boolean validateExpiryDate(String fieldToValidate, View targetField, GregorianCalendar formattedDate, Activity context) {
		fieldToValidate = normalizeText(fieldToValidate);
		
		GregorianCalendar cal0 = new GregorianCalendar();	
			
		GregorianCalendar cal1 = new GregorianCalendar();
		cal1.set(Calendar.DAY_OF_MONTH, cal1.getMaximum(Calendar.DAY_OF_MONTH));
		
		GregorianCalendar cal2 = new GregorianCalendar();
		cal2.set(Calendar.DAY_OF_MONTH, cal2.getMaximum(Calendar.DAY_OF_MONTH));
		cal2.roll(Calendar.DATE, -7);
		
		if (formattedDate == null) {
			PopupDialogs.showPopup(context.getString(R.string.popup_error_title_generic), context, "Please provide your " + fieldToValidate);
			targetField.requestFocus();
			return false;	
		// Before now
		} else if (formattedDate.before(cal0)) {
			PopupDialogs.showPopup(context.getString(R.string.popup_error_title_generic), context, "Your " + fieldToValidate + " is not a valid date");
			targetField.requestFocus();
			return false;
			
		// Applies last day of current month minus specific days 
		} else if (cal0.get(Calendar.YEAR) == formattedDate.get(Calendar.YEAR)
				&& cal0.get(Calendar.MONTH) == formattedDate.get(Calendar.MONTH)
				&& cal0.after(cal2)) {
			// This branch only warns: the popup shows and the event is tracked, but the method
			// still returns true.
			PopupDialogs.showPopup(context.getString(R.string.popup_error_title_generic), context, context.getString(R.string.payment_expiry_date_too_soon));
			targetField.requestFocus();
			
			//Omniture tracking
			OmnitureTracker.trackSection(context, context.getString(R.string.make_a_payment), context.getString(R.string.make_a_payment_card_expiry));
		}
		return true;
	}

	/**
	 * 1. Checks formatted customer reference starts with either 91 or 85 and has 10 numbers after it
	 * 2. If fails, shows a user-appropriate popup window, moves to field and returns false, otherwise returns true.
	 */	
	public static boolean validateCustomerRef(TextView customerRefTextfield, Activity context) {
		String customerRef = customerRefTextfield.getText().toString();
		// Requires exactly 12 digits, "91" or "85" followed by ten more. The text is not trimmed,
		// so surrounding spaces fail.
		if (!matchesPattern(customerRef, "^" + "91" + "[0-9]{10}$")
				&& !matchesPattern(customerRef, "^" + "85" + "[0-9]{10}$")) {
			PopupDialogs.showPopup(context.getString(R.string.popup_error_title_generic), context, context.getString(R.string.register_invalid_customer_ref));
			customerRefTextfield.requestFocus();
			return false;
		}
		return true;
	}
}
