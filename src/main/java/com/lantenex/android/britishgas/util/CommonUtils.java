/*
 * Bundles static helpers for device checks, cookie and credential clean-up, file encryption,
 * calendar lookup, account summaries and chat start-up. Most helpers stand alone and read the
 * Android platform or the app's account providers. syncCookies copies the app's HTTP cookie store
 * into the WebView cookie manager and then adds cookies built from the first account row.
 * encryptAndStore and decryptFromFile work as a pair over two private files, one for the key and
 * one for the cipher text. createChatConfig calls buildAccountState, which resets and fills the
 * static premise fields and the static AccountState fields before the config is returned.
 */
package com.lantenex.android.britishgas.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.meterread.MeterType;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.Cursors.Account.AccountStatus;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.ixnotec.chat.NuanMessaging;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * All members are static. multiplePremises and lastPremiseKey keep their values between calls, and
 * only buildAccountState resets and writes them.
 */
public final class CommonUtils {

	/**
	 * Holds the text "true" or "false" rather than a boolean. buildAccountState resets it, sets
	 * it, and passes it on as the account summary.
	 */
	private static String multiplePremises="false";
	/**
	 * Holds the address string of the last residential account checked, so the next account's
	 * address can be compared with it.
	 */
	static String lastPremiseKey;
	static ProgressDialog progressDialog;

	public static boolean isCentralHeating(String inputString) {
		// matches() needs the whole input to equal "Central Heating", ignoring case. For example,
		// "central heating" gives true, but "Central Heating Boiler" gives false.
		Pattern pattern = Pattern.compile("(Central Heating)", Pattern.CASE_INSENSITIVE);
		return pattern.matcher(inputString).matches();
	}

