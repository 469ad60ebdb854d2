/*
 * Answers landlord questions for an account by querying the landlord-details content provider for
 * rows whose account_fk matches the id. Each public method opens its own cursor through one
 * private query and closes it before returning. Column 2 of the row holds the landlord phone
 * number, and column 3 holds the CP12 expiry as a millisecond timestamp. When no landlord row
 * exists, phone lookups fall back to the account's secondary reference, the warning check returns
 * false and the expiry text is empty.
 */
package com.lantenex.android.britishgas.landlord;

import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.cells.DateFormatter;

import java.util.Date;

public final class LandlordHelper
{
    public static boolean hasLandlordDetails(Context context, int accountId)
    {
        // A null cursor is treated as "no landlord details".
        Cursor cursor = getLandlordDetailsCursor(context, accountId);
        if (cursor == null) {
            TestLog.debug("LandlordHelper", "Landlord Cursor is Null: ".concat(String.valueOf(accountId)));
            return false;
        }
        try {
            // True if at least one row exists for the account.
            if (cursor.moveToFirst()) {
                TestLog.debug("LandlordHelper", "FOUND Landlord Details for: ".concat(String.valueOf(accountId)));
                return true;
            }
            TestLog.debug("LandlordHelper", "NO Landlord Details for: ".concat(String.valueOf(accountId)));
            return false;
        }
        finally {
            cursor.close();
        }
    }

    private static Cursor getLandlordDetailsCursor(Context context, int accountId) {
        // Filters on account_fk, passing the id as a string argument, with no sort order. The
        // caller owns the returned cursor and must close it.
        final Cursor cursor = context.getContentResolver().query(Cursors.LandlordDetails.uri, Cursors.LandlordDetails.columns, "account_fk=?", new String[] {
                Integer.toString(accountId)
        }, null);

        // An empty result is only logged; the cursor is still returned, and callers test
        // moveToFirst again.
        if (!cursor.moveToFirst()) {
            TestLog.warning("LandlordHelper", "No landlord details for accountId: " + accountId);
        }

        return cursor;
    }

    public static boolean shouldDisplayCP12Warning(Context context, int accountId, long appointmentDate)
    {
        boolean returnValue = false;

        final Cursor cursor = getLandlordDetailsCursor(context, accountId);
        try {
            if (cursor.moveToFirst()) {
                // Column 3 is compared with appointmentDate in the same units. Expiry 1000 with
                // appointment 1001 warns; equal values of 1000 do not. With no row, the method
                // returns false.
                long cp12Expiry = cursor.getLong(3);
                TestLog.debug("LandlordHelper", String.format("CP12 Expiry ]%d[, appointment date ]%d[ ", cp12Expiry, appointmentDate));

                if (cp12Expiry < appointmentDate) {
                    TestLog.debug("LandlordHelper", "Appointment occurs AFTER CP12 EXPIRY - WARN");
                    returnValue = true;
                }
                else {
                    TestLog.debug("LandlordHelper", "Appointment occurs before CP12 expiry - OK");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        TestLog.debug("LandlordHelper", "Should Display Landlord CP12 Warning : " + returnValue);
        return returnValue;
    }
    
    public static String getLandlordPhoneNumber(Context context, int accountId){
    	// The secondary reference is the default. It is replaced by column 2 only when a landlord
    	// row is found, and an exception while reading is logged and leaves the default.
    	String returnValue = AccountHelper.getAccountSecondaryRef(context, accountId);
        
        final Cursor cursor = getLandlordDetailsCursor(context, accountId);
    	if (cursor != null) {
    		try {
		        if(cursor.moveToFirst()) { 
		        	returnValue = cursor.getString(2);
		        }
        	} catch (Exception e) { 
        		TestLog.error("LandlordHelper", "Database Exception", e);
        		
        	} finally { 
	        	cursor.close();
            }
    	}
    	
        return returnValue;
    }
    
    public static String getCustomerCareNumber(Context context, int accountId) {
    	// Runs two separate queries: one to test for a row and one to read the number.
    	if (LandlordHelper.hasLandlordDetails(context, accountId)) {
    		TestLog.debug("LandlordHelper", "Returning Landlord Customer Care Number");
    		return LandlordHelper.getLandlordPhoneNumber(context, accountId);
    	} else {
    		TestLog.debug("LandlordHelper", "Returning Residential Customer Care Number");
    		return AccountHelper.getAccountSecondaryRef(context, accountId);
    	}
    }

    public static String getCP12ExpiryDate(Context context, int accountId) {
        final Cursor cursor = getLandlordDetailsCursor(context, accountId);
        try {
            // Returns an empty string when the account has no landlord row. CP12WarningActivity
            // inserts this directly into its header text.
            if (!cursor.moveToFirst()) {
                return "";
            }

            long cp12Expiry = cursor.getLong(3);
            // The column-3 milliseconds become a Date, which DateFormatter turns into display
            // text.
            Date expiryDate = new Date(cp12Expiry);
            return DateFormatter.format(expiryDate);
        }
        finally {
            cursor.close();
        }
    }
}
