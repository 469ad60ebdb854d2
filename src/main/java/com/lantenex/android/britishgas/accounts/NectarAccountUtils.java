/*
 * Static helpers for loyalty account data. Two of them query the summary and transaction-history
 * tables through the content resolver, filtered on one key column. Others read status and text
 * columns from a cursor's first row, or map the account status onto stored loyalty properties.
 * Smaller helpers format dates and numbers, turn line breaks into HTML, and join or pick values
 * from appointment cursors. Callers must close the cursors the two query methods return; the
 * helpers that open their own cursors close them.
 */
package com.lantenex.android.britishgas.accounts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.Cursors.NectarAccountSummary.NectarAccountStatus;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.providers.TableQueryHelper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class NectarAccountUtils {
    /**
     * Matches rows whose ucrn column equals the given value. TableQueryHelper builds the where
     * clause for that one column, and the value is passed as its selection argument.
     */
    public static Cursor queryNectarAccount(Context context, String ucrn) {
        ContentResolver resolver = context.getContentResolver();
        String[] filter = new String[] { ucrn };
        String whereClause = TableQueryHelper.buildWhereClause(new String[] { "ucrn" });
        return resolver.query(Cursors.NectarAccountSummary.uri, Cursors.NectarAccountSummary.columns, whereClause, filter, null);
    }

    /**
     * Defaults to ACTIVE when the cursor is null or empty, so a missing row reads the same as an
     * active account. Otherwise column 10 of the first row goes through fromLabel.
     */
    public static NectarAccountStatus getNectarStatus(Cursor cursor) {
        NectarAccountStatus status = NectarAccountStatus.ACTIVE;
        if (cursor != null && cursor.moveToFirst()) {
            status = NectarAccountStatus.fromLabel(cursor.getString(10));
        }
        return status;
    }

    /**
     * Falls back to the error_nectar_status string. When a first row exists, its column 9 replaces
     * that text and is also sent to the analytics tracker.
     */
    public static String readNectarStatusText(Context context, Cursor cursor) {
        String statusText = context.getString(R.string.error_nectar_status);
        if (cursor != null && cursor.moveToFirst()) {
            statusText = cursor.getString(9);
            OmnitureTracker.trackExtra(context, context.getString(R.string.nectar_summary_screen), context.getString(R.string.nectar_summary_area), statusText);
        }
        return statusText;
    }

    /**
     * The four active and pre-registration states write Loyal to both the current and previous
     * properties. The five states from NO_MEMBERSHIP to FROZEN write Notloyal to both. FAIL writes
     * Failure to the current status only and keeps the previous flag. With no row, nothing is
     * written. The return value is read back from the properties, so a Failure stored by an
     * earlier call still gives LoyaltyStatusUnavailable.
     */
    public static String updateLoyaltyStatus(Context context, String ucrnForPersist) {
        Cursor nectarAccountCursor = queryNectarAccount(context, ucrnForPersist);
        if (nectarAccountCursor.moveToFirst()) {
            NectarAccountStatus status = getNectarStatus(nectarAccountCursor);
            switch (status) {
            case ACTIVE:
            case PRE_REGISTRATION:
            case ACTIVE_TRANSACTION_HISTORY_FAIL:
            case PRE_REGISTRATION_TRANSACTION_HISTORY_FAIL:
                PropertiesHelper.setProperty(Values.NECTAR_LOYALTY_PREVIOUS_STATUS_FLAG, "Loyal");
                PropertiesHelper.setProperty(Values.NECTAR_LOYALTY_STATUS, "Loyal");
                break;
            case NO_MEMBERSHIP:
            case CLOSED:
            case SUSPENDED:
            case ARCHIEVED:
            case FROZEN:
                PropertiesHelper.setProperty(Values.NECTAR_LOYALTY_PREVIOUS_STATUS_FLAG, "Notloyal");
                PropertiesHelper.setProperty(Values.NECTAR_LOYALTY_STATUS, "Notloyal");
                break;
            case FAIL:
                PropertiesHelper.setProperty(Values.NECTAR_LOYALTY_STATUS, "Failure");
                break;
            }
        }
        nectarAccountCursor.close();
        // The empty default lets a missing property compare as not Failure instead of throwing on
        // null.
        if (PropertiesHelper.getProperty(Values.NECTAR_LOYALTY_STATUS, "").equalsIgnoreCase("Failure")) {
            return "LoyaltyStatusUnavailable";
        }
        return PropertiesHelper.getProperty(Values.NECTAR_LOYALTY_STATUS, null);   // null: no status known
    }

    /**
     * Three-valued result. " Loyal " or "TRUE" give TRUE after trimming and lower-casing with the
     * UK locale; "notloyal" or "false" give FALSE; null or any other text gives null. It accepts
     * the Loyal and Notloyal strings that updateLoyaltyStatus stores.
     */
    public static Boolean parseLoyalFlag(String value) {
        if (value == null) {
            return null;
        }

        value = value.trim().toLowerCase(Locale.UK);
        if (value.equals("loyal") || value.equals("true")) {
            return Boolean.TRUE;
        } else if (value.equals("notloyal") || value.equals("false")) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }

    /**
     * Replaces CRLF and LF line ends with <br />, so "a\r\nb" becomes "a<br />b". The CRLF
     * alternative is tried first, so the pair becomes one break; a lone CR is not matched.
     */
    public static String toHtmlLineBreaks(String string) {
        if (string != null) {
            return string.replaceAll("(\r\n|\n)", "<br />");
        }
        return null;
    }

    /**
     * Column 0 of each appointments row is used as an id to open another cursor, and column 3 of
     * every row it returns is appended after a comma. The result therefore starts with a comma, as
     * in ",A,B", and is empty when nothing matches. Each inner cursor is closed before the outer
     * cursor moves on.
     */
    public static String joinLinkedNames(Context context, int linkedParentId) {
        String linkedAccounts = "";
        Cursor appointments = AccountHelper.getAppointmentsCursor(context, linkedParentId);
        if (appointments.moveToFirst()) {
            do {
                Cursor linked = AccountHelper.getOpenAppointmentCursor(context, appointments.getInt(0));
                if (linked.moveToFirst()) {

                    do {
                        linkedAccounts = linkedAccounts + "," + linked.getString(3);
                    } while (linked.moveToNext());
                }
                linked.close();
            } while (appointments.moveToNext());
        }
        appointments.close();
        return linkedAccounts;
    }

    /**
     * Each inner first row overwrites the value with its column 5. The result therefore comes from
     * the last outer row whose lookup found a row, or is empty when none did.
     */
    public static String getLinkedValue(Context context, int accountId) {
        String linkedAccount = "";
        Cursor linkedAccountCursor = AccountHelper.getAppointmentsCursor(context, accountId);
        if (linkedAccountCursor != null && linkedAccountCursor.getCount() > 0) {
            if (linkedAccountCursor.moveToFirst()) {
                do {
                    Cursor linkedCursor = AccountHelper.getAppointmentCursorById(context, linkedAccountCursor.getInt(0));
                    if (linkedCursor.moveToFirst()) {
                        linkedAccount = linkedCursor.getString(5);
                    }
                    linkedCursor.close();
                } while (linkedAccountCursor.moveToNext());
            }
        }
        if (linkedAccountCursor != null) {
            linkedAccountCursor.close();
        }
        return linkedAccount;
    }

    /**
     * Returns column 7 of the first row, or an empty string for a null or empty cursor.
     */
    public static String getCursorText(Cursor cur) {
        if (cur != null && cur.moveToFirst()) {
            return cur.getString(7);
        }
        return "";
    }

    /**
     * Returns transaction-history rows whose ucrn_fk column equals the given key; the caller must
     * close the cursor.
     */
    public static Cursor queryAccountByFk(Context context, String nectarFK) {
        String[] columns = Cursors.NectarTransactionHistory.columns;
        String whereClause = TableQueryHelper.buildWhereClause(new String[] { "ucrn_fk" });
        String[] selectionArgs = { nectarFK };
        return context.getContentResolver().query(Cursors.NectarTransactionHistory.uri, columns, whereClause, selectionArgs, null);

    }

    /**
     * Text in dd-MM-yyyy form is written back as dd MMM yyyy, with the month name taken from the
     * default locale. Unparseable text returns an empty string. SimpleDateFormat parses leniently
     * by default, so an out-of-range day rolls over instead of failing.
     */
    public static String formatDate(String str) {
        SimpleDateFormat sourceSDF = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat destinationSDF = new SimpleDateFormat("dd MMM yyyy");
        String formattedDate = "";
        try {
            formattedDate = destinationSDF.format(sourceSDF.parse(str));
        } catch (ParseException e) {
            // Intentionally ignored.
        }

        return formattedDate;
    }

    /**
     * Parses a whole int and groups it with the default locale's separators, so "1234567" gives
     * "1,234,567" in a UK locale. Text that is not an integer, or a value beyond int range, throws
     * NumberFormatException.
     */
    public static String formatNumber(String str) {
        return NumberFormat.getInstance().format(Integer.parseInt(str)).toString();
    }
}