	/**
	 * Convert dp to Pixel
	 *
	 * @param dp    dp as float value
	 * @param context    context of the application
	 * @return pixels as float
	 */
	public static float dpToPx(final float dp, final Context context){
		// The pixel count scales by the density over the 160 dpi baseline. For example, on a 480
		// dpi screen the factor is 3, so 10 dp gives 30 px. 160.0F keeps the division in floating
		// point, so 240 dpi gives a factor of 1.5, not 1.
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0F);
	}

	/**
	 * Method used to check whether phone contains telephony feature.
	 *
	 * @param context is the context of the activity
	 * @return boolean true if has telephony feature else false
	 */
	@SuppressLint("NewApi")
	public static boolean hasTelephony(final Context context) {
		boolean hasTelephony = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY);
		if (hasTelephony) {
			// From API 23 the feature alone is not enough, and CALL_PHONE must also be granted at
			// runtime. On older levels the first operand ends the check before checkSelfPermission
			// is reached, because that call only exists from API 23.
			hasTelephony = isPreMarshmallow() || context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
		}
		return hasTelephony;
	}

	/**
	 * Method used to check whether device has a rear facing camera with flash
	 *
	 * @param context Context
	 * @return boolean
	 */
	@SuppressLint("NewApi")
	public static boolean hasCamera(final Context context) {
		// Checks for a camera flash feature, so a device with a camera but no flash gives false.
		boolean hasCamera = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		if (hasCamera) {
			// Same rule as hasTelephony: before API 23 the feature decides; from API 23 the CAMERA
			// runtime permission is also needed.
			hasCamera = isPreMarshmallow() || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		}
		TestLog.debug(CommonUtils.class.getSimpleName(),
				" Camera status in the device: " + hasCamera);
		return hasCamera;
	}

	public static boolean isDeviceManufacturer(final Context context) {
		String manuf = Build.MANUFACTURER;
		// Compares Build.MANUFACTURER with the deviceManufacturer string resource, ignoring case.
		if (manuf.equalsIgnoreCase(context.getString(R.string.deviceManufacturer))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes the stored access token details and clears all cookies
	 *
	 * @param userSessionStore UserSessionStore
	 * @param context          Context
	 * @return boolean
	 */
	@SuppressLint("NewApi")
	public static boolean clearStoredCredentials(final UserSessionStore userSessionStore, final Context context) {
		// Overwrites the store's preferences and editor fields, so after the call they point at
		// "MyPREFERENCES" and the last editor made. Each key is removed with its own editor and a
		// synchronous commit, in order: the access token, the token secret, the profile image URL
		// and the screen name.
		userSessionStore.preferences = context.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		userSessionStore.editor = userSessionStore.preferences.edit();
		userSessionStore.editor.remove("accestoken");
		userSessionStore.editor.commit();

		userSessionStore.preferences = context.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		userSessionStore.editor = userSessionStore.preferences.edit();
		userSessionStore.editor.remove("accesstoken_secret");
		userSessionStore.editor.commit();

		userSessionStore.preferences = context.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		userSessionStore.editor = userSessionStore.preferences.edit();
		userSessionStore.editor.remove("profileImageURL");
		userSessionStore.editor.commit();

		userSessionStore.preferences = context.getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
		userSessionStore.editor = userSessionStore.preferences.edit();
		userSessionStore.editor.remove("screenName");
		userSessionStore.editor.commit();

		// From API 22, removeAllCookies runs without a callback and flush writes the change to
		// storage. Older levels clear through CookieSyncManager instead, which must exist before
		// CookieManager is used and must sync to persist the removal.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
			cookieSyncManager.startSync();
			final CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncManager.stopSync();
			cookieSyncManager.sync();
		}
		// Returns true on every path that reaches the end, so the result carries no success or
		// failure detail.
		return true;
	}

	/**
	 * Method to check whether device is running on API level below 23
	 *
	 * @return boolean
	 */
	public static boolean isPreMarshmallow() {
		// True for API levels up to 22. From API 23, runtime permissions apply, and callers such
		// as hasTelephony and hasCamera add a permission check.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}

	/**
	 * Copies all the cookies captured by the app's cookie store into the webview
	 * cookie manager and adds the customer title and last name cookies.
	 *
	 * @param context Context
	 * @param url     String
	 * @param extractUrl     String
	 */
	@SuppressLint("NewApi")
	public static void syncCookies(final Context context, final String url, final String extractUrl)
	{
		final CookieManager cookieManager = CookieManager.getInstance();

		// Reads the java.net cookie store the application object keeps for its own HTTP calls, not
		// the WebView store.
		final List<HttpCookie> cookies = BritishGasApplication.getInstance().getCookieManager()
				.getCookieStore().getCookies();
		// With an empty store the method returns at once. The WebView cookies stay as they are,
		// and no title, last name or appview cookie is added.
		if(cookies.size() <= 0) return;

		// Need to clear the cookie before sync between java code and the cookie
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Clears every WebView cookie first, so afterwards it holds only cookies copied from
			// the app store plus the ones added below.
			cookieManager.removeAllCookies(null);
			cookieManager.removeSessionCookies(null);
		} else {
			cookieManager.removeAllCookie();
			cookieManager.removeExpiredCookie();
			cookieManager.removeSessionCookie();
		}

		if (cookies != null){
			for (final HttpCookie cookie : cookies) {
				if(cookie.getName().equalsIgnoreCase("beta")) {
					TestLog.debug(CommonUtils.class.getSimpleName(), " cookie beta value : " + cookie.getName() + " Value: " + cookie.getValue());
				}
				TestLog.debug(CommonUtils.class.getSimpleName(), " cookie beta value : " + cookie.getName() + " Value: " + cookie.getValue());
				// Builds one Set-Cookie style string per cookie. For example, JSESSIONID=abc with
				// path "/" and the secure flag set gives "JSESSIONID=abc; path=/; secure". A
				// cookie without the secure flag gets "; HttpOnly" instead.
				String cookieStr = cookie.getName() + "=" + cookie.getValue();
				if(cookie.getPath() != null)
				{
					cookieStr = cookieStr+"; path=" + cookie.getPath();
				}
				if(cookie.getSecure())
				{
					TestLog.debug(CommonUtils.class.getSimpleName(), " Set Secure for ");
					cookieStr = cookieStr+"; secure" ;
				}
				else
				{
					TestLog.debug(CommonUtils.class.getSimpleName(), " Set HTTP Only for JSession Id ");
					cookieStr = cookieStr+"; HttpOnly" ;
				}
				// Uses the cookie's domain as the URL key in the WebView cookie manager.
				cookieManager.setCookie(cookie.getDomain(), cookieStr);
			}
		}
		String title = "";
		String lastname = "";
		// Only the first account row is used: column 3 gives the title and column 5 the last name.
		// Both stay empty when there are no rows.
		final Cursor accountRecords = AccountHelper.getAllAccountsCursor(context);

		if (accountRecords.moveToFirst()) {
			title = accountRecords.getString(3);
			lastname = accountRecords.getString(5);
		}
		accountRecords.close();

		TestLog.debug(CommonUtils.class.getSimpleName(), " Cookie Details - " + cookieManager.getCookie(extractUrl));

		String cookieString = "";
		// isAlphanumeric accepts an empty string, so an account with no title still sets "SE_Title
		// = ; path=/; secure". The last name and appview cookies are set only when the title
		// passes this check.
		if(isAlphanumeric(title))
		{
			cookieString = "SE_Title = "+title+"; path=/; secure";
			// Strips carriage returns and line feeds so the value stays one header line.
			cookieString = cookieString.replaceAll("[\r\n]", "");
			cookieManager.setCookie(url, cookieString);
			TestLog.debug("", "ALL COOKIES: " + cookieString);
			if(isAlphanumeric(lastname))
			{
				cookieString = "SE_Lastname = "+lastname+"; path=/; secure";
				cookieString = cookieString.replaceAll("[\r\n]", "");
				cookieManager.setCookie(url, cookieString);
				TestLog.debug("", "ALL COOKIES: " + cookieString);

				cookieString = "appview = true; path=/; secure";
				cookieString = cookieString.replaceAll("[\r\n]", "");
				cookieManager.setCookie(url, cookieString);

				// Below API 21, CookieSyncManager must sync for the added cookies to persist. The
				// final block below syncs again whether or not the title cookies were added.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.getInstance().sync();
				TestLog.debug("", "ALL COOKIES: " + cookieString);
			}

		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
			cookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Method to encrypt string text and store it in the file
	 *
	 * @param appContext;          Application Context
	 * @param textToEncrypt_File   -- contains the File Name of Encrypted Text
	 * @param textToEncrypt        -- contains the Actual Text which needs to Encrypt
	 * @param encryptionKey_File   -- contains the File Name of Encryption Key
	 */
	public static void encryptAndStore(final Context appContext, final String textToEncrypt_File, final String textToEncrypt, final String encryptionKey_File){

		TestLog.debug(CommonUtils.class.getSimpleName(), " Encrypting value");

		byte[] encodedValue = null, secret = null;

		try {
			// Makes a new random 256-bit AES key on every call. Storing new text therefore
			// replaces the key file too, and text stored before under the same key file name can
			// no longer be decrypted.
			final SecureRandom random = new SecureRandom();
			final KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, random);
			final SecretKey secKey = generator.generateKey();

			secret = secKey.getEncoded();

			try {
				// Writes the raw key bytes to a private file before encrypting. If this write
				// fails, the error is printed only in testing and encryption still goes on.
				final FileOutputStream outputStream = appContext.openFileOutput(encryptionKey_File, Context.MODE_PRIVATE);
				outputStream.write(secret);
				outputStream.close();

			} catch (IOException e) {
				if(BritishGasApplication.isTesting())  e.printStackTrace();
			}

			// The bare "AES" transformation uses the provider's default mode and padding.
			// decryptFromFile asks for the same string, so both sides must keep matching.
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, secKey);

			encodedValue = cipher.doFinal(textToEncrypt.getBytes("UTF-8"));

			TestLog.debug(CommonUtils.class.getSimpleName(), " Encrypted value: "+encodedValue);

			// Writes the cipher text to its own private file. Any crypto or IO failure in the try
			// block jumps to the empty catch, so the cipher file is then not written.
			final FileOutputStream outputStream = appContext.openFileOutput(textToEncrypt_File, Context.MODE_PRIVATE);
			outputStream.write(encodedValue);
			outputStream.close();

		} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException|BadPaddingException e1) {
			// the text is not stored when encryption fails
		}
	}

	/**
	 * Method to read decrypt text stored in the file
	 *
	 * @param appContext;         Application Context
	 * @param textToEncrypt_File   -- contains the File Name of Encrypted Text
	 * @param encryptionKey_File   -- contains the File Name of Encryption Key
	 */
	public static String decryptFromFile(final Context appContext, final String textToEncrypt_File, final String encryptionKey_File){

		SecretKeySpec skeyspec;
		try {
			// Returns null when the cipher file cannot be read, because readFileBytes returns null
			// on any failure.
			final byte[] encodedBytes = readFileBytes(appContext, textToEncrypt_File);

			if(encodedBytes != null){

				final FileInputStream inputStream = appContext.openFileInput(encryptionKey_File);
				// Sizes the key buffer from the file channel and fills it with one read call.
				final byte[] secret = new byte[(int) inputStream.getChannel().size()];
				inputStream.read(secret);
				inputStream.close();

				// Rebuilds the key from the bytes encryptAndStore wrote. A missing key file throws
				// an IOException, and the method returns null.
				skeyspec = new SecretKeySpec(secret, "AES");

				final Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeyspec);

				final byte[] decoded = cipher.doFinal(encodedBytes);

				// Decodes as UTF-8, matching the encoding encryptAndStore used. Any listed crypto
				// failure falls through to the final null.
				final String decrypted = new String(decoded, "UTF-8");

				TestLog.debug(CommonUtils.class.getSimpleName(), " Decrypted value read");

				return decrypted;
			}  else{

				return null;
			}

		} catch (IOException e) {
			return null;
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException|BadPaddingException e1) {

		}
		return null;
	}

	/**
	 * Reads a whole private file in one read call into a buffer sized from the channel. Any
	 * exception, including a missing file, gives null, with the stack trace printed only in
	 * testing.
	 */
	private static byte[] readFileBytes(final Context appContext, final String fileLocation){
		try
		{
			final FileInputStream inputStream = appContext.openFileInput(fileLocation);
			final byte[] bytes = new byte[(int) inputStream.getChannel().size()];
			inputStream.read(bytes);
			inputStream.close();
			return bytes;

		}catch ( FileNotFoundException e ) {
			if(BritishGasApplication.isTesting() )
				e.printStackTrace();
			return null;
		}catch ( IOException e ){
			if(BritishGasApplication.isTesting() )
				e.printStackTrace();
			return null;
		}catch ( Exception e ){
			if(BritishGasApplication.isTesting() )
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readBytes(final InputStream in) throws IOException {
		// Copies in 4096-byte chunks until read returns -1. The finally block closes the input
		// stream even when a read throws, and the exception still reaches the caller.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			final byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	public static boolean isAlphanumeric(final String otpData){
		// Accepts only ASCII letters and digits, and the * lets an empty string pass. For example,
		// "Mr" gives true, while "O'Neil" or "Mrs." gives false.
		if(otpData.matches("^[a-zA-Z0-9]*$")){
			return true;
		}else{
			return false;
		}
	}

	public static void deleteStoredFile(final Context applicationContext, final String fileName){
		// Deletes a file from the app's private storage. The boolean result of deleteFile is
		// dropped, so a missing file goes unnoticed.
		applicationContext.deleteFile(fileName);
	}

	public static boolean isPackageInstalled(final String packagename, final Context context) {
		final PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, and that
			// case returns false.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// package is not installed
		}
		return false;
	}

	/**
	 * method to delete a calendar event by its id
	 */
	public static int deleteCalendarEvent(final Context context, final int event_id) {
		int rows = 0;
		final ContentResolver cr = context.getContentResolver();
		Uri deleteUri = null;
		// Appends the id to the events URI, so event 42 becomes ".../events/42". The method
		// returns the number of rows the resolver deleted, 0 when none matched.
		deleteUri = ContentUris.withAppendedId(CommonUtils.calendarEventsUri(), event_id);
		if (deleteUri != null) rows = cr.delete(deleteUri, null, null);
		return rows;
	}

	/**
	 * returns the calendar events uri for the running API version
	 */
	public static Uri calendarEventsUri() {
		// API levels up to 7 use the older "calendar" authority; later levels use
		// "com.android.calendar".
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 ? Uri
				.parse("content://calendar/events") : Uri.parse("content://com.android.calendar/events");
	}

	/**
	 * used to find the id of the visible calendar whose display name equals its
	 * account name, or of the only visible calendar; -1 if none is found
	 */
	public static int findCalendarId(final Context context) {
		// The two projections differ only in the display-name column: "displayName" for ICS and
		// below, "calendar_displayName" above. Both keep the id, display name and account name at
		// indexes 0, 1 and 2.
		final String[] CALENDAR_PROJECTION_1x = new String[]{
				"_id", "displayName", "account_name", "account_type"
		};
		final String[] CALENDAR_PROJECTION_2x = new String[]{
				"_id", "calendar_displayName", "account_name", "account_type"

		};

		// Stays -1 when no calendar qualifies or the query fails.
		int calId = -1;

		Cursor cur = null;
		try {
			final ContentResolver cr = context.getContentResolver();
			// Only visible calendars are considered.
			final String selection = "visible = 1";

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				cur = cr.query(Uri.parse("content://com.android.calendar/calendars"), CALENDAR_PROJECTION_1x, selection, null,
						null);
			} else {
				cur = cr.query(Uri.parse("content://com.android.calendar/calendars"), CALENDAR_PROJECTION_2x, selection, null,
						null);
			}

			String.valueOf(cur.getCount());
			if (cur != null && cur.getCount() > 0) {
				String c_displayName, c_accountName;
				cur.moveToFirst();
				final String[] cal_names = new String[cur.getCount()];
				final String[] owner_names = new String[cur.getCount()];
				final String[] account_types = new String[cur.getCount()];
				final int[] calIDs = new int[cur.getCount()];

				// A single visible calendar is returned as it is. With several, the first whose
				// display name equals its account name, ignoring case, wins. For example, rows (3,
				// "Work", "a@x") and (5, "a@x", "a@x") give 5, and with no such row the result
				// stays -1.
				if (cur.getCount() != 1) {
					for (int i = 0; i < cur.getCount(); i++) {

						calIDs[i] = cur.getInt(0);
						cal_names[i] = cur.getString(1);
						owner_names[i] = cur.getString(2);
						account_types[i] = cur.getString(3);

						c_displayName = cal_names[i];
						c_accountName = owner_names[i];

						if (c_displayName.equalsIgnoreCase(c_accountName)) {
							calId = calIDs[i];
							break;
						} else {

							cur.moveToNext();
						}
					}
				} else {
					calIDs[0] = cur.getInt(0);
					calId = calIDs[0];
				}
			}

		} catch (Exception e) {
			// the id found so far is returned
		} finally {
			// The cursor is closed on every path, including when an exception was swallowed and
			// the id found so far is returned.
			if (cur != null) {
				cur.close();
			}
		}
		return calId;
	}

	/**
	 * Method to get the meter statuses, supply area names and account names
	 * of the residential accounts, each joined with "|"
	 *
	 * @param context Context
	 * @return list of meter statuses, supply area names and account names
	 */
	public static List<String> getAccountSummaries(final Context context) {

		// The three arrays below are indexed by each residential account's position in this list.
		final List<Integer> rAccount = AccountHelper.getResidentialAccountIds(context);
		final List<String> sb_acc = new ArrayList<String>();

		final int accSize = rAccount.size();

		AccountHelper.getElectricityGasAccountIds(context);

		String acc_ret_status[] = new String[accSize];
		final String section_name[] = new String[accSize];
		final String acc_name[] = new String[accSize];

		int index = 0;
		String status = "";
		String section = "";
		String name = "";

		for (int i=0; i<accSize; i++){

			final int acc_id = rAccount.get(i);

			// The account type picks the labels. Gas, electricity and combined accounts also read
			// the supply area from column 18 of the account row.
			final AccountType accType = AccountHelper.getAccountType(context, acc_id);

			Cursor cursor = null;
			Cursor cursor2 = null;	
			cursor = AccountHelper.getAccountCursorWhere(context, acc_id);
			final AccountStatus status_acc1 = AccountHelper.getAccountStatus(context, acc_id);

			switch ( accType ){
			case GAS:

				acc_name[i] = "Gas";

				// to get the gas smart status
				if ( cursor != null){

					try {
						if ( cursor.moveToFirst() ){
							final String supplyArea = cursor.getString(18);

							if (supplyArea != null) section_name[i] = "Gas" + ":" + supplyArea;
						
						}

					}
					catch (final Exception e)
					{
						TestLog.error(CommonUtils.class.getSimpleName(), "Database Exception", e);
					}
					finally
					{
						if (cursor != null) cursor.close();
					}

					// Meter status is only set for ACTIVE accounts. MeterType maps the display
					// name in column 9 of the first contract row to "Smart" or "Conventional".
					if ( status_acc1 == AccountStatus.ACTIVE ){

						cursor2 = AccountHelper.getContractAccountsCursor(context, acc_id);
						if (cursor2 != null) {
							try {
								if (cursor2.moveToFirst()) {
									if (MeterType.fromDisplayName(cursor2.getString(9)) == MeterType.SMART){

										acc_ret_status[i] = "Gas" + ":" + "Smart";
									}
									else
										acc_ret_status[i] = "Gas" + ":" + "Conventional";
								}
							} finally {
								if (cursor2 != null) {
									cursor2.close();
								}
							}
						}

					}
					
				}

				break;

			case ELECTRICITY:

				acc_name[i] = "Electricity";

				// to get the elec smart status
				if ( cursor != null)
				{

					try {
						if ( cursor.moveToFirst() ){
							final String supplyArea = cursor.getString(18);

							if (supplyArea != null) section_name[i] = "Electricity" + ":" + supplyArea;

						}

					}
					catch (final Exception e)
					{
						TestLog.error(CommonUtils.class.getSimpleName(), "Database Exception", e);
					}
					finally
					{
						if (cursor != null) cursor.close();
					}

					if ( status_acc1 == AccountStatus.ACTIVE ){

						cursor2 = AccountHelper.getContractAccountsCursor(context, acc_id);
						if (cursor2 != null) {
							try {
								if (cursor2.moveToFirst()) {
									if (MeterType.fromDisplayName(cursor2.getString(9)) == MeterType.SMART){

										acc_ret_status[i] = "Electricity" + ":" + "Smart";}
									else
										acc_ret_status[i] = "Electricity" + ":" + "Conventional";
								}
							} finally {
								if (cursor2 != null) {
									cursor2.close();
								}
							}
						}

					}

				}

				break;

			// Home services accounts get only a name entry and no status or supply area. Their
			// cursor is closed here because no other branch closes it.
			case INSURANCE_AND_REPAIR:

				acc_name[i] = "Home Services";

				if ( cursor != null) cursor.close();
				break;

			case COMBINED:

				acc_name[i] = "Combined";

				// to get the meter status of each contract account
				if ( cursor != null)
				{

					try {
						if ( cursor.moveToFirst() ){
							final String supplyArea = cursor.getString(18);

							if (supplyArea != null) section_name[i] = "Combined" + ":" + supplyArea;

						}

					}
					catch (final Exception e)
					{
						TestLog.error(CommonUtils.class.getSimpleName(), "Database Exception", e);
					}
					finally
					{
						if (cursor != null) cursor.close();
					}

					cursor2 = AccountHelper.getContractAccountsCursor(context, acc_id);
					// For a combined account the status array is extended by one entry per
					// contract row, after the entries it already holds. Each entry carries the raw
					// meter flag from column 9 rather than Smart or Conventional.
					final int base = acc_ret_status.length;
					// Grows the status array by one slot per contract row, after the entries it
					// already holds. For example, three accounts where the third is combined with
					// two contract rows give a length of 5, with the rows written at indexes 3 and
					// 4.
					acc_ret_status = Arrays.copyOf(acc_ret_status, base + cursor2.getCount());

					try {
						if (cursor2 != null && cursor2.moveToFirst()) {

							index = 0;
							do {
								// The contract label in column 4 decides whether the entry is
								// tagged "Electricity" or "Gas". The raw flag from column 9 is
								// appended as it is.
								final AccountType elec = AccountType.fromLabel(cursor2.getString(4));

								final String meterFlag = cursor2.getString(9);

								if (elec.isElectricity())
								{

									acc_ret_status[base + index] = "Electricity" + ":" + meterFlag;

								}
								else
								{
									acc_ret_status[base + index] = "Gas" + ":" + meterFlag;
								}

								index ++;


							} while ( cursor2 != null && cursor2.moveToNext() );
						}
					}
					catch (final Exception e)
					{
						TestLog.error(CommonUtils.class.getSimpleName(), "Database Exception", e);
					}
					finally
					{
						if (cursor2 != null) cursor2.close();
					}

				}
				break;

			default:
				break;

			}

			/**
			 * Logic to handle the energy meter status eg, smart/conventional
			 */
			if(acc_ret_status.length > 0 )
			{
				// Joins the non-null entries with "|" and drops the trailing separator. For
				// example, ["Gas:Smart", null, "Electricity:Conventional"] gives
				// "Gas:Smart|Electricity:Conventional". The join is redone after every account, so
				// the value kept is the one built after the last account.
				if(acc_ret_status.length > 0) {
					final StringBuilder stringArrayLists = new StringBuilder();
					for(final String list:acc_ret_status) {
						if(list !=  null) stringArrayLists.append(list).append("|");
					}
					if(stringArrayLists.length()>0)
						status = stringArrayLists.deleteCharAt(stringArrayLists.length() - 1).toString();
				}
			}
			else
			{
				if(acc_ret_status.length > 0)
					status = acc_ret_status[0];
			}

			/**
			 * Logic to handle the supply area names
			 */
			if(section_name.length > 0 )
			{
				// Supply areas are joined the same way, e.g. "Gas:North|Electricity:North".
				// Accounts without a supply area add nothing.
				if(section_name.length > 0) {
					final StringBuilder stringArrayLists = new StringBuilder();
					for(final String list:section_name) {
						if(list !=  null) stringArrayLists.append(list).append("|");
					}
					if(stringArrayLists.length()>0)
						section = stringArrayLists.deleteCharAt(stringArrayLists.length() - 1).toString();
				}
			}
			else
			{
				if(section_name.length > 0)
					section = section_name[0];
			}

			/**
			 * Logic to handle the account names
			 */
			if(acc_name.length > 0)
			{
				// Account names are joined the same way, e.g. "Gas|Home Services".
				if(acc_name.length > 0) {
					final StringBuilder stringArrayLists = new StringBuilder();
					for(final String list:acc_name) {
						if(list !=  null) stringArrayLists.append(list).append("|");
					}
					if(stringArrayLists.length()>0)
						name = stringArrayLists.deleteCharAt(stringArrayLists.length() - 1).toString();
				}
			}
			else
			{
				if(acc_name.length > 0)
				name = acc_name[0];
			}
		}

		// The list always has three entries in this order: status, supply areas, names. With no
		// residential accounts, all three are empty strings.
		sb_acc.add(status);
		sb_acc.add(section);
		sb_acc.add(name);
				return sb_acc;
	}


	/**
	 * Fills the static AccountState fields and the premise fields of this class. The returned
	 * instance only stands in for those shared values.
	 */
	private static AccountState buildAccountState(final Context context){

		final AccountState state = new AccountState();
		// Resets the shared premise state so each call starts fresh.
		multiplePremises = "false";
		lastPremiseKey = null;
		
		boolean isSmartPrepaySMET = false;
		boolean isSmartEnergySMET = false;
		boolean isNonSmartEnergySMET = false;
		boolean is_HomeService = false;
		boolean isNonSmartPrepaySMET = false;
		final ArrayList<String> accountTypes = new ArrayList<String>();

		Cursor cursor1 = null;

		try
		{
			final List<Integer> rAccount = AccountHelper.getResidentialAccountIds(context);

			for(int ir = 0 ; ir < rAccount.size();ir++)
			{   if(multiplePremises == null || multiplePremises.equalsIgnoreCase("false")){
				final AddressHelper.Address customerAddress = AddressHelper.getAddressByAccount(rAccount.get(ir));

				if(lastPremiseKey != null){
					if(!lastPremiseKey.equals(customerAddress.toString())){
						lastPremiseKey = customerAddress.toString();
						multiplePremises = "true";
					}
					else{
						lastPremiseKey = customerAddress.toString();
						multiplePremises = "false";
					}

				}
				else{
					lastPremiseKey = customerAddress.toString();
					multiplePremises = "false";

				}
			}
			// An account whose type name is "Home Services" sets the home service flag, whatever
			// its contracts or status.
			final AccountType accType = AccountHelper.getAccountType(context, rAccount.get(ir));
			if(accType.getName().equalsIgnoreCase("Home Services")){
				is_HomeService = true;
			}

			cursor1 = AccountHelper.getContractAccountsCursor(context, rAccount.get(ir));

			// Only accounts with at least one contract row can set the meter flags, and of those
			// only ACTIVE ones.
			if (cursor1 != null && cursor1.getCount() > 0 ){

				final AccountStatus status_acc1 = AccountHelper.getAccountStatus(context, rAccount.get(ir));

				if ( status_acc1 == AccountStatus.ACTIVE ){

					final Cursor cursor_res = AccountHelper.getAccountCursorWhere(context, rAccount.get(ir));
					if (cursor_res != null) {

						try {
							if( cursor_res.moveToFirst()){
								// Column 18 of the account row is recorded in accountTypes. A
								// value of "prepayment" sets one of the prepay flags; anything
								// else sets an energy flag. Column 9 of the contract cursor
								// decides "smart" or not.
								final String name = cursor_res.getString(18);
								accountTypes.add(name);

								if(name.equalsIgnoreCase("prepayment")){
									// This is prepay smart/non smart
									if(cursor1.getString(9).equalsIgnoreCase("smart"))
										isSmartPrepaySMET = true;
									else
										isNonSmartPrepaySMET = true;
								}else{
									//This is either it is energy smart/non smart
									if(cursor1.getString(9).equalsIgnoreCase("smart"))
										isSmartEnergySMET = true;
									else
										isNonSmartEnergySMET = true;

								}
							}
						}
						catch (final Exception e)
						{
							TestLog.error(CommonUtils.class.getSimpleName(), "Database Exception", e);
						}
						finally
						{
							if (cursor_res != null) cursor_res.close();
							if(cursor1!= null)
								cursor1.close();
						}
					}
				}
				cursor1.close();

			}
			else{
				if (cursor1 != null) cursor1.close();
			}
				
			}

		}catch (final Exception e)
		{
			// the accounts read so far are used

		}finally{
			// Any exception ends the loop early, and the flags and types gathered so far are still
			// used to pick the status.
			if(cursor1 != null) cursor1.close();
		}

		//to get Account Types
		if(multiplePremises.equalsIgnoreCase("true")){
			AccountState.setLastStatus("MultiplePremises");
		}
		else{
			// Maps the five flags to one label. When all flags are false, no label is set and the
			// previous lastStatus stays. A smart prepay flag makes the non-smart prepay flag
			// irrelevant, and a smart energy flag does the same for non-smart energy. For example,
			// smart prepay plus home service gives "PrepayonlyService", and non-smart energy alone
			// gives "EnergyOnly".
			if (isSmartPrepaySMET || isSmartEnergySMET || isNonSmartEnergySMET || is_HomeService|| isNonSmartPrepaySMET) {

				if (isSmartPrepaySMET == false && isSmartEnergySMET == false && isNonSmartEnergySMET == false
						&& is_HomeService == false && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("prepayNonSmart");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == false && isNonSmartEnergySMET == false
						&& is_HomeService == true && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("ServiceOnly");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == false && isNonSmartEnergySMET == false
						&& is_HomeService == true && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayNonSmartService");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == false && isNonSmartEnergySMET == true
						&& is_HomeService == false && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("EnergyOnly");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == false && isNonSmartEnergySMET == true
						&& is_HomeService == false && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayNonSmartEnergy");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == false && isNonSmartEnergySMET == true
						&& is_HomeService == true && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("EnergyService");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == false && isNonSmartEnergySMET == true
						&& is_HomeService == true && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayNonSmartEnergyService");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == true && isNonSmartEnergySMET == false
						&& is_HomeService == false && isNonSmartPrepaySMET == false) // energy smart
					AccountState.setLastStatus("EnergySmart");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == true && isNonSmartEnergySMET == false
						&& is_HomeService == false && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayNonSmartEnergySmart");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == true && isNonSmartEnergySMET == false
						&& is_HomeService == true && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("EnergySmartService");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == true && isNonSmartEnergySMET == false
						&& is_HomeService == true && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayNonSmartEnergySmartService");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == true && isNonSmartEnergySMET == true
						&& is_HomeService == false && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("EnergySmart");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == true && isNonSmartEnergySMET == true
						&& is_HomeService == false && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayNonSmartEnergySmart");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == true && isNonSmartEnergySMET == true
						&& is_HomeService == true && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("EnergySmartService");
				else if (isSmartPrepaySMET == false && isSmartEnergySMET == true && isNonSmartEnergySMET == true
						&& is_HomeService == true && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayNonSmartEnergySmartService");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == false && isNonSmartEnergySMET == false
						&& is_HomeService == false && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("PrepayOnly");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == false && isNonSmartEnergySMET == false
						&& is_HomeService == false && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayOnly");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == false && isNonSmartEnergySMET == false
						&& is_HomeService == true && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("PrepayonlyService");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == false && isNonSmartEnergySMET == false
						&& is_HomeService == true && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayonlyService");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == false && isNonSmartEnergySMET == true
						&& is_HomeService == false && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("PrepayEnergy");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == false && isNonSmartEnergySMET == true
						&& is_HomeService == false && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayEnergy");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == false && isNonSmartEnergySMET == true
						&& is_HomeService == true && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("PrepayEnergyService");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == false && isNonSmartEnergySMET == true
						&& is_HomeService == true && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayEnergyService");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == true && isNonSmartEnergySMET == false
						&& is_HomeService == false && isNonSmartPrepaySMET == false)  // energy smart
					AccountState.setLastStatus("PrepayEnergySmart");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == true && isNonSmartEnergySMET == false
						&& is_HomeService == false && isNonSmartPrepaySMET == true) // energy smart
					AccountState.setLastStatus("PrepayEnergySmart");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == true && isNonSmartEnergySMET == false
						&& is_HomeService == true && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("PrepayEnergySmartService");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == true && isNonSmartEnergySMET == false
						&& is_HomeService == true && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayEnergySmartService");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == true && isNonSmartEnergySMET == true
						&& is_HomeService == false && isNonSmartPrepaySMET == false) // energy smart
					AccountState.setLastStatus("PrepayEnergySmart");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == true && isNonSmartEnergySMET == true
						&& is_HomeService == false && isNonSmartPrepaySMET == true) // energy smart
					AccountState.setLastStatus("PrepayEnergySmart");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == true && isNonSmartEnergySMET == true
						&& is_HomeService == true && isNonSmartPrepaySMET == false)
					AccountState.setLastStatus("PrepayEnergySmartService");
				else if (isSmartPrepaySMET == true && isSmartEnergySMET == true && isNonSmartEnergySMET == true
						&& is_HomeService == true && isNonSmartPrepaySMET == true)
					AccountState.setLastStatus("PrepayEnergySmartService");
			}

		}
		// Stores the multiple-premises text "true" or "false" as the account summary, and the
		// collected column 18 values as the account types.
		AccountState.setAccountSummary(multiplePremises);
		AccountState.setAccountTypes(accountTypes);
		return  state;
	}
	/**
	 * Method used to start the Nuance chat, or to resume it when it is already running
	 * @param context Context which requires
	 * @param siteID String
	 * @param bsID String
	 * @param agID String
	 * @param brID String
	 * @param qt String
	 * @param qmSpecID String
	 */
	public static void startChat(final Context context,final String siteID,final String bsID, final String agID,final String brID,final String qt, final  String qmSpecID){

		// Turns the stored logged-in property into "Yes" or "No". That text is sent as the
		// AUTHENTICATED value and is also the test for adding personal details.
		String isLoggedInString	= PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.LOGGED_IN, false)?"Yes":"No";


		final String buID = bsID; // BU ID
		final String accID = agID; // Ag ID
		final String brandId = brID;// Br ID
		final String site_id = siteID; //Site ID
		final String userQualification = qt;
		final String mmSpecID = qmSpecID; // QM Spec ID

		final String appgUID = "YOUR_APPG_UID";// APPG UID
		final String locationID = "YOUR_LOCATION_ID";//Location ID
		final String orgKey = "YOUR_ORG_KEY";//Orgkey
		final String orgHostName = "chat-host.example"; //Org Host Name

		// The messaging singleton is initialised on every call, before checking whether a chat is
		// already running.
		NuanMessaging.getInstance().initialize(context, appgUID, locationID, orgKey, orgHostName);
		String firstname = null, emailID = null;
		final boolean isLoggedIn = "Yes".equalsIgnoreCase(isLoggedInString);
		// When logged in, the email comes from the stored username property and the first name
		// from column 4 of the first account row. With no account rows, firstname stays null.
		if(isLoggedIn) {
			emailID = PropertiesHelper.getProperty(Cursors.Properties.Values.USERNAME, "");

			final Cursor accountRecords = AccountHelper.getAllAccountsCursor(context);

			if (accountRecords.moveToFirst()) {
				firstname = accountRecords.getString(4);
			}
			accountRecords.close();

		}

		// A new chat is launched only when none is in progress. Otherwise restartChat resumes the
		// current one, and the parameters built here are not used.
		if(!NuanMessaging.getInstance().isChatInProgress()) {
			/*
			 * Call this method for starting nuance chat
			 * */
			final HashMap<String, String> optionalParams = new HashMap<>();
			optionalParams.put("openerText", "Hi, how can I help?");
			optionalParams.put("siteID", site_id);
			optionalParams.put("buID", buID);
			optionalParams.put("agID", accID);
			optionalParams.put("brID", brandId);
			optionalParams.put("qt", qt);
			// The customer name is added only when the first name is non-empty. NAME below is
			// still set when logged in, even if it is null.
			if(firstname != null && firstname.length() > 0)
				optionalParams.put("customerName",firstname);
			optionalParams.put("qmSpecID", mmSpecID);

			// These are the customer specific parameters
			final HashMap<String, String> customCxParamsMap = new HashMap<>();

			// Logged-in users send AUTHENTICATED, NAME and EMAIL, while others send only
			// AUTHENTICATED with "No".
			if("Yes".equalsIgnoreCase(isLoggedInString)){
				customCxParamsMap.put("AUTHENTICATED", isLoggedInString);
				customCxParamsMap.put("NAME", firstname);
				customCxParamsMap.put("EMAIL", emailID);
			}else{
				customCxParamsMap.put("AUTHENTICATED", isLoggedInString);
			}
			NuanMessaging.getInstance().launchMessaging(context, optionalParams, customCxParamsMap);
		}
		else {
			NuanMessaging.getInstance().restartChat(context);

		}


	}


	/**
	 * Method will capture account and property details and pass to chat layer
	 * @param context Activity which requires the configuration
	 * @return ChatConfig
	 */
	public static ChatConfig createChatConfig(final Context context){

		// Calling this also resets and rewrites the static premise fields and the static
		// AccountState values.
		final AccountState accountState = buildAccountState(context);

		final ChatConfig chatConfig = new ChatConfig();
		//Setting values for account details

		chatConfig.accountState = accountState;

		//Setting values for chat enablers

		chatConfig.primaryChatSwitch = "OFF";
		// The chat switches are fixed text values, with only the tertiary switch "ON".
		chatConfig.secondaryChatSwitch = "OFF";
		chatConfig.tertiaryChatSwitch = "ON";

		//Setting values for home page configuration

		final String message = "You can still look after your home on our new app. " +
				"Just search for \u2018Homestead Energy\u2019 in your play store.\n\n" +
				"If you\u2019re a landlord or have multiple properties, you can access your account on our website." +
				"\n\nSimply log in and you can book an engineer, send meter readings, manage your home cover and do even more." +
				"\n\nAnd if you\u2019ve got a question, hit \u2018Chat\u2019 and we\u2019ll be happy to help.";

		// The home page switches are fixed as well, with only the primary one "ON" and the home
		// page enabled.
		chatConfig.homePageMessage = message;
		chatConfig.primaryHomeSwitch = "ON";
		chatConfig.secondaryHomeSwitch = "OFF";
		chatConfig.tertiaryHomeSwitch = "OFF";
		chatConfig.homePageEnabled = true;

		return chatConfig;
	}

	/**
	 * Every field and setter is static, so all instances share one set of values, and
	 * buildAccountState overwrites them on each call.
	 */
	public static final class AccountState {

		/**
		 * Holds the label picked from the meter and service flags, or "MultiplePremises".
		 */
		private static String lastStatus;
		/**
		 * Holds the multiple-premises text "true" or "false".
		 */
		private static String accountSummary;
		/**
		 * Holds the column 18 values of the active residential accounts with contracts, in account
		 * order.
		 */
		private static ArrayList<String> accountTypes;

		public static void setLastStatus(final String status){
			lastStatus = status;
		}

		public static void setAccountSummary(final String summary){
			accountSummary = summary;
		}

		public static void setAccountTypes(final ArrayList<String>  types){
			accountTypes = types;
		}


	}

}
