/*
 * Decides whether a contract's meter is smart from its register rows, reading the display name in
 * column 9 of the first row; an empty cursor counts as conventional.
 */
package com.lantenex.android.britishgas.providers;

import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.meterread.MeterType;

public final class MeterTypeHelper {

	public static boolean isSmartMeter(Cursor registersCursor) {
		MeterType meterType = registersCursor.moveToFirst() == false ? MeterType.CONVENTIONAL : MeterType.fromDisplayName(registersCursor.getString(9));
		return meterType == MeterType.SMART;
	}

	/**
	 * Opens the register cursor for the contract and closes it once the check is done.
	 */
	public static boolean isSmartMeterFor(final Context context, final int contractAcFk) {
		Cursor vCursor = AccountHelper.getRegisterCursorById(context, contractAcFk);
		final boolean result = isSmartMeter(vCursor);
		vCursor.close();
		return result;
	}

}
