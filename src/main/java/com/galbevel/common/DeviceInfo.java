/*
 * Builds and caches a map of request headers describing the app and device: the WebView user
 * agent, app version name and code, maker, model, OS release, screen size, a timestamp, display
 * language, carrier and, on request, the first Google account name. getInstance keeps one instance
 * bound to the first context it is given. getHeaders fills the shared headers map once and returns
 * that same Item afterwards. The private helpers read package and account data for it.
 */
package com.galbevel.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Locale;

/**
 * DeviceInfo
 * 1.User-Agent
 * 2.X-IMI-App-User-Agent
 * 3.X-IMI-App-OEM
 * 4.X-IMI-App-Model
 * 5.X-IMI-App-OSVersion
 * 6.X-IMI-App-Res
 * 7.X-IMI-DEV-ID = Long timestamp
 * 8.X-IMI-LANG
 * 9.X-IMI-CARRIER
 * 10.X-IMI-EMAIL
 */
public final class DeviceInfo {

	private Context context = null;
	/**
	 * Cached result of getHeaders: null until the first call, then reused whenever it holds at
	 * least one entry.
	 */
	private Item headers = null;

	private DeviceInfo(final Context context) {
		this.context = context;
	}

	static DeviceInfo instance;

	/**
	 * Later calls ignore their context argument and return the instance built with the first one.
	 */
	public static DeviceInfo getInstance(Context context) {
		if (null == instance) {
			instance = new DeviceInfo(context);
		}
		return instance;
	}

	/**
	 * Once headers is non-empty the flag no longer matters, so a call with true gets no
	 * X-IMI-EMAIL if the first build used false. If a step throws, the entries put so far are
	 * kept, cached and returned; only an empty map is rebuilt next time.
	 */
	public final Item getHeaders(boolean includeGoogleAcctEmail) {

		if (null != headers && headers.size() > 0) {
			return headers;
		}

		// The X-IMI-App-User-Agent value ends in versionName/versionCode/APNP; for example,
		// version 1.2 with code 5 ends in "/1.2/5/APNP".
		headers = new Item();
		try {

			WebView wv = new WebView(this.context);
			wv.getSettings().getUserAgentString();

			// 1.User-Agent
			headers.put("User-Agent", wv.getSettings().getUserAgentString());
			// 2.X-IMI-App-User-Agent
			headers.put("X-IMI-App-User-Agent", "SampleCorp/APNP/"
					+ getAppVersionName() + "/" + getAppVersionCode()+"/APNP");
			// 3.X-IMI-App-OEM
			headers.put("X-IMI-App-OEM", android.os.Build.MANUFACTURER);

			// 4.X-IMI-App-Model
			headers.put("X-IMI-App-Model", android.os.Build.MODEL);
			// 5.X-IMI-App-OSVersion
			headers.put("X-IMI-App-OSVersion",
					android.os.Build.VERSION.RELEASE.toString());

			WindowManager wm = (WindowManager) this.context
					.getSystemService(Context.WINDOW_SERVICE);
			// Width comes first in the value, so a 1080 by 1920 display gives "1080x1920".
			int height = wm.getDefaultDisplay().getHeight();
			int width = wm.getDefaultDisplay().getWidth();

			// 6.X-IMI-App-Res
			headers.put("X-IMI-App-Res", "" + width + "x" + height);

			// The build time in epoch milliseconds; because the map is cached, this value stays
			// fixed after the first successful build.
			headers.put("X-IMI-DEV-ID",""+System.currentTimeMillis());

			// 8.X-IMI-LANG
			headers.put("X-IMI-LANG", Locale.getDefault().getDisplayLanguage());

			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 9.X-IMI-CARRIER
			String carrierName = manager.getNetworkOperatorName();
			// An empty operator name is sent as "wifi"; any other name is sent unchanged.
			headers.put("X-IMI-CARRIER",
					carrierName.equalsIgnoreCase("") ? "wifi" : carrierName);

			if (includeGoogleAcctEmail) {
				// 10.X-IMI-EMAIL
				String account = getAccountEmail();
				// With no matching account the header is still sent, with an empty value.
				if (null == account) {
					account = "";
				}
				headers.put("X-IMI-EMAIL", account);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return headers;

	}

	/**
	 * Returns the name of the first com.google account, or null when there is none or the lookup
	 * throws.
	 */
	private String getAccountEmail() {
		try {
			AccountManager am = AccountManager.get(context);

			Account found = findGoogleAccount(am);
			if (null == found) {
				return null;
			}
			return found.name;

		} catch (Exception e) {

		}

		return null;
	}

	private static Account findGoogleAccount(AccountManager am) {
		try {
			Account[] accounts = am.getAccountsByType("com.google");
			Account account;
			// Picks the first account in the order AccountManager returns them.
			if (accounts.length > 0) {
				account = accounts[0];
			} else {
				account = null;
			}
			return account;

		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Returns "" when this package's info cannot be found.
	 */
	private String getAppVersionName() {
		String versionName = "";
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionName = info.versionName;

		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

		return versionName;
	}

	/**
	 * Returns 0 when this package's info cannot be found.
	 */
	private int getAppVersionCode() {

		int versionCode = 0;
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionCode = info.versionCode;

		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

		return versionCode;

	}
}
