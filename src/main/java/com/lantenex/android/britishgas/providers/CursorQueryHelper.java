/*
 * Builds content-resolver queries over the meter-read, consumption and payment-history providers,
 * each keyed by an integer id turned into a string selection argument. Most methods return the
 * open cursor and leave closing it to the caller. hasConsumptionData and getBalance close every
 * cursor they open and return only a count test or a formatted value. The monthly and quarterly
 * lookups pair the previous and current period labels so both periods come back in one cursor.
 * needsRefresh works on a cursor the caller already holds, comparing a stored millisecond
 * timestamp against a threshold given in minutes.
 */
package com.lantenex.android.britishgas.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.providers.Cursors.Consumption.ConsumptionPeriod;
import com.lantenex.android.britishgas.testing.TestLog;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class CursorQueryHelper {


	/**
	 * Meter reads for one contract, oldest timestamp first; the caller must close the returned
	 * cursor.
	 */
	public static Cursor getContractCursor(final Context context, final int contractAcFk) {
		ContentResolver resolver = context.getContentResolver();
		String selection = "contract_ac_fk=?";
		String [] selectionArgs = new String []{Integer.toString(contractAcFk)};
		return resolver.query(Cursors.MeterRead.uri, Cursors.MeterRead.columns, selection, selectionArgs, "timestamp ASC");
	}

	/**
	 * True when the contract has at least one meter read or a consumption row in any of the four
	 * monthly or quarterly periods. It sums all five row counts rather than stopping at the first
	 * hit, and closes each cursor before opening the next.
	 */
	public static boolean hasConsumptionData(final Context context, final int contractAcFk) {
		Cursor result = getContractCursor(context, contractAcFk);
		int count = 0 + result.getCount();
		result.close();

		result = AccountHelper.getConsumptionCursor(context, contractAcFk, ConsumptionPeriod.CURRENT_MONTHLY);
		count += result.getCount();
		result.close();

		result = AccountHelper.getConsumptionCursor(context, contractAcFk, ConsumptionPeriod.PREVIOUS_MONTHLY);
		count += result.getCount();
		result.close();

		result = AccountHelper.getConsumptionCursor(context, contractAcFk, ConsumptionPeriod.CURRENT_QUARTERLY);
		count += result.getCount();
		result.close();

		result = AccountHelper.getConsumptionCursor(context, contractAcFk, ConsumptionPeriod.PREVIOUS_QUARTERLY);
		count += result.getCount();
		result.close();

		return count > 0;
	}


	/**
	 * Only the two quarterly period labels are accepted, so monthly rows sharing the same start
	 * date are left out.
	 */
	public static Cursor queryQuarterlyConsumptionByDate(final Context context, final int contractAcFk, final String startDate) {
		ContentResolver resolver = context.getContentResolver();
		String selection = "contract_ac_fk=? AND (period=? OR period=?) AND start_date=?";
		String[] selectionArgs = new String[]{Integer.toString(contractAcFk), ConsumptionPeriod.CURRENT_QUARTERLY.getLabel(), ConsumptionPeriod.PREVIOUS_QUARTERLY.getLabel(), startDate};
		return resolver.query(Cursors.Consumption.uri, Cursors.Consumption.columns, selection, selectionArgs, "start_date ASC");
	}


	public static Cursor getMonthlyConsumption(final Context context, final int contractAcFk) {
		final ConsumptionPeriod[] items = { ConsumptionPeriod.PREVIOUS_MONTHLY, ConsumptionPeriod.CURRENT_MONTHLY };
		return queryConsumption(context, contractAcFk, items);
	}

	public static Cursor getQuarterlyConsumption(final Context context, final int contractAcFk) {
		final ConsumptionPeriod[] items = { ConsumptionPeriod.PREVIOUS_QUARTERLY, ConsumptionPeriod.CURRENT_QUARTERLY };
		return queryConsumption(context, contractAcFk, items);
	}

	/**
	 * Expects at least two periods: indexes 0 and 1 fill the two IN placeholders, and any further
	 * entries are ignored. Rows come back in ascending _id order.
	 */
	private static Cursor queryConsumption(final Context context, final int contractAcFk, final ConsumptionPeriod[] consumptionPeriod) {
		ContentResolver resolver = context.getContentResolver();
		String selection = "contract_ac_fk=? AND period IN (?,?)";
		String[] selectionArgs = new String[]{Integer.toString(contractAcFk), consumptionPeriod[0].getLabel(), consumptionPeriod[1].getLabel()};

		Cursor result = resolver.query(Cursors.Consumption.uri, Cursors.Consumption.columns, selection, selectionArgs, "_id ASC");

		TestLog.debug("CursorQueryHelper" , "FOUND: " + result.getCount());

		return result;
	}

	public static Cursor queryMonthlyConsumptionByDate(final Context context, final int contractAcFk, final String startDate) {
		ContentResolver resolver = context.getContentResolver();
		String selection = "contract_ac_fk=? AND (period=? OR period=?) AND start_date=?";
		String[] selectionArgs = new String[]{Integer.toString(contractAcFk), ConsumptionPeriod.CURRENT_MONTHLY.getLabel(), ConsumptionPeriod.PREVIOUS_MONTHLY.getLabel(), startDate};
		return resolver.query(Cursors.Consumption.uri, Cursors.Consumption.columns, selection, selectionArgs, "start_date ASC");
	}


	/**
	 * The selection text comes from the indexed account columns and gets a single argument, the
	 * account id; rows sort by idx.
	 */
	public static Cursor getAccountRows(final Context context, final int accountId) {
		ContentResolver resolver = context.getContentResolver();
		String selection = TableQueryHelper.buildWhereClause(ProviderColumns.IndexedAccountColumns.accountColumns);
		String[] selectionArgs = {String.valueOf(accountId)};
		return resolver.query(Cursors.PaymentHistory.uri, Cursors.PaymentHistory.columns, selection, selectionArgs, "idx ASC");
	}


	public static String getBalance(final Context context, final int contractAcFk) {
		ContentResolver resolver = context.getContentResolver();
		// The pattern #.## keeps at most two decimals and drops trailing zeros, so 12.5 formats as
		// "12.5" and 12.0 as "12".
		NumberFormat formatter = new DecimalFormat("#.##");
		String [] columns = new String [] { "balance" };

		String selection = TableQueryHelper.buildWhereClause(new String[] { "account_fk" });
		String [] selectionArgs = new String []{ Integer.toString(contractAcFk) };

		Cursor result = resolver.query(Cursors.PaymentHistory.uri, columns, selection, selectionArgs, "timestamp ASC");
			
		// Stays null when no row matches; otherwise only the earliest-timestamp row's balance is
		// read.
		String balance = null;
		if (result.moveToFirst()) {			
			balance = formatter.format(result.getDouble(0));
		}		
		result.close();
		return balance;
	}

	/**
	 * Returns true when the cursor has no rows or its first row's timestamp at index is older than
	 * the threshold. For example, a 30 minute threshold gives 1,800,000 ms, so a lastUpdate of
	 * 1,000,000 turns stale once the clock passes 2,800,000.
	 */
	public static boolean needsRefresh(final Cursor cursor, final int index, long thresholdInMinutes) {
		TestLog.debug("CursorQueryHelper", "Checking Data Freshness");

		boolean isStale = true;

		if (cursor.moveToFirst() == true) {

			long lastUpdate = cursor.moveToFirst() == true ? cursor.getLong(index) : 0;
			long threshold = thresholdInMinutes * 60000L;
			long timeNow = System.currentTimeMillis();

			TestLog.debug("CursorQueryHelper", String.format("Last Update: %d  Time Now: %d   Threshold: %d", lastUpdate, timeNow, threshold));

			// Equality still counts as fresh; data is stale only when strictly past lastUpdate
			// plus threshold.
			if (timeNow > lastUpdate + threshold) {
				TestLog.debug("CursorQueryHelper", "Refreshing STALE DATA");
			} else {
				isStale = false;
				TestLog.debug("CursorQueryHelper", "DATA is still FRESH");
			}
		} else {
			TestLog.debug("CursorQueryHelper", "No Data so will Refresh");
		}

		return isStale;
	}

	public static Cursor getConsumptionIdCursor(final Context context, final int contractAcFk) {
		ContentResolver resolver = context.getContentResolver();
		String selection = TableQueryHelper.buildWhereClause(new String[] { "_id" });
		String[] selectionArgs = new String[] { Integer.toString(contractAcFk) };
		return resolver.query(Cursors.Consumption.uri, Cursors.Consumption.columns, selection, selectionArgs, null);
	}
}
