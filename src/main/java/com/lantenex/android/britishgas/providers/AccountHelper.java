/*
 * Static helpers that read and write the app's account-related tables through the Android
 * ContentResolver, using the Uri and column arrays declared in Cursors. Many read methods run one
 * query, take a single column by index from the first row and close the cursor, falling back to a
 * default such as GAS, 0, -1, "" or null when no row matches; every method that returns a Cursor
 * leaves closing it to the caller. Methods build on one another: the id lists filter accounts by
 * type or sub type, smart card lookups first resolve the card number from the account id, and the
 * service-status methods share one find-then-insert-or-update path keyed on the service ordinal
 * and an optional account id. Column positions follow the order of the Cursors column arrays, so
 * reordering an array changes what each numeric index here reads.
 */
package com.lantenex.android.britishgas.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.emergency.EmergencyContact;
import com.lantenex.android.britishgas.module.ModuleTile;
import com.lantenex.android.britishgas.prepay.topup.dto.CardDetailsSessionTopUp;
import com.lantenex.android.britishgas.providers.Cursors.Account;
import com.lantenex.android.britishgas.providers.Cursors.Account.ContractType;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.providers.Cursors.BillDetails;
import com.lantenex.android.britishgas.providers.Cursors.BillMeterRead;
import com.lantenex.android.britishgas.providers.Cursors.BookedFault;
import com.lantenex.android.britishgas.providers.Cursors.BusinessAccountView;
import com.lantenex.android.britishgas.providers.Cursors.CalendarEvents;
import com.lantenex.android.britishgas.providers.Cursors.ComparisonData;
import com.lantenex.android.britishgas.providers.Cursors.Consumption;
import com.lantenex.android.britishgas.providers.Cursors.ContactDetails;
import com.lantenex.android.britishgas.providers.Cursors.ContractAccount;
import com.lantenex.android.britishgas.providers.Cursors.DDCPSSummary;
import com.lantenex.android.britishgas.providers.Cursors.EmergencyContacts;
import com.lantenex.android.britishgas.providers.Cursors.GiftScnCacheDetails;
import com.lantenex.android.britishgas.providers.Cursors.HomePageMatrix;
import com.lantenex.android.britishgas.providers.Cursors.HomecareDocs;
import com.lantenex.android.britishgas.providers.Cursors.OpenAppointment;
import com.lantenex.android.britishgas.providers.Cursors.PaymentHistory;
import com.lantenex.android.britishgas.providers.Cursors.PrepayPersonalPreference;
import com.lantenex.android.britishgas.providers.Cursors.PrepaySmartTopupHistory;
import com.lantenex.android.britishgas.providers.Cursors.PropertyDetails;
import com.lantenex.android.britishgas.providers.Cursors.RegisterType;
import com.lantenex.android.britishgas.providers.Cursors.ServiceStatus;
import com.lantenex.android.britishgas.providers.Cursors.SmartPrePayAccountDetails;
import com.lantenex.android.britishgas.providers.Cursors.SupplyAddress;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.DateUtils;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.util.TileRecord;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AccountHelper {




	/**
	 * Holds the activity name of the last tile passed to setModuleKey; it is process-wide static
	 * state and starts as an empty string until that call.
	 */
	private static String moduleKey = "";




	// ///////////////////////////////
	// Property Methods
	// ///////////////////////////////

	@Deprecated
	public static void setSelectedAccountId(int pActiveAccountId) {
		// Stores the id in the shared properties table under ACTIVE_ACCOUNT_ID, overwriting any
		// earlier value; getSelectedAccountId reads the same key back.
		TestLog.debug("AccountHelper", String.format("setting selected account id to ]%d[", pActiveAccountId));
		PropertiesHelper.setIntProperty(Cursors.Properties.Values.ACTIVE_ACCOUNT_ID, pActiveAccountId);
	}

	@Deprecated
	public static int getSelectedAccountId() {
		// Falls back to 0 when no ACTIVE_ACCOUNT_ID property has been stored, so 0 means that no
		// account was selected.
		int activeAccountId = PropertiesHelper.getIntProperty(Cursors.Properties.Values.ACTIVE_ACCOUNT_ID, 0);
		TestLog.debug("AccountHelper", String.format("returning selected account id ]%d[", activeAccountId));
		return activeAccountId;
	}






	/**
	 * Returns every Account row with the detail columns, in the provider's default order; the
	 * caller must close the cursor.
	 */
	public static Cursor getAccountCursor(Context pContext) {

		final ContentResolver contentResolver = pContext.getContentResolver();

		Uri uri = Account.uri;
		String[] projection = Account.detailColumns;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
		// getCount forces the cursor to run its query at this point, so the query cost is paid
		// here rather than at the caller's first read.
		TestLog.debug("AccountHelper", " ****** Cursor Count for Account URI ******** : " + cursor.getCount());

		return cursor;
	}

	/**
	 * Builds an item Uri by appending the id to Account.uriWithId, so the selection is null and
	 * the provider picks the row from the Uri path.
	 */
	public static Cursor getAccountCursorById(Context pContext, int pAccountId) {

		final ContentResolver contentResolver = pContext.getContentResolver();

		Uri uri = ContentUris.withAppendedId(Account.uriWithId, pAccountId);
		String[] projection = Account.detailColumns;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
		// The cursor is left on the first row when one exists, so callers can read columns without
		// moving it again; an empty result is only logged and the empty cursor is still returned
		// for the caller to close.
		if(!cursor.moveToFirst()) {
			TestLog.warning("AccountHelper", new StringBuilder("Failed to move to first Row of Account Cursor for id: ").append(pAccountId).toString());
		}
		return cursor;
	}

	/**
	 * Reads the type label from column 7 of the detail columns and maps it through
	 * AccountType.fromLabel; a missing account gives GAS.
	 */
	public static AccountType getAccountType(Context pContext, int pAccountId) {
		Cursor cursor = getAccountCursorById(pContext, pAccountId);
		AccountType type = AccountType.GAS;
		if (cursor.moveToFirst())
			type = AccountType.fromLabel(cursor.getString(7));

		cursor.close();
		return type;
	}


	// Get AccountSubType

	public static AccountType getAccountSubType(Context pContext, int pAccountId) {

		// Looks in the contract account table for rows whose account_fk equals the account id and
		// reads the sub type label from column 21 of the first one.
		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = ContractAccount.columns;
		String[] params = {Integer.toString(pAccountId)};
		Cursor cursor = contentResolver.query(ContractAccount.uri, columns, "account_fk=?", params, null);

		if(!cursor.moveToFirst()) {

			TestLog.warning("AccountHelper", new StringBuilder("Failed to move to first Row of Account Cursor for id: ").append(pAccountId).toString());
		}


		// With several contract rows for one account only the first row returned is used, and the
		// query gives no sort order; no row at all leaves the GAS default.
		AccountType accountSubType;



		accountSubType = AccountType.GAS;
		if (cursor.moveToFirst())
			accountSubType = AccountType.fromLabel(cursor.getString(21));

		cursor.close();

		return accountSubType;
	}

	/**
	 * Finds the smart prepay details row whose smart_card_number matches and returns column 1 of
	 * it, or an empty string when there is no match.
	 */
	public static String getSmartCardAccountNumber(Context pContext, String pSmartCardNumber) {

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = SmartPrePayAccountDetails.columns;
		String[] params = {pSmartCardNumber};

		Cursor cursor = contentResolver.query(SmartPrePayAccountDetails.uri, columns, "smart_card_number=?", params, null);

		if(!cursor.moveToFirst()) {

			TestLog.warning("AccountHelper", new StringBuilder("Failed to move to first Row of Account Cursor for id: ").append(pSmartCardNumber).toString());
		}

		String accountNumber = "";

		if (cursor.moveToFirst()) {

			accountNumber = cursor.getString(1);

		}
		cursor.close();
		return accountNumber;

	}

	/**
	 * Helper to see whether account is a smart account
	 * @param pAccountId The ID of the account
	 * @return true if the account is smart or pre-smart
	 */
	public static boolean isSmartAccount(Context pContext, int pAccountId) {
		// Column 31 of the account detail row holds the label compared here; a null value or any
		// text other than those two labels gives false.
		boolean resultset = false;
		Cursor cursor =  getAccountCursorById(pContext, pAccountId);
		if (cursor.moveToFirst()) {

			String smartAccount = cursor.getString(31);

			// The comparison ignores case, so "Smart" and "PRESMART" both count, but surrounding
			// whitespace is not trimmed.
			if(smartAccount != null && (smartAccount.equalsIgnoreCase("presmart") || smartAccount.equalsIgnoreCase("smart")))
				resultset = true;

		}
		cursor.close();
		return resultset;
	}

	/**
	 * Helper to get the account status code.
	 * @param pAccountId The ID of the account
	 * @return The status code
	 */
	public static int getAccountStatusCode(Context pContext, Integer pAccountId) {
		// Delegates the parse to parseStatusCode so that every failure, including no row, yields
		// 0.
		Cursor cursor = getAccountCursorById(pContext, pAccountId);
		int statusCode = parseStatusCode(cursor);
		cursor.close();
		return statusCode;
	}

	/**
	 * Reads column 12 of the account row as a double; a missing row gives 0.0, which the caller
	 * cannot tell apart from a real zero balance.
	 */
	public static double getOutstandingBalance(Context pContext, int pAccountId) {
		Cursor cursor = getAccountCursorById(pContext, pAccountId);
		double valueToReturn = 0.0;
		try {
			if (cursor.moveToFirst()) {
				valueToReturn = cursor.getDouble(12);
			}
		}finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return valueToReturn;
	}

	/**
	 * Reads status text from column 11 and returns it as an int, with 0 standing for absent or
	 * unparseable.
	 */
	private static int parseStatusCode(Cursor pCursor) {
		if (pCursor.moveToFirst()) {
			try {
				final String statusCode = pCursor.getString(11);
				// The literal text "null" is treated like a database null, so "null" gives 0 and
				// "-7" gives -7.
				if (statusCode != null && !statusCode.equals("null")) {
					return Integer.parseInt(statusCode);
				}
			} catch (NumberFormatException e) {
				TestLog.warning("AccountHelper", "NumberFormat Exception on Status Code " + e.getMessage());
			}
		}
		return 0;
	}



	/**
	 * Queries only the "type" column of the contract rows for the account and maps the first row's
	 * label; no row leaves GAS.
	 */
	public static AccountType getContractAccountType(Context pContext, int pAccountId) {
		AccountType type = AccountType.GAS;

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = new String[]{"type"};

		String[] params = {Integer.toString(pAccountId)};

		Cursor cursor = contentResolver.query(ContractAccount.uri, columns, "account_fk=?", params, null);

		if (cursor.moveToFirst()) {
			type = AccountType.fromLabel(cursor.getString(0));
		}
		cursor.close();
		return type;
	}

	/**
	 * Unlike getContractAccountType this matches the contract table's own _id, so the argument is
	 * a contract row id rather than an account id.
	 */
	public static AccountType getAccountTypeByRowId(Context pContext, int pRowId) {
		AccountType type = AccountType.GAS;

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = new String[]{"type"};

		String[] params = {Integer.toString(pRowId)};

		Cursor cursor = contentResolver.query(ContractAccount.uri, columns, "_id=?", params, null);



		if (cursor.moveToFirst()) {
			type = AccountType.fromLabel(cursor.getString(0));
		}

		cursor.close();
		return type;
	}

	/**
	 * Queries the contract account row whose _id equals the given id and reports true only when
	 * its mr_freq equals "monthly", ignoring case.
	 */
	public static boolean isEnergySmartAccount(Context pContext, int pAccountId) {

		boolean isEnergySmart = true;

		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns = new String[]{"mr_freq"};
		String[] params = new String[]{Integer.toString(pAccountId)};

		Cursor cursor = contentResolver.query(ContractAccount.uri, columns, "_id=?", params, null);
		// The moveToFirst check runs first, so an empty result takes the else branch instead of
		// reading column 0.
		if (cursor.moveToFirst() && cursor.getString(0).equalsIgnoreCase("monthly")) {

			TestLog.debug("AccountHelper", " ************* is Energy Smart Account *********** : "+ isEnergySmart);
		}
		else {

			isEnergySmart = false;
		}

		cursor.close();
		return isEnergySmart;
	}

	/**
	 * Collects column 0 of every Account row whose type label is INSURANCE_AND_REPAIR, in the
	 * provider's order; no match gives an empty list.
	 */
	public static List<Integer> getInsuranceAccountIds(Context pContext) {
		List<Integer> result = new ArrayList<Integer>();

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] selectionArgsResi = {AccountType.INSURANCE_AND_REPAIR.getLabel()};

		Cursor cursor = contentResolver.query(Account.uri, Account.detailColumns, "type =?", selectionArgsResi, null);

		if (cursor.moveToFirst()) {
			do {
				result.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}




	/**
	 * Returns ids of every account whose type is any of the three energy types, whatever its
	 * status.
	 */
	public static List<Integer> getElectricityGasAccountIds(Context pContext) {

		AccountType[] types = new AccountType[]{ AccountType.COMBINED, AccountType.ELECTRICITY, AccountType.GAS };
		return getAccountIdsByTypes(pContext, types);
	}

	/**
	 * Same three types as getElectricityGasAccountIds, but getActiveAccountIdsByTypes drops
	 * accounts whose status is NEW or CLOSED.
	 */
	public static List<Integer> getActiveElectricityGasAccountIds(Context pContext) {

		AccountType[] types = new AccountType[]{ AccountType.COMBINED, AccountType.ELECTRICITY, AccountType.GAS };
		return getActiveAccountIdsByTypes(pContext, types);
	}
	/**
	 * Matches on the contract table's account_sub_type, not on the account type column, so an
	 * account with two matching contract rows appears twice.
	 */
	public static List<Integer> getPrepayAccountIds(Context pContext) {

		AccountType[] types = new AccountType[]{ AccountType.PREPAY,AccountType.PP_PSER };
		return getAccountIdsBySubTypes(pContext, types);
	}


	/**
	 * Adds INSURANCE_AND_REPAIR to the three energy types; getResidentialUcrn and
	 * getResidentialUcrns both rely on this list.
	 */
	public static List<Integer> getResidentialAccountIds(Context pContext) {

		AccountType[] types = new AccountType[]{ AccountType.COMBINED, AccountType.ELECTRICITY, AccountType.GAS, AccountType.INSURANCE_AND_REPAIR };

		return getAccountIdsByTypes(pContext, types);
	}

	/**
	 * Starts from the three energy types and then removes accounts whose sub type is PREPAY or
	 * PP_PSER, at the cost of one extra query per account.
	 */
	public static List<Integer> getNonPrepayAccountIds(Context pContext) {

		AccountType[] types = new AccountType[]{ AccountType.COMBINED, AccountType.ELECTRICITY, AccountType.GAS};

		return getNonPrepayAccountIdsByTypes(pContext, types);
	}




	/**
	 * Sub type match against the contract table, so the returned values are account_fk values and
	 * can repeat.
	 */
	public static List<Integer> getMyEnergyAccountIds(Context pContext) {

		AccountType[] types = new AccountType[]{ AccountType.MY_ENERGY_PSER, AccountType.MY_ENERGY_SER,AccountType.PP_PSER };

		return getAccountIdsBySubTypes(pContext, types);
	}


	/**
	 * Get all business account rows linked to the account Id
	 *
	 */
	public static Cursor getAccountLinkedCursor(Context pContext, int pAccountId) {

		// The returned cursor is not moved, so callers must call moveToFirst before reading, and
		// must close it.
		final ContentResolver contentResolver = pContext.getContentResolver();

		Uri uri = BusinessAccountView.uri;
		String where = "account_fk=?";
		String[] selectionArgs = {Integer.toString(pAccountId)};
		Cursor cursor = contentResolver.query(uri, BusinessAccountView.columns, where, selectionArgs, null);

		return cursor;
	}



	/**
	 * Does account exist
	 * @param pContext the context
	 * @param pAccountNumber account number
	 * @param pSiteNumber site number
	 * @return true if account exists, false otherwise
	 */
	public static boolean accountExists(Context pContext, String pAccountNumber, String pSiteNumber) {

		// Both the account number and the site number must match the same business view row; only
		// the row count is used.
		final ContentResolver contentResolver = pContext.getContentResolver();

		String selection = "account_num = ? AND site_number = ?";
		String[] selectionArgs = new String[]{pAccountNumber , pSiteNumber};
		String sortOrder = null;

		Cursor cursor = contentResolver.query(BusinessAccountView.uri, BusinessAccountView.columns, selection, selectionArgs, sortOrder);

		final boolean exists = cursor.getCount() > 0;
		cursor.close();

		return exists;
	}

	/**
	 * Gives four label/value pairs taken from the first linked business row, or null when the
	 * account has no linked row; the cursor is closed in the finally block on every path.
	 */
	public static String[][] getAccountSummaryRows(int pAccountId, Context pContext) {
		Cursor cursor = getAccountLinkedCursor(pContext, pAccountId);
		try {
			final String[][] summaryRows;
			if(cursor.moveToFirst()){

				// getAccountType opens and closes a second cursor on the Account table to decide
				// which row layout to use.
				AccountType accountType = getAccountType(pContext, pAccountId);
				// Gas accounts show columns 9, 10 and 11 after the account number; every other
				// type uses columns 9, 10 and 12 with the meter id and supply number labels.
				if (accountType.isGas()) {

					summaryRows=new String[][] {
						{
							pContext.getString(R.string.bgb_add_account_number_label),
							cursor.getString(1)
						},
						{
							pContext.getString(R.string.bgb_add_site_number_label),
							cursor.getString(9)
						},
						{
							pContext.getString(R.string.bgb_add_meter_serial_no_label),
							cursor.getString(10)
						},
						{
							pContext.getString(R.string.bgb_add_meter_point_ref_label),
							cursor.getString(11)
						}
					};

				} else {
					summaryRows=new String[][] {
						{
							pContext.getString(R.string.bgb_add_account_number_label),
							cursor.getString(1)
						},
						{
							pContext.getString(R.string.bgb_add_site_number_label),
							cursor.getString(9)
						},
						{
							pContext.getString(R.string.bgb_add_meter_id_label),
							cursor.getString(10)
						},
						{
							pContext.getString(R.string.bgb_add_supply_number),
							cursor.getString(12)
						}
					};
				}
			} else {
				summaryRows=null;
			}
			return summaryRows;
		} finally {
			cursor.close();
		}

	}

	// /////////////////////////////////////////////////
	// Private methods.
	// /////////////////////////////////////////////////

	private static List<Integer> getAccountIdsByTypes(Context pContext, AccountType[] pTypes) {

		// Builds an OR of type matches, one placeholder per requested type; for COMBINED,
		// ELECTRICITY and GAS the selection becomes "type=?  OR type=?  OR type=? " with their
		// three labels bound in order.
		List<Integer> result = new ArrayList<Integer>();

		final ContentResolver contentResolver = pContext.getContentResolver();


		String selectionArgs[] = new String[pTypes.length];
		StringBuffer selection = new StringBuffer();

		for (int ii = 0; ii < selectionArgs.length; ii++) {
			selectionArgs[ii] = pTypes[ii].getLabel();
			selection.append("type=? ");
			if (ii < selectionArgs.length - 1) selection.append(" OR ");
		}

		// Only the _id column is fetched, so column 0 below is always the account id.
		Cursor cursor = contentResolver.query(Account.uri, new String[]{"_id"}, selection.toString(), selectionArgs, null);
		TestLog.debug("AccountHelper", " ****** Cursor Count at Get AccountIds ******* " + cursor.getCount());
		try {
			if (cursor.moveToFirst()) {
				do {
					TestLog.debug("AccountHelper", " ****** Account Id at Get AccountIds ******* " + cursor.getInt(0));
					result.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * The result keeps accounts with a null status and accounts whose status label maps to
	 * anything other than NEW or CLOSED.
	 */
	private static List<Integer> getActiveAccountIdsByTypes(Context pContext, AccountType[] pTypes) {

		List<Integer> accountIDList = new ArrayList<Integer>();

		final ContentResolver contentResolver = pContext.getContentResolver();


		// The argument array has a fixed length of 3, so pTypes must hold at least three entries
		// and only the first three are matched; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		String selectionArgs[] = new String[3];
		StringBuffer selection = new StringBuffer();

		for (int ii = 0; ii < selectionArgs.length ; ii++) {
			selectionArgs[ii] = pTypes[ii].getLabel();
			selection.append("type=? ");
			if (ii < selectionArgs.length - 1) selection.append(" OR ");
		}

		Cursor cursor = contentResolver.query(Account.uri, new String[]{"_id", "status"}, selection.toString(), selectionArgs, null);
		TestLog.debug("AccountHelper", " ****** Cursor Count at Get AccountIds ******* " + cursor.getCount());
		try {
			if (cursor.moveToFirst()) {
				do {
					TestLog.debug("AccountHelper", " ****** Account Id at Get AccountIds ******* " + cursor.getInt(0));

					final String accountStatus = cursor.getString(1);


					// A null status is accepted before fromLabel is called, so such accounts count
					// as active.
					if (accountStatus == null || (Account.AccountStatus.fromLabel(accountStatus) != Account.AccountStatus.NEW && Account.AccountStatus.fromLabel(accountStatus) != Account.AccountStatus.CLOSED)) {
						accountIDList.add(cursor.getInt(0));
					}
				} while (cursor.moveToNext());
			}

		} finally {
			cursor.close();

		}

		return accountIDList;
	}

	/**
	 * Fetches the ids for the given types and then asks getAccountSubType for each one, which runs
	 * a further contract query per row while this cursor is still open.
	 */
	private static List<Integer> getNonPrepayAccountIdsByTypes(Context pContext, AccountType[] pTypes) {

		List<Integer> result = new ArrayList<Integer>();

		final ContentResolver contentResolver = pContext.getContentResolver();


		// As in getActiveAccountIdsByTypes, the fixed length of 3 means pTypes needs at least
		// three entries and any beyond the third are ignored.
		String selectionArgs[] = new String[3];
		StringBuffer selection = new StringBuffer();

		for (int ii = 0; ii < selectionArgs.length; ii++) {
			selectionArgs[ii] = pTypes[ii].getLabel();
			selection.append("type=? ");
			if (ii < selectionArgs.length - 1) selection.append(" OR ");
		}

		Cursor cursor = contentResolver.query(Account.uri, new String[]{"_id"}, selection.toString(), selectionArgs, null);
		TestLog.debug("AccountHelper", " ****** Cursor Count at Get AccountIds ******* " + cursor.getCount());
		try {
			if (cursor.moveToFirst()) {
				do {

					int accountId = cursor.getInt(0);

					TestLog.debug("AccountHelper", " ****** Account Id at Get AccountIds ******* " + cursor.getInt(0));

					AccountType subAccountType = AccountHelper.getAccountSubType(pContext,accountId);

					TestLog.debug("AccountHelper", " Account Sub Type :  " + subAccountType.toString() );

					// An account with no contract row gets the GAS default from getAccountSubType
					// and is therefore kept.
					if( subAccountType != AccountType.PREPAY && subAccountType != AccountType.PP_PSER) {

						result.add(cursor.getInt(0));
					}

				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Same selection building as getAccountIdsByTypes but on account_sub_type, reading account_fk
	 * from the contract table; each matching contract row adds one entry.
	 */
	private static List<Integer> getAccountIdsBySubTypes(Context pContext, AccountType[] pTypes) {

		List<Integer> result = new ArrayList<Integer>();

		final ContentResolver contentResolver = pContext.getContentResolver();


		String selectionArgs[] = new String[pTypes.length];
		StringBuffer selection = new StringBuffer();

		for (int ii = 0; ii < selectionArgs.length; ii++) {
			selectionArgs[ii] = pTypes[ii].getLabel();
			selection.append("account_sub_type=? ");
			if (ii < selectionArgs.length - 1) selection.append(" OR ");
		}

		Cursor cursor = contentResolver.query(ContractAccount.uri, new String[]{"account_fk"}, selection.toString(), selectionArgs, null);
		TestLog.debug("AccountHelper", " ****** Cursor Count at Get AccountIds ******* " + cursor.getCount());
		try {
			if (cursor.moveToFirst()) {
				do {
					TestLog.debug("AccountHelper", " ****** Account Id at Get AccountIds ******* " + cursor.getInt(0));
					result.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return result;
	}



	/**
	 * Combines AddressHelper's lookup and formatting of the account's address; no Context is
	 * needed here because AddressHelper resolves it itself.
	 */
	public static String getAccountDisplayName(int pAccountId) {

		return AddressHelper.formatAddress(AddressHelper.getAddressByAccount(pAccountId));


	}

	/**
	 * Counts the contract rows for the account: more than one gives COMBINED, while zero or one
	 * gives SINGLE.
	 */
	public static ContractType getContractType(Context pContext, int pAccountId) {
		Cursor cursor = getContractAccountsCursor(pContext, pAccountId);
		ContractType type = ContractType.SINGLE;
		if (cursor.getCount() > 1) {
			type = ContractType.COMBINED;
		}
		cursor.close();
		return type;
	}


	/**
	 * Pull back the account status.
	 *
	 * @param pContext   the context it belongs to
	 * @param pAccountId the account's id
	 * @return Account status, active, new or closed
	 */
	public static Account.AccountStatus getAccountStatus(Context pContext, Integer pAccountId) {
		// Starts from ACTIVE so that a missing row or an unrecognised status label both report
		// ACTIVE.
		Account.AccountStatus result = Account.AccountStatus.ACTIVE;
		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] projection = {"status", "status_code"};
		String selection = "_id=?";
		String[] selectionArgs = {Integer.toString(pAccountId)};
		String sortOrder = null;

		Cursor cursor = contentResolver.query(Account.uri, projection, selection, selectionArgs, sortOrder);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = Account.AccountStatus.fromLabel(cursor.getString(0));
				if (result == null) {
					result = Account.AccountStatus.ACTIVE;
				}

				// The status code column overrides the label: a stored -2005 yields CLOSED
				// whatever the status label says, and any other code leaves the label result.
				int accountStatusCode = 0;
				if (cursor.getString(1) != null) {
					// Unlike parseStatusCode, a non-numeric status_code here is not caught and
					// Integer.parseInt throws NumberFormatException to the caller.
					accountStatusCode = Integer.parseInt(cursor.getString(1));
				}

				if (accountStatusCode == -2005) result = Account.AccountStatus.CLOSED;

			}

			cursor.close();
		}
		return result;
	}

	/**
	 * Pull back the bill details for the account.
	 *
	 * @param pContext   the context it belongs to
	 * @param pAccountId the account's id
	 * @return Bill Details Cursor
	 */
	public static Cursor getBillDetailsCursor(Context pContext, int pAccountId) {
		// Returns every bill details row for the account, positioned on the first row when one
		// exists; the caller closes it.
		Cursor cursor = null;

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = BillDetails.columns;
		String[] params = {Integer.toString(pAccountId)};

		cursor = contentResolver.query(BillDetails.uri, columns, "account_fk=?", params, null);
		if(!cursor.moveToFirst()) {

			TestLog.warning("AccountHelper", new StringBuilder("No bill details for accountId: ").append(pAccountId).toString());
		}
		return cursor;
	}

	/**
	 * Pull back the bill meter reads for the bill details, newest first.
	 *
	 * @param pContext the context it belongs to
	 * @param pId      the id of the bill details
	 * @param pType    the Account Type ( gas/ elec, dual fuel )
	 * @return Bill Meter Read Cursor
	 */
	public static Cursor getLatestBillDetails(Context pContext, int pId, AccountType pType, final RegisterType pRegisterType) {
		// Filters meter reads by bill details id, energy type label and register code, newest
		// first by date_long.
		Cursor cursor = null;

		final ContentResolver contentResolver = pContext.getContentResolver();
		RegisterType registerType = pRegisterType;

		// A null register type is treated as SINGLE so that the register placeholder always gets a
		// value.
		if (registerType == null) {
			registerType = RegisterType.SINGLE;
		}

		String[] params = {Integer.toString(pId), pType.getLabel(), registerType.getCode()};
		String[] columns = BillMeterRead.columns;

		cursor = contentResolver.query(BillMeterRead.uri, columns, "bill_details_fk=? and energy_type=? and register=?", params, "date_long DESC");
		if(!cursor.moveToFirst()) {

			TestLog.warning("AccountHelper", "No bill details for bill details id: " + pId + " and type " + pType);
		}

		return cursor;
	}


	/**
	 * Pull back the contract accounts for the account.
	 *
	 * @param pContext   the context it belongs to
	 * @param pAccountId the account for which data is required
	 * @return Contract Accounts Cursor
	 */
	public static Cursor getContractAccountsCursor(Context pContext, int pAccountId) {
		// Rows of the contract table for the account; getContractType counts these rows to tell
		// single from combined contracts.
		Cursor cursor = null;

		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns = ContractAccount.columns;

		String[] params = {Integer.toString(pAccountId)};

		cursor = contentResolver.query(ContractAccount.uri, columns, "account_fk=?", params, null);
		if (!cursor.moveToFirst()) {
			TestLog.warning("AccountHelper", new StringBuilder("No contract accounts for accountId: ").append(pAccountId).toString());
		}
		return cursor;
	}

	/**
	 * Get the homecare docs for an account, newest first, at most 50.
	 *
	 * @param pContext   the context it belongs to
	 * @param pAccountId the account's id
	 * @return Homecare Docs Cursor
	 */
	public static Cursor getHomecareDocsCursor(Context pContext, int pAccountId) {
		// Appends "DESC LIMIT 50" to the sort order, so the provider must pass the order string
		// straight into its SQL for the limit to apply.
		Cursor cursor = null;

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = HomecareDocs.columns;
		String[] params = {Integer.toString(pAccountId)};
		String oderBy = "date";


		cursor = contentResolver.query(HomecareDocs.uri, columns, "account_fk=?", params, oderBy+" DESC LIMIT 50");
		if(!cursor.moveToFirst()) {

			TestLog.warning("AccountHelper", new StringBuilder("No Homecare Docs for accountId: ").append(pAccountId).toString());
		}
		return cursor;
	}

	/**
	 * Matches both account_fk and the type label, so each account has at most one row per type
	 * unless the table holds duplicates.
	 */
	public static Cursor getContractAccountCursorByType(Context pContext, int pAccountId, AccountType pAccountType) {
		Cursor cursor = null;

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = ContractAccount.columns;
		String[] params = {Integer.toString(pAccountId), pAccountType.getLabel()};

		cursor = contentResolver.query(ContractAccount.uri, columns, "account_fk=? AND type=?", params, null);
		if(!cursor.moveToFirst()) {
			TestLog.warning("AccountHelper", new StringBuilder("No contract account for accountId: ").append(pAccountId).append(" accountType: ").append(pAccountType).toString());
		}
		return cursor;
	}


	/**
	 * A missing row gives ACCOUNT_CODE_PASS, while a row whose account_code is null gives null, so
	 * callers must handle both.
	 */
	public static Account.AccountCode getAccountCode(Context pContext, Integer pAccountId) {
		Account.AccountCode result = Account.AccountCode.ACCOUNT_CODE_PASS;

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] projection = {"account_code"};
		String selection = "_id=?";
		String[] selectionArgs = {Integer.toString(pAccountId)};
		String sortOrder = null;

		Cursor cursor = contentResolver.query(Account.uri, projection, selection, selectionArgs, sortOrder);

		if (cursor.moveToFirst()) {

			final String accCode = cursor.getString(0);
			if (accCode == null) {
				cursor.close();
				return null;
			}
			// Maps the stored codes 0 to -7 onto the eight AccountCode constants; any other number
			// keeps the ACCOUNT_CODE_PASS default, and non-numeric text makes parseInt throw.
			switch (Integer.parseInt(accCode)) {
				case 0:
					result = Account.AccountCode.ACCOUNT_CODE_PASS;
					break;
				case -1:
					result = Account.AccountCode.ACCOUNT_CODE_FAIL_GAD;
					break;
				case -2:
					result = Account.AccountCode.ACCOUNT_CODE_FAIL_GMD;
					break;
				case -3:
					result = Account.AccountCode.ACCOUNT_CODE_FAIL_GAD_GMD;
					break;
				case -4:
					result = Account.AccountCode.ACCOUNT_CODE_FAIL_TRANSACTION;
					break;
				case -5:
					result = Account.AccountCode.ACCOUNT_CODE_FAIL_GAD_TRANSACTION;
					break;
				case -6:
					result = Account.AccountCode.ACCOUNT_CODE_FAIL_GMD_TRANSACTION;
					break;
				case -7:
					result = Account.AccountCode.ACCOUNT_CODE_FAIL_GAD_GMD_TRANSACTION;


			}

		}

		cursor.close();

		return result;
	}

	/**
	 * Returns column 0 of the first contract row matching the account and the raw type string, or
	 * -1 when none matches.
	 */
	public static int getContractAccountIdByType(Context pContext, int pAccountId, String pAccountType) {
		int contractId = -1;

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = ContractAccount.columns;
		String[] params = {Integer.toString(pAccountId), pAccountType};

		Cursor cursor = contentResolver.query(ContractAccount.uri, columns, "account_fk=? AND type=?", params, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					contractId = cursor.getInt(0);
				}
			}finally {
				cursor.close();
			}
		}
		cursor.close();
		return contractId;
	}

	/**
	 * Queries the Account table with the where clause that TableQueryHelper builds for _id instead
	 * of the item Uri; the cursor is not moved.
	 */
	public static Cursor getAccountCursorWhere(Context pContext, int pAccountId) {
		Cursor cursor = null;

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = Account.detailColumns;
		String[] params = {Integer.toString(pAccountId)};

		String where = TableQueryHelper.buildWhereClause(new String[]{"_id"});
		cursor = contentResolver.query(Account.uri, columns, where, params, null);

		return cursor;
	}

	/**
	 * Account number is read from column 6 of the detail columns; null when no row exists.
	 */
	public static String getAccountNumber(Context pContext, Integer pAccountId) {
		String result = null;

		Cursor cursor = getAccountCursorById(pContext, pAccountId);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = cursor.getString(6);
				}
			} finally {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Get the account alternative reference.
	 * @param pContext The context
	 * @param pAccountId The account id
	 * @return The String reference
	 */
	public static String getAccountAlternateRef(Context pContext, int pAccountId) {

		// Reads column 11 of the first supply address row for the account, or null when there is
		// none.
		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns = SupplyAddress.columns;

		String[] params = {Integer.toString(pAccountId)};

		String result = null;
		Cursor cursor = contentResolver.query(SupplyAddress.uri, columns, "account_fk=?", params, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = cursor.getString(11);
				}
			} finally {
				cursor.close();
			}
		}
		cursor.close();

		return result;

	}

	/**
	 * Scans supply address rows with exactly the given combined address and returns the first
	 * account id, read from column 1, that is not pClosedAccountId, is not CLOSED and has an
	 * energy type.
	 */
	public static int findOpenAccountId(Context pContext, String pAddressCombined, int pClosedAccountId) {

		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns = SupplyAddress.columns;

		String[] params = {pAddressCombined};

		Cursor cursor = contentResolver.query(SupplyAddress.uri, columns, "address_combined=?", params, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {

					do {

						int id = cursor.getInt(1);


						boolean isSupported = false;
						// getAccountStatus is called twice per row, once for the log and once for
						// the check, and getAccountType adds a third query for accounts that are
						// not closed.
						TestLog.debug("", " Account status: " + getAccountStatus(pContext, id).toString());

						if (getAccountStatus(pContext, id).equals(Account.AccountStatus.CLOSED)) {

							TestLog.debug("", " Account status: Closed ");
							isSupported = false;

						} else {
							final AccountType type = getAccountType(pContext, id);
							switch (type){
								case COMBINED:
								case ELECTRICITY:
								case GAS:
									isSupported = true;
									break;

								default:
									isSupported = false;
							}

						}
						// The excluded id is checked after the status and type lookups, so those
						// queries also run for the skipped account.
						if ( id != pClosedAccountId ) {

							if ( isSupported ) {

								return id;
							}

						}

						TestLog.debug("", " Result 1 : -1");

					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		cursor.close();

		TestLog.debug("", " Result 2 : -1");
		// -1 means no supported open account shares that address, including when the address has
		// no rows at all.
		return -1;

	}


	/**
	 * Convenience method to get all the account ids to check if there is a exist account
	 * @param pContext the context.
	 * @return The list
	 */
	public static List<Integer> getAllAccountIds(Context pContext) {
		// Reads every _id in the Account table with no filter, so an empty list means there are no
		// accounts stored.
		List<Integer> result = new ArrayList<Integer>();

		final ContentResolver contentResolver = pContext.getContentResolver();

		Cursor cursor = contentResolver.query(Account.uri, new String[]{"_id"}, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				result.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}


	/**
	 * Convenience method to return appointments cursor.
	 * Exclude any completed jobs that are older than the configured maximum age.
	 *
	 * @param pContext   the context.
	 * @param pAccountId the account id.
	 * @return the appointments cursor.
	 */
	public static Cursor getAppointmentsCursor(Context pContext, int pAccountId) {
		// The maximum age comes from the completed_appointment_max_age_min integer resource, in
		// minutes.
		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns = OpenAppointment.columns;

		String[] params = {Integer.toString(pAccountId)};
		long completedAppointmentMaxAgeMin = pContext.getResources().getInteger(R.integer.completed_appointment_max_age_min);
		// Rows whose slot_type is not 'COMP' are always kept, and COMP rows only when
		// slot_date_millis is later than now minus the age; with an age of 60 the cutoff is now
		// minus 3,600,000 ms.
		String query = "account_fk=? AND ( NOT slot_type='COMP' OR (slot_type='COMP' AND slot_date_millis > " + Long.toString(System.currentTimeMillis() - completedAppointmentMaxAgeMin * 60000L) + " ) )";

		Cursor cursor = contentResolver.query(OpenAppointment.uri, columns, query, params, null);

		return cursor;
	}


	/**
	 * Collects event_id values for the account from the calendar events table; any exception
	 * during the query is swallowed and whatever was gathered so far is returned.
	 */
	public static List<String> getEventIdsForAccount(Context pContext, int pAccountId) {

		List<String> events = new ArrayList<String>();

		Cursor cursor = null;
		try {
			final ContentResolver contentResolver = pContext.getContentResolver();

			String[] projection = {"event_id"};
			String selection = "account_fk=?";
			String[] selectionArgs = {Integer.toString(pAccountId)};

			cursor = contentResolver.query(CalendarEvents.uri, projection, selection, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					events.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}

		return events;

	}

	/**
	 * Removes every calendar events row with this event id, so duplicate rows for one event all
	 * go.
	 */
	public static void deleteEventById(Context pContext, String pEventId) {
		final ContentResolver contentResolver = pContext.getContentResolver();

		String where = "event_id=?";
		String[] selectionArgs = {pEventId};

		contentResolver.delete(CalendarEvents.uri, where, selectionArgs);
	}

	/**
	 * Convenience method to return appointment cursor.
	 *
	 * @param pContext       the context.
	 * @param pAppointmentId the appointment id.
	 * @return the appointment cursor.
	 */
	public static Cursor getAppointmentCursorById(Context pContext, int pAppointmentId) {
		// Selects the appointment by its own _id; the cursor is not moved and the caller must
		// close it.
		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = OpenAppointment.columns;

		String[] params = {Integer.toString(pAppointmentId)};

		String query = "_id=?";

		Cursor cursor = contentResolver.query(OpenAppointment.uri, columns, query, params, null);

		return cursor;
	}


	/**
	 * Pull back all the fault refs linked to the given open appointment id.
	 *
	 * @param pContext   the context it belongs to
	 * @param pAccountId the open appointment id.
	 * @return array of refs, or null if there are none.
	 */
	public static String[] getOpenApptRefs(Context pContext, int pAccountId) {

		// Despite the parameter name, the value is matched against open_appt_fk in the booked
		// fault table.
		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] listFaultReferences = null;
		Cursor listFaultReferencesCursor = contentResolver.query(BookedFault.uri,
			BookedFault.columns,
			"open_appt_fk=?",
			new String[]{Integer.toString(pAccountId)},
			null);

		// A fresh cursor sits before the first row, so moveToNext lands on row 0; the array is
		// sized to the row count and filled from column 3 of each row.
		if (listFaultReferencesCursor.getCount() > 0 && listFaultReferencesCursor.moveToNext()) {
			listFaultReferences = new String[listFaultReferencesCursor.getCount()];
			int referenceIndex = 0;
			do {
				listFaultReferences[referenceIndex] = listFaultReferencesCursor.getString(3);
				referenceIndex++;
			} while (listFaultReferencesCursor.moveToNext());
		}
		listFaultReferencesCursor.close();
		return listFaultReferences;
	}

	/**
	 * Get the booked faults for an open appointment.
	 *
	 * @param pContext   the context it belongs to
	 * @param pAccountId the open appointment id
	 * @return booked faults cursor
	 */
	public static Cursor getOpenAppointmentCursor(Context pContext, int pAccountId) {
		// Returns the booked fault rows for the open appointment id with all BookedFault columns,
		// unmoved.
		Cursor cursor = null;

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = BookedFault.columns;
		String[] params = {Integer.toString(pAccountId)};
		cursor = contentResolver.query(BookedFault.uri, columns, "open_appt_fk=?", params, null);

		return cursor;
	}


	/**
	 * Convenience method to get the appointmentCursor by a work request.
	 *
	 * @param pContext the context.
	 * @param pWR      the work request.
	 * @return the cursor.
	 */
	public static Cursor getWorkRequestCursor(Context pContext, String pWR) {
		// Matches appointments on the work_request column; deleteWorkRequest removes rows by the
		// same column.
		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = OpenAppointment.columns;

		String[] params = {pWR};

		String query = "work_request=?";

		Cursor cursor = contentResolver.query(OpenAppointment.uri, columns, query, params, null);
		return cursor;
	}

	/**
	 * Pull back the accountId by the unique key
	 *
	 * @param pContext    the context it belongs to
	 * @param pAccountKey the unique key for that is associated with the account.
	 * @return the account Id if it was found, otherwise -1.
	 */
	public static int getAccountIdByKey(Context pContext, String pAccountKey) {
		// Only one argument is bound, so the clause built from
		// ProviderColumns.AccountNumberColumns.columns must take exactly one value; column 0 of
		// the first match is returned, or -1.
		int result = -1;
		final ContentResolver contentResolver = pContext.getContentResolver();

		final String where = TableQueryHelper.buildWhereClause(ProviderColumns.AccountNumberColumns.columns);

		final String[] params = {pAccountKey};
		Cursor cursor = contentResolver.query(Account.uri, Account.detailColumns, where, params, null);

		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}

		cursor.close();
		return result;
	}

	/**
	 * The selection is "type!=?  AND type!=? " with the two business labels, so this delete
	 * removes every Account row whose type is neither business label and keeps the business rows.
	 */
	public static void deleteBusinessAccounts(Context pContext) {
		final ContentResolver contentResolver = pContext.getContentResolver();

		final AccountType[] types = { AccountType.BUSINESS_ELECTRICITY, AccountType.BUSINESS_GAS };
		String selectionArgs[] = new String[types.length];
		StringBuffer selection = new StringBuffer();

		for (int ii = 0; ii < selectionArgs.length; ii++) {
			selectionArgs[ii] = types[ii].getLabel();
			selection.append("type!=? ");
			if (ii < selectionArgs.length - 1) selection.append(" AND ");
		}

		int removed = contentResolver.delete(Account.uri, selection.toString(), selectionArgs);
		TestLog.debug("AccountHelper", "Deleted "+removed);
	}


	/**
	 *
	 * Remove record based on the _id from account table;
	 *
	 */
	public static int deleteAccountById(Context aContext, int pId) {

		// Deletes the Account row with this _id and returns the number of rows the provider
		// reports as deleted, 0 when the id is absent.
		final ContentResolver contentResolver = aContext.getContentResolver();

		String where = "_id = ?";
		String[] whereArgs = new String[] {String.valueOf(pId)};

		final int rows = contentResolver.delete(Account.uri, where, whereArgs);

		return rows;

	}


	/**
	 * Convenience method to delete all rows in the database.
	 * @param pContext the context.
	 */
	public static void clearDatabase(Context pContext) {

		// Account rows go first through deleteBusinessAccounts, which keeps those with a business
		// type; every other listed table is then emptied without a filter.
		TestLog.debug("AccountHelper"," *_*_*_*_*_*_*_* Delete All Database *_*_*_*_*_*_*_* ");

		final ContentResolver contentResolver = pContext.getContentResolver();

		// The Account table is not cleared with a null selection here, so accounts typed
		// BUSINESS_ELECTRICITY or BUSINESS_GAS survive this call.
		AccountHelper.deleteBusinessAccounts(pContext);

		contentResolver.delete(Cursors.Appliance.uri, null, null);
		contentResolver.delete(Cursors.ApplianceFault.uri, null, null);
		contentResolver.delete(BookedFault.uri, null, null);
		contentResolver.delete(BillDetails.uri, null, null);
		contentResolver.delete(Cursors.BillDiscount.uri, null, null);
		contentResolver.delete(Cursors.BillAdjustment.uri, null, null);
		contentResolver.delete(BillMeterRead.uri, null, null);
		contentResolver.delete(ContactDetails.uri, null, null);
		contentResolver.delete(ContractAccount.uri, null, null);
		contentResolver.delete(ComparisonData.uri, null, null);
		contentResolver.delete(Consumption.uri, null, null);
		contentResolver.delete(EmergencyContacts.uri, null, null);
		contentResolver.delete(Cursors.LandlordDetails.uri, null, null);
		contentResolver.delete(Cursors.MeterRead.uri, null, null);
		contentResolver.delete(Cursors.NectarAccountSummary.uri, null, null);
		contentResolver.delete(Cursors.NectarTransactionStatus.uri, null, null);
		contentResolver.delete(Cursors.NectarTransactionHistory.uri, null, null);
		contentResolver.delete(OpenAppointment.uri, null, null);
		contentResolver.delete(PaymentHistory.uri, null, null);
		contentResolver.delete(Cursors.Proposition.uri, null, null);
		contentResolver.delete(Cursors.Product.uri, null, null);
		contentResolver.delete(Cursors.PriorityQuestion.uri, null, null);
		contentResolver.delete(PropertyDetails.uri, null, null);
		contentResolver.delete(Cursors.Properties.uri, null, null);
		contentResolver.delete(SupplyAddress.uri, null, null);
		contentResolver.delete(ServiceStatus.uri, null, null);
		contentResolver.delete(SmartPrePayAccountDetails.uri, null, null);
		contentResolver.delete(HomePageMatrix.uri, null, null);
		contentResolver.delete(GiftScnCacheDetails.uri, null, null);
		contentResolver.delete(PrepayPersonalPreference.uri, null, null);
		contentResolver.delete(PrepaySmartTopupHistory.uri, null, null);
		contentResolver.delete(DDCPSSummary.uri, null, null);
		contentResolver.delete(HomecareDocs.uri, null, null);

	}




	/**
	 * Get the payment history of a give account
	 */
	public static Cursor getAccountLinkedRecords(Context pContext, int pAccountId) {

		// Returns payment history rows whose account_fk matches, using the where clause
		// TableQueryHelper builds for that column.
		final ContentResolver contentResolver = pContext.getContentResolver();

		final String where = TableQueryHelper.buildWhereClause(new String[]{"account_fk"});
		final String[] params = { Integer.toString(pAccountId) };

		Cursor cursor = contentResolver.query(PaymentHistory.uri, PaymentHistory.columns, where, params , null);

		return cursor;
	}


	/**
	 * Resolves the account id from the key first; an unknown key yields -1, and the contract query
	 * then returns 0 because no row is found.
	 */
	public static int getContractIdForSerialAndType(Context pContext, String pAccountKey, AccountType pAccountType) {
		final int accountId = AccountHelper.getAccountIdByKey(pContext, pAccountKey);
		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = ContractAccount.columns;
		String[] params = {Integer.toString(accountId), pAccountType.getLabel()};

		final String where = TableQueryHelper.buildWhereClause(new String[]{"account_fk", "type"});
		Cursor cursor = contentResolver.query(ContractAccount.uri, columns, where, params, null);
		// 0 is the not-found value here, unlike getContractAccountIdByType which uses -1.
		int id = 0;
		if (cursor.moveToFirst()) {
			id = cursor.getInt(0);

		}
		cursor.close();

		return id;
	}

	/**
	 * Get the consumption records of a contract account for a period.
	 * @param pContext the context.
	 * @param pAccountId the account id.
	 * @return cursor to consumption table.
	 */
	public static Cursor getConsumptionCursor(Context pContext, int pAccountId, Consumption.ConsumptionPeriod pConsumptionPeriod) {

		// Despite the parameter name, the id is matched against contract_ac_fk, and rows come back
		// oldest first by date(start_date).
		final ContentResolver contentResolver = pContext.getContentResolver();

		final String where = TableQueryHelper.buildWhereClause(new String[]{"contract_ac_fk", "period"});
		final String[] params = new String[]{Integer.toString(pAccountId), pConsumptionPeriod.getLabel()};
		final String orderBy = "date(start_date) ASC";

		Cursor cursor = contentResolver.query(Consumption.uri, Consumption.columns, where, params, orderBy);
		return cursor;
	}

	/**
	 * Get the number of registers read from the contract accounts table.
	 * @param pContext the context.
	 * @param pAccountId the contract account id.
	 * @return true if there is more than one register.
	 */
	public static boolean hasMultipleRegisters(Context pContext, int pAccountId) {
		// Reads num_of_registers from the contract row with this _id; a count of 2 or more gives
		// true, and 0, 1 or no row gives false.
		boolean hasMultipleRegisters = false;

		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns = new String [] {"num_of_registers"};
		String [] params =  {Integer.toString(pAccountId)};

		Cursor cursor = contentResolver.query(ContractAccount.uri, columns, "_id=?" , params, null);
		if (cursor.moveToFirst()) {
			if (cursor.getInt(0) > 1) {
				hasMultipleRegisters = true;
			}
		}
		cursor.close();
		return hasMultipleRegisters;
	}

	/**
	 * Is the consumption data split by day and night readings.
	 * @param pContext the context.
	 * @param pAccountId the consumption record id.
	 * @return true if the record is flagged as day/night
	 */
	public static boolean isDayNight(Context pContext, int pAccountId) {

		// Looks up the Consumption row by its own _id and converts its is_day_night text with
		// Formats.parseBoolean; no row gives false.
		boolean isDayNight = false;

		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns = new String [] {"is_day_night"};
		String [] params =  {Integer.toString(pAccountId)};

		Cursor cursor = contentResolver.query(Consumption.uri, columns, "_id=?" , params , null);
		if (cursor.moveToFirst()) {
			isDayNight = Formats.parseBoolean(cursor.getString(0));
		}
		cursor.close();
		return isDayNight;
	}

	/**
	 * Does the consumption data has monthly period records.
	 * @param pContext the context.
	 * @param pAccountId the contract account id.
	 * @return true if more than one matching record exists
	 */
	public static boolean hasMonthlyRecords(Context pContext, int pAccountId) {
		// The monthly where clause comes from ProviderColumns and must bind the account id as its
		// single argument.
		return countConsumptionRows(pContext, pAccountId, ProviderColumns.ConsumptionColumns.monthlyPeriodWhere);
	}

	/**
	 * Does the consumption data has quarterly period records.
	 * @param pContext the context.
	 * @param pAccountId the contract account id.
	 * @return true if more than one matching record exists
	 */
	public static boolean hasQuarterlyRecords(Context pContext, int pAccountId) {
		// Same count check as hasMonthlyRecords with the quarterly clause.
		return countConsumptionRows(pContext, pAccountId, ProviderColumns.ConsumptionColumns.quarterlyPeriodWhere);
	}

	/**
	 * Returns true only when at least two rows match, so a single monthly or quarterly record
	 * still gives false.
	 */
	private static boolean countConsumptionRows(Context pContext, int pAccountId, String pWhere) {

		boolean exists = false;

		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns = new String [] {"period"};
		String [] params =  { Integer.toString(pAccountId) };

		Cursor cursor = contentResolver.query(Consumption.uri, columns, pWhere, params, null);
		if (cursor.moveToFirst()) {
			if(cursor.getCount() > 1)
				exists = true;

		}
		cursor.close();

		return exists;
	}

	/**
	 * Get the contract account row by its id.
	 * @param pContext the context.
	 * @param pAccountId the contract account id.
	 * @return contract account cursor.
	 */
	public static Cursor getRegisterCursorById(Context pContext, int pAccountId) {
		// Returns the contract account row selected by its own _id, with every ContractAccount
		// column and unmoved.
		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = ContractAccount.columns;
		String[] params = {Integer.toString(pAccountId)};
		final String where = "_id=?";
		Cursor cursor = contentResolver.query(ContractAccount.uri, columns, where , params, null);

		return cursor;
	}

	/**
	 * Removes every open appointment row with this work request value.
	 */
	public static void deleteWorkRequest(Context pContext, String pWR) {

		final ContentResolver contentResolver = pContext.getContentResolver();
		String where = "work_request=?";
		String[] selectionArgs = { pWR };

		contentResolver.delete(OpenAppointment.uri, where, selectionArgs);
	}

	/**
	 * Uses getAppointmentsCursor, so completed appointments older than the configured age do not
	 * count.
	 */
	public static boolean hasAppointments(Context pContext, int pAccountId) {
		Cursor cursor = getAppointmentsCursor(pContext, pAccountId);
		boolean hasAppointments = cursor.getCount() > 0;
		cursor.close();
		return hasAppointments;
	}

	/**
	 * An id of 0 or less lists every contact at drill-down level 1; a positive id also requires
	 * contact_ref_id to equal it.
	 */
	public static List<EmergencyContact> getEmergencyContacts(Context pContext, int pAccountId) {
		List<EmergencyContact> results = new ArrayList<EmergencyContact>();

		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns;
		String[] params;
		if (pAccountId <= 0) {
			columns = new String[]{"contact_drill_down_level"};
			params = new String[]{Integer.toString(1)};
		} else {
			columns = new String[]{"contact_drill_down_level", "contact_ref_id"};
			params = new String[]{Integer.toString(1), Integer.toString(pAccountId)};
		}


		// The params arrays above list their values in the same order as the column names passed
		// here.
		final String where = TableQueryHelper.buildWhereClause(columns);

		Cursor cursor = contentResolver.query(EmergencyContacts.uri, EmergencyContacts.columns, where, params , null);

		if (cursor.moveToFirst()) {
			do {
				// Columns 0 to 6 of EmergencyContacts.columns fill the contact in order: id,
				// title, caption, number, detail, sort order and icon resource id.
				EmergencyContact item = new EmergencyContact();
				item.setId(cursor.getInt(0));
				item.setTitle(cursor.getString(1));
				item.setCaption(cursor.getString(2));
				item.setNumber(cursor.getString(3));
				item.setDetail(cursor.getString(4));
				item.setSortOrder(cursor.getInt(5));
				item.setIconResId(cursor.getInt(6));
				results.add(item);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return results;
	}

	/**
	 * Convenience method to get a contact detail name.
	 * @param pContext the context.
	 * @param pId the id.
	 * @return the name.
	 */
	public static String getEmergencyContactName(Context pContext, int pId) {
		// Returns column 1 of the contact row with this _id, or an empty string when none exists.
		String result = "";

		final ContentResolver contentResolver = pContext.getContentResolver();
		String[] columns = EmergencyContacts.columns;
		String[] params = new String[] { Integer.toString(pId) };

		Cursor cursor = contentResolver.query(EmergencyContacts.uri, columns, "_id=?" , params , null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(1);
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns property details rows whose contract_acc_fk matches, unmoved;
	 * hasContractAccountRecord runs the same query only to test for a row.
	 */
	public static Cursor getContractAccountRecordsCursor(Context pContext, int pAccountId) {
		final ContentResolver contentResolver = pContext.getContentResolver();
		final String where = "contract_acc_fk=?";
		final String[] params = {Integer.toString(pAccountId)};
		return contentResolver.query(PropertyDetails.uri, PropertyDetails.columns, where, params , null);
	}

	/**
	 * True when at least one property details row references the contract account.
	 */
	public static boolean hasContractAccountRecord(Context pContext, int pAccountId) {
		final ContentResolver contentResolver = pContext.getContentResolver();
		final String where = "contract_acc_fk=?";
		final String[] params = {Integer.toString(pAccountId)};
		Cursor cursor = contentResolver.query(PropertyDetails.uri, PropertyDetails.columns, where, params , null);
		final boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}

	/**
	 * Same contract_acc_fk filter as getContractAccountRecordsCursor, but on the comparison data
	 * table.
	 */
	public static Cursor getContractRecordsCursor(Context pContext, int pAccountId) {
		final ContentResolver contentResolver = pContext.getContentResolver();
		final String where = "contract_acc_fk=?";
		final String[] params = {Integer.toString(pAccountId)};
		return contentResolver.query(ComparisonData.uri, ComparisonData.columns, where, params , null);
	}

	/**
	 * Get the secondary account ref if there is one.
	 * @param pContext the context.
	 * @param pAccountId the account id.
	 * @return the secondary reference or "" if not found
	 */
	public static String getAccountSecondaryRef(Context pContext, int pAccountId) {
		// Reads column 2 of the first contact details row for the account.
		String ref = "";
		final ContentResolver contentResolver = pContext.getContentResolver();
		final String where = "account_fk=?";
		final String[] params = {Integer.toString(pAccountId)};
		Cursor cursor = contentResolver.query(ContactDetails.uri, ContactDetails.columns, where, params , null);
		try {
			if (cursor.moveToFirst()) {
				ref = cursor.getString(2);
			}
		} finally {
			cursor.close();
		}
		return ref;
	}

	/**
	 * Removes every open appointment row for the account, with no age or slot type filter.
	 */
	public static void deleteAppointmentsForAccount(Context pContext, int pAccountId) {
		final ContentResolver contentResolver = pContext.getContentResolver();
		String where = "account_fk=?";
		String[] selectionArgs = {Integer.toString(pAccountId)};

		contentResolver.delete(OpenAppointment.uri, where, selectionArgs);
	}

	/**
	 * The service-wide record: a null account id makes getServiceRowId look for the row with id_fk
	 * IS NULL.
	 */
	public static void recordServiceStatus(Context pContext, Service.Name pServiceName, Service.Status pServiceStatus) {
		writeServiceStatus(pContext, pServiceName, pServiceStatus, null, null);
	}

	public static void recordServiceStatusWithMessage(Context pContext, Service.Name pServiceName, Service.Status pServiceStatus, String pMsg) {
		writeServiceStatus(pContext, pServiceName, pServiceStatus, pMsg, null);
	}

	public static void recordServiceStatusForId(Context pContext, Service.Name pServiceName, Service.Status pServiceStatus, Integer aAccountId) {
		writeServiceStatus(pContext, pServiceName, pServiceStatus, null, aAccountId);
	}

	/**
	 * An unknown account key returns without writing anything; the error code is stored in the
	 * message column.
	 */
	public static void recordServiceStatusForAccount(Context pContext, Service.Name pServiceName, Service.Status pServiceStatus, String pAccountKey, String pErrorCode) {
		int accountId = getAccountIdByKey(pContext, pAccountKey);
		if (accountId == -1) return;
		writeServiceStatus(pContext, pServiceName, pServiceStatus, pErrorCode, accountId);
	}

	/**
	 * Writes one row per service and account pair, updating it when getServiceRowId finds one and
	 * inserting it otherwise.
	 */
	public static void writeServiceStatus(Context pContext, Service.Name pServiceName, Service.Status pServiceStatus, String pLabel, Integer aAccountId) {

		long requestTs = System.currentTimeMillis();
		// last_successful_request is set only for SUCCESS, and any other status writes null, so an
		// update replaces an earlier success time with null.
		Long successTs = pServiceStatus == Service.Status.SUCCESS ? requestTs : null;

		ContentValues values = new ContentValues();

		// Service name and status are stored as enum ordinals, so reordering either enum changes
		// what existing rows mean.
		values.put("service_enum", pServiceName.ordinal());
		values.put("name", pServiceName.name());
		values.put("status", pServiceStatus.ordinal());
		values.put("message", pLabel);
		values.put("id_fk", aAccountId);
		values.put("last_request", requestTs);
		values.put("last_successful_request", successTs);

		//check whether row already exists, if it does update it, otherwise insert it
		final int rowId = getServiceRowId(pContext, pServiceName, aAccountId);
		if (rowId == 0) {
			insertServiceRecord(pContext, values);
		} else {
			updateServiceRecord(pContext, rowId, values);
		}

	}

	/**
	 * Get the table row id if the service/account combination has been logged already, otherwise return 0.
	 *
	 * @param aAccountId Might be null!
	 * @return the rowId, or else 0 if not found
	 */
	private static int getServiceRowId(Context pContext, Service.Name pServiceName, Integer aAccountId) {
		// Returns column 0 of the first matching status row; 0 signals that no row exists, which
		// writeServiceStatus uses to choose insert.
		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] projection = ServiceStatus.columns;
		String selection;
		String[] selectionArgs;

		if (aAccountId != null) {
			selection = "service_enum = ? AND id_fk" + " = ?";
			selectionArgs = new String[]{Integer.toString(pServiceName.ordinal()), Integer.toString(aAccountId)};
		} else {
			// SQL "= ?" never matches NULL, so the service-wide row needs IS NULL and one fewer
			// argument.
			selection = "service_enum = ? AND id_fk" + " IS NULL";
			selectionArgs = new String[]{Integer.toString(pServiceName.ordinal())};
		}
		Cursor cursor = contentResolver.query(ServiceStatus.uri, projection, selection, selectionArgs, null);

		int id = 0;

		if (cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}

		cursor.close();

		return id;
	}

	/**
	 * Get the last recorded service status.
	 * @return the service status, or null if it hasn't been called
	 */
	public static Service.Status getServiceStatus(Context pContext, Service.Name pServiceName) {
		// Reads the service-wide record through getServiceStatusForId with a null account id.
		return getServiceStatusForId(pContext, pServiceName, null);
	}

	/**
	 * Get the last recorded service status for this id
	 * @return the service status, or null if it hasn't been called
	 */
	public static Service.Status getServiceStatusForId(Context pContext, Service.Name pServiceName, Integer pAccountId) {
		// getServiceRecord inserts a NOT_REQUESTED row when none exists, so a first read usually
		// gives NOT_REQUESTED; null comes back only when no row can be read even after that
		// insert.
		Service service = getServiceRecord(pContext, pServiceName, pAccountId);
		return service != null ? service.getStatus() : null;
	}

	/**
	 * Get the last recorded service status message.
	 */
	public static String getServiceMessage(Context pContext, Service.Name pServiceName) {
		// Service-wide variant of getServiceMessageForId.
		return getServiceMessageForId(pContext, pServiceName, null);
	}

	/**
	 * Get the last recorded service status message
	 */
	public static String getServiceMessageForId(Context pContext, Service.Name pServiceName, Integer pAccountId) {
		// The message is the label column written by writeServiceStatus, which holds the error
		// code for recordServiceStatusForAccount.
		Service service = getServiceRecord(pContext, pServiceName, pAccountId);
		return service != null ? service.getLabel() : null;
	}

	/**
	 * Get the last recorded service status
	 *
	 * @return the service
	 */
	public static Service getService(Context pContext, Service.Name pServiceName) {
		// Service-wide variant of getServiceRecord; reading it can insert a NOT_REQUESTED row.
		return getServiceRecord(pContext, pServiceName, null);
	}

	/**
	 * Get the last recorded service status, recording it as not requested when missing.
	 * @return the service
	 */
	public static Service getServiceRecord(Context pContext, Service.Name pServiceName, Integer pAccountId) {
		// Looks up the row id, creates the row as NOT_REQUESTED when it is missing, then reads the
		// row by _id to build the Service.
		int rowId = getServiceRowId(pContext, pServiceName, pAccountId);
		if (rowId == 0) {
			recordServiceStatusForId(pContext, pServiceName, Service.Status.NOT_REQUESTED, pAccountId);
			rowId = getServiceRowId(pContext, pServiceName, pAccountId);
		}

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] projection = ServiceStatus.columns;
		String selection = "_id = ?";
		String[] selectionArgs = new String[]{Integer.toString(rowId)};

		Cursor cursor = contentResolver.query(ServiceStatus.uri, projection, selection, selectionArgs, null);

		Service service = null;

		try {
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					// Status comes from column 3, label from 4, last request time from 6 and last
					// success time from 7 of ServiceStatus.columns.
					int status = cursor.getInt(3);
					String label = cursor.getString(4);
					long lastRequested = cursor.getLong(6);
					long lastSuccess = cursor.getLong(7);

					service = new Service (
							pServiceName,
							Service.Status.fromOrdinal(status),
							label,
							pAccountId,
							lastRequested,
							lastSuccess
					);

				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return service;
	}

	private static void insertServiceRecord(Context pContext, ContentValues pContentValues) {
		final ContentResolver contentResolver = pContext.getContentResolver();
		contentResolver.insert(ServiceStatus.uri, pContentValues);
	}

	private static void updateServiceRecord(Context pContext, int pRowId, ContentValues pContentValues) {
		final ContentResolver contentResolver = pContext.getContentResolver();
		String where = "_id = ?";
		String[] whereArgs = new String[] {Integer.toString(pRowId)};
		contentResolver.update(ServiceStatus.uri, pContentValues, where, whereArgs);
	}

	/**
	 * Delete the service records with the given service name.
	 */
	public static void deleteServiceRecords(Context pContext, Service.Name pServiceName) {

		// Matches the name column, so rows for this service are removed for every account id as
		// well as the service-wide row.
		final ContentResolver contentResolver = pContext.getContentResolver();
		String selection = "name=?";
		String[] selectionArgs = { pServiceName.name() };
		contentResolver.delete(ServiceStatus.uri, selection, selectionArgs);

	}

	/**
	 * Only the service-wide row, with id_fk IS NULL, is reset: its last_request becomes 0, and
	 * when no such row exists nothing is written.
	 */
	public static void resetServiceRequestTime(Context pContext, Service.Name pServiceName) {

		ContentValues values = new ContentValues();
		values.put("service_enum", pServiceName.ordinal());
		values.put("last_request", 0);

		final int rowId = getServiceRowId(pContext, pServiceName, null);
		if (rowId > 0) {
			updateServiceRecord(pContext, rowId, values);
		}
	}

	/**
	 * Returns the UCRN of the account that was passed to it.
	 * @return ucrn for account
	 */
	public static String getAccountUcrn(Context pContext, int pAccountId) {
		// Returns column 2 of the account detail row, or an empty string when the account is
		// missing.
		String result = "";

		Cursor cursor = getAccountCursorById(pContext, pAccountId);
		TestLog.debug("AccountHelper"," CURSOR ------ : "+cursor);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					TestLog.debug("AccountHelper"," cursor.moveToFirst() ");
					result = cursor.getString(2);
				}
			} finally {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns ONLY a SINGLE UCRN number of the first residential account that the user has.
	 * @return ucrn for the first residential account
	 */
	public static String getResidentialUcrn(Context pContext) {
		// The loop reads element 0 on each pass, so the result is the UCRN of the first
		// residential account, or "" when there are none.
		List<Integer> residentialAccountIds = getResidentialAccountIds(pContext);
		int sizeOfList = residentialAccountIds.size();
		String sReturned = "";

		for (int i=0; i<sizeOfList; i++){
			int randomAccountID = residentialAccountIds.get(0);
			sReturned = AccountHelper.getAccountUcrn(pContext, randomAccountID);
			TestLog.debug("AccountHelper"," UCRN NUMBER using Residential ids : "+sReturned);
		}
		return sReturned;
	}



	/**
	 * Returns getAccountNumber for each residential account id, in list order; an entry is null
	 * when its account row cannot be read.
	 */
	public static String [] getResidentialUcrns(Context pContext) {
		List<Integer> residentialAccountIds = AccountHelper.getResidentialAccountIds(pContext);
		int sizeOfList = residentialAccountIds.size();
		String acctids[] = new String[sizeOfList];

		for(int i=0; i<sizeOfList; i++) {

			acctids[i] = AccountHelper.getAccountNumber(pContext, residentialAccountIds.get(i));
		}

		return acctids;
	}










	/**
	 * Overwrites the static moduleKey with the tile's activity name; it is not cleared elsewhere.
	 */
	public static void setModuleKey(ModuleTile pTile){

		 moduleKey = pTile.getActivityFQN();

	}




	/**
	 * Every Account row with the list columns, unfiltered and unsorted; the caller closes it.
	 */
	public static Cursor getAllAccountsCursor(Context pContext) {
		return pContext.getContentResolver().query(Account.uri, Account.listColumns, null, null, null);
	}


	/**
	 *  Get tile position from the position.
	 * @return the position, or -1 if not found
	 */
	public static int getTilePosition(final Context pContext, final String pTileId) {


		// Parses the stored tile_position text with Integer.parseInt, so a non-numeric position
		// throws; -1 means no tile has that id.
		final ContentResolver contentResolver = pContext.getContentResolver();
		final String[] columns = new String []{"tile_position"};
		final String [] params =  {pTileId};

		int tilePosition = -1;

		Cursor cursor = contentResolver.query(HomePageMatrix.uri, columns, "tile_id=?" , params, null);

		if (cursor.moveToFirst()) {

			tilePosition = Integer.parseInt(cursor.getString(0));

			TestLog.debug("AccountHelper", " ************* tile position *********** : "+ tilePosition);
		}

		cursor.close();

		return tilePosition;

	}

	/**
	 * Check whether the account sub type is PREPAY or PP_PSER.
	 */
	public static boolean isPrepayAccount(Context pContext, int pAccountId) {

		// True when getAccountSubType returns PREPAY or PP_PSER; an account with no contract row
		// gets GAS and so gives false.
		boolean isAccountSmartMeter = false;

		AccountType subAccountType = AccountHelper.getAccountSubType(pContext, pAccountId);

		TestLog.debug("AccountHelper", " isPrepaySmartAccountById : "+pAccountId+ " subAccountType : "+subAccountType.getLabel());

		if( subAccountType == AccountType.PREPAY || subAccountType == AccountType.PP_PSER) {

			isAccountSmartMeter = true;
		}

		return isAccountSmartMeter;
	}

	/**
	 * Check if the account sub type is PREPAY_DUMB or PP_DUMB_PSER.
	 */
	public static boolean isPrepayDumbAccount(Context pContext, int pAccountId) {

		// True for PREPAY_DUMB or PP_DUMB_PSER sub types; like isPrepayAccount it runs one
		// contract query.
		boolean isDumbAccount = false;

		final AccountType subAccountType = AccountHelper.getAccountSubType(pContext, pAccountId);

		TestLog.debug("AccountHelper", " isPrepayDumbAccountById : "+pAccountId+ " subAccountType : "+subAccountType.getLabel());

		if( subAccountType == AccountType.PREPAY_DUMB || subAccountType == AccountType.PP_DUMB_PSER ) {

			isDumbAccount = true;
		}

		return isDumbAccount;
	}

	/**
	 * Reads column 2 of the smart prepay details row for the account, or null when the account has
	 * none.
	 */
	public static String getSmartCardNumber(Context pContext, int pAccountId) {

		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = SmartPrePayAccountDetails.columns;

		String[] params = {Integer.toString(pAccountId)};

		Cursor cursor = contentResolver.query(SmartPrePayAccountDetails.uri, columns, "account_fk=?", params, null);

		if(!cursor.moveToFirst()) {
			TestLog.warning("AccountHelper", new StringBuilder("Failed to move to first Row of Account Cursor for id: ").append(pAccountId).toString());
		}

		String smartCardNumber = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {

					smartCardNumber = cursor.getString(2);
				}
			} finally {
				cursor.close();
			}
		}

		return smartCardNumber;
	}

	/**
	 * True only for a non-null, non-empty card number.
	 */
	public static boolean hasSmartCardNumber(Context pContext, Integer pAccountId) {
		String smartCardNumber = AccountHelper.getSmartCardNumber(pContext, pAccountId);
		return smartCardNumber != null && smartCardNumber.length() > 0;
	}

	/**
	 * Function will return true for account enabled and false for not_enabled case.
	 */
	public static boolean isSmartCardEnabled(Context pContext, int pAccountId) {

		// A missing card number makes getSmartCardStatusCode return -1, which the default branch
		// turns into false.
		boolean isAccountEnabled = true;

		String smartCardNumber = AccountHelper.getSmartCardNumber(pContext, pAccountId);


		final int statusCode = getSmartCardStatusCode(pContext, smartCardNumber);

		// Status 1000 gives true and -7001 gives false; any other code is true when zero or
		// positive, so 5 gives true and -3 gives false.
		switch(statusCode){

			case 1000:

				isAccountEnabled = true;
				break;

			case -7001:

				isAccountEnabled = false;
				break;
			default:

				isAccountEnabled = statusCode >= 0;

		}
		return isAccountEnabled;

	}


	/**
	 * Function will return true for account provisioned and false for not_provisioned case.
	 */
	public static boolean isSmartCardProvisioned(Context pContext, int pAccountId) {

		// Same rule as isSmartCardEnabled but on the registration code: 1000 gives true, -4001
		// gives false, and otherwise a negative code such as -1 gives false.
		boolean isAccountEnabled = true;

		String smartCardNumber = AccountHelper.getSmartCardNumber(pContext, pAccountId);


		final int statusCode = getSmartCardRegistrationCode(pContext, smartCardNumber);

		switch(statusCode){

			case 1000:

				isAccountEnabled = true;
				break;

			case -4001:

				isAccountEnabled = false;
				break;
			default:

				isAccountEnabled = statusCode >= 0;

		}
		return isAccountEnabled;

	}



	/**
	 * Returns Status code value, or -1 if not found
	 */
	private static int getSmartCardStatusCode(Context pContext, String pSmartCardNumber) {

		// Reads column 6 of the first smart card row; -1 when the number is null or no row
		// matches.
		int statusCode = -1;

		if (pSmartCardNumber != null) {

			Cursor cursor = getSmartCardCursor( pContext, pSmartCardNumber);
			TestLog.debug("AccountHelper", " Cursor Length: " + cursor.getCount());
			try {
				if (cursor.moveToFirst()) {
					statusCode = cursor.getInt(6);
				}
			} finally {
				cursor.close();
			}
		}

		return statusCode;
	}


	/**
	 * Returns registration code value, or -1 if not found
	 */
	private static int getSmartCardRegistrationCode(Context pContext, String pSmartCardNumber) {

		// Reads column 11 of the first smart card row; -1 when the number is null or no row
		// matches.
		int registrationCode = -1;

		if (pSmartCardNumber != null) {

			Cursor cursor = getSmartCardCursor(pContext, pSmartCardNumber);
			try {
				if (cursor.moveToFirst()) {
					registrationCode = cursor.getInt(11);
				}
			} finally {
				cursor.close();
			}
		}

		return registrationCode;
	}


	/**
	 * Returns smart card type string value
	 */
	public static String getSmartCardType(Context pContext, int pAccountId) {

		// Resolves the card number for the account, then returns column 7 of its card row, or ""
		// when either lookup finds nothing.
		String smartCardType = "";

		String smartCardNumber = AccountHelper.getSmartCardNumber(pContext,pAccountId);

		if (smartCardNumber != null) {

			Cursor cursor = getSmartCardCursor(pContext, smartCardNumber);
			try {
				if (cursor.moveToFirst()) {

					smartCardType = cursor.getString(7);
				}
			} finally {
				cursor.close();
			}
		}

		return smartCardType;
	}


	/**
	 * Returns a smart card detail string value for the account
	 */
	public static String getSmartCardDetail(Context pContext, int pAccountId) {

		// Same two-step lookup as getSmartCardType, returning column 12.
		String value = "";

		String smartCardNumber = AccountHelper.getSmartCardNumber(pContext,pAccountId);

		if (smartCardNumber != null) {

			Cursor cursor = getSmartCardCursor(pContext, smartCardNumber);
			try {
				if (cursor.moveToFirst()) {

					value = cursor.getString(12);
				}
			} finally {
				cursor.close();
			}
		}

		return value;
	}


	/**
	 * Returns smart card Cursor
	 */
	private static Cursor getSmartCardCursor(Context pContext, String pSmartCardNumber) {
		// Shared lookup of smart prepay details by card number that the per-column readers below
		// use; each call runs its own query.
		final ContentResolver contentResolver = pContext.getContentResolver();

		String[] columns = SmartPrePayAccountDetails.columns;
		String[] params = {pSmartCardNumber};

		return contentResolver.query(SmartPrePayAccountDetails.uri, columns, "smart_card_number=?", params, null);
	}


	/**
	 * Column 3 of the card row; getSmartCardDateTimeText appends it after " at " when it is
	 * non-empty.
	 */
	private static String getSmartCardTariff(Context pContext, String pSmartCardNumber) {

		String tariff = "";

		if (pSmartCardNumber != null) {

			Cursor cursor = getSmartCardCursor(pContext, pSmartCardNumber);
			try {
				if (cursor.moveToFirst()) {

					tariff = cursor.getString(3);
				}
			} finally {
				cursor.close();
			}
		}

		return tariff;
	}

	/**
	 * Column 8 of the card row; getSmartCardFormattedDateTime only checks whether it is non-empty.
	 */
	private static String getSmartCardRenewal(Context pContext, String pSmartCardNumber) {

		String renewal = "";

		if (pSmartCardNumber != null) {

			Cursor cursor = getSmartCardCursor(pContext, pSmartCardNumber);
			try {
				if (cursor.moveToFirst()) {

					renewal = cursor.getString(8);
				}
			} finally {
				cursor.close();
			}
		}

		return renewal;
	}


	/**
	 * Column 4 of the first top-up history row for the card; the query has no sort order.
	 */
	private static String getTopupHistoryTime(Context pContext, String pSmartCardNumber) {

		String time = "";

		if (pSmartCardNumber != null) {

			final ContentResolver contentResolver = pContext.getContentResolver();

			final String[] columns = PrepaySmartTopupHistory.columns;
			final  String[] params = {pSmartCardNumber};

			Cursor cursor = contentResolver.query(PrepaySmartTopupHistory.uri, columns, "smart_card_number=?", params, null);

			try {
				if (cursor.moveToFirst()) {

					time = cursor.getString(4);
				}
			} finally {
				cursor.close();
			}
		}

		return time;

	}

	/**
	 * Column 5 of the card row, returned as stored; formatAmount can render it with two decimals.
	 */
	public static String getSmartCardValue(Context pContext, String pSmartCardNumber) {

		String value = "";

		if (pSmartCardNumber != null) {

			Cursor cursor = getSmartCardCursor(pContext, pSmartCardNumber);
			try {
				if (cursor.moveToFirst()) {

					value = cursor.getString(5);
				}
			} finally {
				cursor.close();
			}
		}

		return value;
	}


	/**
	 * Format amount upto 2 decimal places.
	 * @return the formatted amount, or null if the value is empty
	 */
	public static String formatAmount(final String pSmartCardValue) {

		// The UK format is fixed to exactly two fraction digits, so a value such as "12.5" is
		// formatted with a trailing zero.
		final NumberFormat nf = NumberFormat.getInstance(Locale.UK);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		String formattedString = null;

		TestLog.debug("", " Amount: "+pSmartCardValue);

		// Null or empty input returns null; other text goes to Double.parseDouble after trim and
		// throws NumberFormatException when it is not numeric.
		if(pSmartCardValue != null && pSmartCardValue.length() > 0){

			final Double valueInDecimal = Double.parseDouble(pSmartCardValue.trim());

			formattedString = Formats.formatNumber(nf, valueInDecimal);

			TestLog.debug("", " Float value: "+formattedString);

		}
		return formattedString;
	}


	/**
	 * Get formatted date String
	 */
	private static String getSmartCardFormattedDate(Context pContext, String pSmartCardNumber) {

		// Reads column 4 of the card row and, when it uses dots or slashes as separators, rewrites
		// it with spaces so formatDate can parse it.
		String formattedString = "";
		String preSmartTopupHistory  = "";


		Cursor cursor = getSmartCardCursor(pContext, pSmartCardNumber);
		try {
			if (cursor.moveToFirst()) {

				formattedString = cursor.getString(4);

				// Dots are checked first, so a value with both separators has only its dots
				// replaced.
				if (formattedString != null && formattedString.contains(".")) {

					preSmartTopupHistory = formattedString.replace(".", " ");

				}else if(formattedString != null && formattedString.contains("/")) {

					preSmartTopupHistory = formattedString.replace("/", " ");
				}

				// A value with neither separator leaves preSmartTopupHistory empty and is returned
				// unchanged; no row gives "".
				if (formattedString != null && formattedString.length() > 0 ) {
					if (preSmartTopupHistory != null && preSmartTopupHistory.length() > 0 ) {
						TestLog.debug("", " formattedString " + preSmartTopupHistory);

						formattedString = formatDate(preSmartTopupHistory);

					}

				}
			}
		} finally {
			cursor.close();
		}

		return formattedString;
	}

	/**
	 * Expects day, month and year separated by single spaces, matching the "dd MM yyyy" pattern;
	 * DateUtils.parseDate does the parsing.
	 */
	public static String formatDate(String pDate) {

		final SimpleDateFormat inputFormat = new SimpleDateFormat("dd MM yyyy", Locale.UK);

		final Date finalDate = DateUtils.parseDate(inputFormat, pDate);

		return formatDateParts(finalDate);

	}

	/**
	 *  Formatting the Date as day, month name and year.
	 *
	 * @param pFinalDate
	 * @return formatted date.
	 */
	private static String formatDateParts(Date pFinalDate) {

		// Calendar.MONTH is zero-based, so the value is raised by one to the 1 to 12 range that
		// DateUtils.getMonthName is given.
		final Calendar c = Calendar.getInstance();
		c.setTime(pFinalDate);

		int stringMonth = c.get(Calendar.MONTH);
		stringMonth += 1;

		final int stringDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		final int stringYear = c.get(Calendar.YEAR);

		return stringDayOfMonth + " " +DateUtils.getMonthName(stringMonth)+ " "+ stringYear;

	}



	/**
	 * Return formatted smart card string value
	 */
	public static String getSmartCardDateTimeText(Context pContext, String pSmartCardNumber) {
		// Prefixes the formatted card date with "On " and adds " at " plus the tariff column only
		// when that column is non-empty.
		String formattedString = "On " + getSmartCardFormattedDate(pContext, pSmartCardNumber);
		String TariffString= getSmartCardTariff(pContext,pSmartCardNumber);

		if( TariffString != null && TariffString.length() > 0) {

			formattedString += " at " + getSmartCardTariff(pContext, pSmartCardNumber);

		}

		return formattedString;
	}


	/**
	 * Reformats column 3 of the first top-up history row, then appends " at " and the history time
	 * column when the card's renewal column is non-empty.
	 */
	public static String getSmartCardFormattedDateTime(final Context pContext, final String pSmartCardNumber) {

		final ContentResolver contentResolver = pContext.getContentResolver();
		final String[] params = {pSmartCardNumber};
		final String[]  columns = PrepaySmartTopupHistory.columns;

		String dateTime  = "";
		String formattedString = "";

		Cursor cursor = contentResolver.query(PrepaySmartTopupHistory.uri, columns, "smart_card_number=?", params, null);
		try {
			if (cursor.moveToFirst()) {

				dateTime = cursor.getString(3);

				if(dateTime != null && dateTime.length() > 0){

					if (dateTime.contains(".")) {

						formattedString = dateTime.replace(".", " ");

					} else if(dateTime.contains("/")) {

						formattedString = dateTime.replace("/", " ");
					}

					// Text with neither dots nor slashes leaves formattedString empty, so the raw
					// history value is kept as the date.
					if ( dateTime.length() > 0 ) {
						if (formattedString != null && formattedString.length() > 0) {
							TestLog.debug("", " formattedString " + formattedString);

							dateTime = formatDate(formattedString);
						}
					}

				}
			}
		} finally {
			cursor.close();
		}

		// getSmartCardRenewal and getTopupHistoryTime each run their own query, so building this
		// text takes several extra queries.
		if( getSmartCardRenewal(pContext,pSmartCardNumber) != null &&  getSmartCardRenewal(pContext,pSmartCardNumber).length() > 0) {

			dateTime += " at "+ getTopupHistoryTime(pContext,pSmartCardNumber);
		}

		return dateTime;
	}


	/**
	 * Returns column 5 of the first top-up history row for the card, or "" when none exists.
	 */
	public static String getTopupHistoryValue(final Context pContext, final String pSmartCardNumber) {

		final ContentResolver contentResolver = pContext.getContentResolver();
		final String[] params = {pSmartCardNumber};
		final String[]  columns = PrepaySmartTopupHistory.columns;

		String creditBf  = "";

		Cursor cursor = contentResolver.query(PrepaySmartTopupHistory.uri, columns, "smart_card_number=?", params, null);
		try {
			if (cursor.moveToFirst()) {

				creditBf = cursor.getString(5);

			}
		} finally {
			cursor.close();
		}
		return creditBf;
	}

	/**
	 * All top-up history rows for the card, unsorted; the caller closes the cursor.
	 */
	public static Cursor getTopupHistoryCursor(Context pContext, String pSmartCardNumber) {

		final ContentResolver contentResolver = pContext.getContentResolver();
		final String[] columns = PrepaySmartTopupHistory.columns;
		final  String[] params = {pSmartCardNumber};

		return contentResolver.query(PrepaySmartTopupHistory.uri, columns, "smart_card_number = ?", params, null);

	}



	/**
	 * Personal preference rows for the card number; the caller closes the cursor.
	 */
	public static Cursor getPersonalPreferenceCursor(Context pContext, String pSmartCardNumber) {

		final ContentResolver contentResolver = pContext.getContentResolver();
		final String[] columns = PrepayPersonalPreference.columns;
		final  String[] params = {pSmartCardNumber};

		return contentResolver.query(PrepayPersonalPreference.uri, columns, "smart_card_number = ?", params, null);

	}

	/**
	 * Gift cache rows keyed by smart_card_number; getGiftCacheCursorBySender runs the same query
	 * on sender_ucrn instead.
	 */
	public static Cursor getGiftCacheCursor(Context pContext, String pSmartCardNumber) {
		final ContentResolver contentResolver = pContext.getContentResolver();

		final String[] columns = GiftScnCacheDetails.columns;
		final  String[] params = {pSmartCardNumber};

		return contentResolver.query(GiftScnCacheDetails.uri, columns, "smart_card_number=?", params, null);
	}

	/**
	 * The given value is matched against sender_ucrn, not against a card number column.
	 */
	public static Cursor getGiftCacheCursorBySender(Context pContext, String pSmartCardNumber) {
		final ContentResolver contentResolver = pContext.getContentResolver();

		final String[] columns = GiftScnCacheDetails.columns;
		final  String[] params = {pSmartCardNumber};

		return contentResolver.query(GiftScnCacheDetails.uri, columns, "sender_ucrn=?", params, null);
	}


	/**
	 * Supported types of card, visa and master.
	 */
	public static boolean isCardBrandSupported(String pCardType) {

		// Lower-cases with the UK locale and looks for "visa" or "master" anywhere in the text, so
		// "MasterCard" and "VISA DEBIT" both pass; null gives false.
		final String lowerCase = pCardType != null ? pCardType.toLowerCase(Locale.UK) : null;

		return (pCardType != null && (lowerCase.contains("visa") || lowerCase.contains("master"))) ;
	}


	/**
	 * Builds a new CardDetailsSessionTopUp for each entry and copies its fields across one by one,
	 * keeping list order; the field values themselves are assigned, not duplicated.
	 */
	public static ArrayList<CardDetailsSessionTopUp> copyCardDetails(ArrayList<CardDetailsSessionTopUp> cardDetailsSession) {

		if(cardDetailsSession == null){

			return null;

		}

		ArrayList<CardDetailsSessionTopUp> copyList = new ArrayList<CardDetailsSessionTopUp>();

		TestLog.debug("AccountHelper", " card details array size : " + cardDetailsSession.size());
		for(int  i = 0; i < cardDetailsSession.size(); i++) {

			TestLog.debug("AccountHelper", " card type in array at : " + i + " " + cardDetailsSession.get(i).getEncryptedCardHolderName());

			TestLog.debug("AccountHelper", " card type supported at : " + i);

			final CardDetailsSessionTopUp cardDetails = new CardDetailsSessionTopUp();
			cardDetails.setEncryptedCardNumber(cardDetailsSession.get(i).getEncryptedCardNumber());
			cardDetails.setEncryptedExpiryDate(cardDetailsSession.get(i).getEncryptedExpiryDate());
			cardDetails.setEncryptedSecurityCode(cardDetailsSession.get(i).getEncryptedSecurityCode());
			cardDetails.setEncryptedCardHolderName(cardDetailsSession.get(i).getEncryptedCardHolderName());
			cardDetails.setEncryptedPostcode(cardDetailsSession.get(i).getEncryptedPostcode());
			cardDetails.setSaved(cardDetailsSession.get(i).isSaved());
			cardDetails.setDefault(cardDetailsSession.get(i).isDefault());
			cardDetails.setEncryptedToken(cardDetailsSession.get(i).getEncryptedToken());

			copyList.add(cardDetails);
		}
		TestLog.debug("AccountHelper", " card details array list size : " + copyList.size());

		return copyList;


	}

	/**
	 * Copies, as copyCardDetails makes them, of the cards whose type isCardBrandSupported accepts,
	 * in list order. A null list gives null.
	 */
	public static ArrayList<CardDetailsSessionTopUp> getSupportedCards(ArrayList<CardDetailsSessionTopUp> cardDetailsSession) {
		// Filtering works on the copies, so the caller's list and its objects are left untouched.
		ArrayList<CardDetailsSessionTopUp> copyList = copyCardDetails(cardDetailsSession);
		if (copyList == null) {
			return null;
		}
		ArrayList<CardDetailsSessionTopUp> supportedList = new ArrayList<CardDetailsSessionTopUp>();
		for (CardDetailsSessionTopUp cardDetails : copyList) {
			if (isCardBrandSupported(cardDetails.getEncryptedCardHolderName())) {
				supportedList.add(cardDetails);
			}
		}
		return supportedList;
	}


	/**
	 * Reads column 16 of the smart prepay details row for the account, or "" when none exists.
	 */
	public static String getSmartPrepayDetail(Context pContext, int pAccountId) {

		final ContentResolver contentResolver = pContext.getContentResolver();

		final String[] columns = SmartPrePayAccountDetails.columns;
		final  String[] params = {Integer.toString(pAccountId)};

		String result = "";

		Cursor cursor = contentResolver.query(SmartPrePayAccountDetails.uri, columns, "account_fk=?", params, null);
		try {
			if (cursor.moveToFirst()) {

				result = cursor.getString(16);

			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Compares column 18 of the account row, ignoring case, with the prepay_payment_method string
	 * resource; any exception is logged and gives false.
	 */
	public static boolean isPrepayPaymentMethod(Context pContext, int pAccountId) {
		Cursor accountCursor = AccountHelper.getAccountCursorWhere(pContext, pAccountId);
		boolean isPrepayPayment = false;
		String preferredPayment = pContext.getString(R.string.prepay_payment_method);
		if (accountCursor != null) {
			try {
				if (accountCursor.moveToFirst()) {
					String paymentType = accountCursor.getString(18);
					if(paymentType != null) {
						isPrepayPayment = paymentType.equalsIgnoreCase(preferredPayment);
					}
				}
			} catch (Exception e) {
				TestLog.error("AccountHelper", "Database Exception", e);
			} finally {
				accountCursor.close();
			}
		}
		return isPrepayPayment;
	}


	/**
	 * Get account records by column name
	 */
	public static Cursor getAccountRecordsByAccount(final Context pContext, final String pAccount) {
		// DDCPSSummary rows whose account column equals the given text; the caller closes the
		// cursor.
		final ContentResolver contentResolver = pContext.getContentResolver();
		final String [] columns = DDCPSSummary.columns;
		final String[] params =  {pAccount};

		return contentResolver.query(DDCPSSummary.uri, columns, "account=?" , params, null);

	}


	/**
	 * Reads column 7 of the contract row for the account and type, or null when
	 * getContractAccountCursorByType finds none.
	 */
	public static String getContractAccountReference(final Context pContext, final int pAccountId, final AccountType pType) {
		Cursor cursor = getContractAccountCursorByType(pContext, pAccountId, pType);
		String accountRef = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					accountRef = cursor.getString(7);
				}
			} finally {
				cursor.close();
			}
		}
		return accountRef;
	}


	/**
	 * Delete the tile
	 */
	public static void deleteTileById(Context pContext, String pAccountId) {

		// Despite the parameter name, the value is matched against tile_id in the home page
		// matrix.
		final ContentResolver contentResolver = pContext.getContentResolver();
		final  String selection = "tile_id = ?";
		final String[] selectionArgs = new String [] { pAccountId };
		contentResolver.delete(HomePageMatrix.uri, selection, selectionArgs);

	}



	/**
	 * When any tile row has "SMR" in column 9, the whole home page matrix is deleted and rebuilt:
	 * the SMR tile keeps its position, a fixed SMB tile is inserted at position 2, and every other
	 * tile moves down one place.
	 */
	public static void refreshTileLayout(final Context pContext) {

		boolean multiAccount = false;
		final List<TileRecord> tileList = new ArrayList<TileRecord>();
		final ContentResolver contentResolver = pContext.getContentResolver();
		final Cursor cursor = contentResolver.query(HomePageMatrix.uri, HomePageMatrix.columns, null, null, null);

		if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

			do{

				// equals is called on column 9 of each row, so every row needs a non-null value
				// there.
				if (cursor.getString(9).equals("SMR")) {

					multiAccount = true;
				}
				tileList.add(new TileRecord(cursor.getString(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3),
					cursor.getString(4),
					cursor.getString(5),
					cursor.getString(6),
					cursor.getString(7),
					cursor.getString(8),
					cursor.getString(9)
				));
			}while(cursor.moveToNext());
		}
		// All rows are copied into tileList before the cursor closes, because the delete below
		// clears the table being read.
		cursor.close();

		if( multiAccount) {

			contentResolver.delete(HomePageMatrix.uri, null, null);

			for (int i=0; i<tileList.size(); i++) {

				if (tileList.get(i).getTileId().equals("SMR")) {

					final ContentValues smrEntry = new ContentValues();
					smrEntry.put("tile_position", tileList.get(i).getPosition());
					smrEntry.put("tile_name", tileList.get(i).getName());
					smrEntry.put("activityFQN", tileList.get(i).getActivityFqn());
					smrEntry.put("disabled_icon", tileList.get(i).getDisabledIcon());
					smrEntry.put("enabled_icon", tileList.get(i).getEnabledIcon());
					smrEntry.put("must_be_logged_in", tileList.get(i).getMustBeLoggedIn());
					smrEntry.put("previewFQN", tileList.get(i).getPreviewFqn());
					smrEntry.put("visible", tileList.get(i).getVisible());
					smrEntry.put("tile_id", tileList.get(i).getTileId());
					contentResolver.insert(HomePageMatrix.uri, smrEntry);

					final ContentValues smbEntry = new ContentValues();
					smbEntry.put("tile_position", "2");
					smbEntry.put("tile_name", "Book\nsmart meter");
					smbEntry.put("activityFQN", "com.lantenex.android.britishgas.smartmeterbooking.SmartMeterBookingEnergyAccountPicker");
					smbEntry.put("disabled_icon", "module_smart_meter_booking.png");
					smbEntry.put("enabled_icon", "module_smart_meter_booking.png");
					smbEntry.put("must_be_logged_in", "true");
					smbEntry.put("previewFQN", "com.lantenex.android.britishgas.smartmeterbooking.SmartMeterBookingEnergyAccountPicker");
					smbEntry.put("visible", "true");
					smbEntry.put("tile_id", "SMB");
					contentResolver.insert(HomePageMatrix.uri, smbEntry);

				}else {

					final ContentValues otherEntry = new ContentValues();
					// Positions are stored as text and parsed here, so a tile at "3" is reinserted
					// at 4; a non-numeric position throws NumberFormatException partway through
					// the rebuild.
					otherEntry.put("tile_position", (Integer.parseInt(tileList.get(i).getPosition()))+1);
					otherEntry.put("tile_name", tileList.get(i).getName());
					otherEntry.put("activityFQN", tileList.get(i).getActivityFqn());
					otherEntry.put("disabled_icon", tileList.get(i).getDisabledIcon());
					otherEntry.put("enabled_icon", tileList.get(i).getEnabledIcon());
					otherEntry.put("must_be_logged_in", tileList.get(i).getMustBeLoggedIn());
					otherEntry.put("previewFQN", tileList.get(i).getPreviewFqn());
					otherEntry.put("visible", tileList.get(i).getVisible());
					otherEntry.put("tile_id", tileList.get(i).getTileId());
					contentResolver.insert(HomePageMatrix.uri, otherEntry);

				}
			}
		}

		if (tileList.size() > 0) {

			tileList.clear();

		}
	}



	/**
	 * Reads is_tou_tariff from the contract row with this _id, and only when that is false runs a
	 * second query for num_of_registers.
	 */
	public static boolean isTouOrMultiRegister(Context pContext, int pAccountId) {

		boolean isTOU = false;
		boolean hasMultipleRegisters = false;
		ContentResolver contentResolver = pContext.getContentResolver();
		Cursor cursor;
		String[] columns = new String[]{"is_tou_tariff"};
		String[] params = {Integer.toString(pAccountId)};

		cursor = contentResolver.query(ContractAccount.uri, columns, "_id=?", params , null);
		if (cursor.moveToFirst()) {

			isTOU = Formats.parseBoolean(cursor.getString(0));
		}

		cursor.close();

		// Get the accounts number of registers
		if(!isTOU){

			contentResolver = pContext.getContentResolver();
			cursor = null;
			int num_registers = 0;
			columns = new String []{"num_of_registers"};
			params =  new String[] { Integer.toString(pAccountId) };

			cursor = contentResolver.query(ContractAccount.uri, columns, "_id=?" , params, null);

			if (cursor.moveToFirst()) {
				num_registers = cursor.getInt(0);
			}

			cursor.close();

			// Two or more registers count as multi-register; with no row both checks stay false
			// and the method returns false.
			if (num_registers > 1) {

				hasMultipleRegisters = true;

			}

		}




		return isTOU || hasMultipleRegisters;
	}
}
