/*
 * Builds the JSON bodies for the push server's register, user-info update and delivery-update
 * calls, and posts each one through an HttpRequestTask that reports to the callback set
 * beforehand. setItem must be called before sendRegistration, because that method reads its device
 * fields from the header Item. The other two calls read the registration id from stored state
 * instead. Registration uses request type 1, and the other two calls use type 0.
 */
package com.galbevel.push;

import android.content.Context;

import com.galbevel.callback.ResultCallback;
import com.galbevel.common.Item;
import com.galbevel.common.PreferenceStore;
import com.galbevel.network.HttpRequestTask;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server Registration/Unregistration handler
 *
 */

public final class PushRequest {
    private ResultCallback callback = null;
	/**
	 * Header values built by DeviceInfo; sendRegistration reads from it without a null check, so
	 * it must be set first.
	 */
	private Item item = null;
	private Context context;

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

	public void setItem(Item item) {
		this.item = item;
	}

	public void sendRegistration(Context context,String projectNumber, String appId,
			Hashtable<String, String> tags, JSONObject userInfo, String objectKey, String url,
			String registrationId) {
		this.context = context;
		// The id is stored under "regId" before sending, and sendDeliveryUpdate later reads it
		// from there.
		PreferenceStore.getInstance(context).putString("regId", registrationId);
		
		// The resulting body has the shape
		// {"registeruserinfo":{"appid":..,"pushid":..,"deviceid":..,...,"tags":{...}}}.
		JSONObject data = new JSONObject();
		JSONObject registerdata = new JSONObject();
		JSONObject tagData = new JSONObject();
		try {
			registerdata.put("appid", appId);
			registerdata.put("pushid", registrationId);
			registerdata.put("deviceid",
					item.getOrEmpty("X-IMI-DEV-ID"));
			registerdata.put("projectid", projectNumber);
			registerdata.put("os", "Android");
			registerdata.put("make",
					item.getOrEmpty("X-IMI-App-OEM"));
			registerdata.put("model",
					item.getOrEmpty("X-IMI-App-Model"));
			registerdata.put("osver",
					item.getOrEmpty("X-IMI-App-OSVersion"));

			tagData.put("email", item.getOrEmpty("X-IMI-EMAIL"));
			tagData.put("ua",
					item.getOrEmpty("X-IMI-App-User-Agent"));
			tagData.put("carrier", item.getOrEmpty("X-IMI-CARRIER"));
			tagData.put("language", item.getOrEmpty("X-IMI-LANG"));
			tagData.put("location", "");
			// Caller tags are put after the fixed keys, so a tag named "email" or "language"
			// replaces the device value.
			if (tags != null) {
				for (Enumeration<String> e = tags.keys(); e
						.hasMoreElements();) {
					String key = e.nextElement();
					tagData.put(key, tags.get(key));
				}
			}
			registerdata.put("tags", tagData);

			if (userInfo != null) {
				// The caller's user info is nested under objectKey, next to the tags.
				registerdata.put(objectKey, userInfo);
			}			
			// After a JSONException, the callback is told of the failure and nothing is sent.
			data.put("registeruserinfo", registerdata);
			
		} catch (JSONException e) {
			e.printStackTrace();
            if (callback != null) {
                callback.onFailure(1, ""
                        + e.getMessage());
            }
            return;
		}
		// The action name "register" and type 1 make the reply arrive as a register result.
		new HttpRequestTask(callback, "register", 1)
				.execute(new String[] { url, data.toString() });

    }

	public void sendUpdateUserInfo(Context context,String appId, Hashtable tags,
			String url) {
		this.context = context;
		// The push id here comes from RegistrationState, not from the "regId" preference.
		String regId = RegistrationState.getRegistrationId(context);
		JSONObject data = new JSONObject();
		JSONObject profile = new JSONObject();
		JSONObject tagData = new JSONObject();
		try {
			profile.put("pushid", regId);
			profile.put("appid", appId);
			// PushNotification tag to be added as top level element along with
			// appid, pushid
			profile.put("pushnotify", tags.get("pushnotify"));
			// remove from the collection so that it is not added once again to
			// the tagData
			tags.remove("pushnotify");
			for (Enumeration e = tags.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				tagData.put(key, tags.get(key));
			}
			profile.put("tags", tagData);
			data.put("updateuserinfo", profile);
			// Sent with the action "unregister" and type 0, so the reply is handled like an
			// unregister result.
			new HttpRequestTask(callback, "unregister",
					0).execute(new String[] { url,
					data.toString() });
		} catch (JSONException e) {
			e.printStackTrace();
            if (callback != null) {
                callback.onFailure(0, ""
                        + e.getMessage());
            }
		} catch (Exception e) {
			// Other errors, such as a null tags map, are reported the same way with type 0.
			e.printStackTrace();
            if (callback != null) {
                callback.onFailure(0, ""
                        + e.getMessage());
            }
		}
	}

	public void sendDeliveryUpdate(Context context, String url, String transId,
			String appId, String request, String status) {
		this.context = context;
		JSONObject data = new JSONObject();
		JSONObject value = new JSONObject();
		try {
			value.put("appid", appId);
			value.put("pushid", PreferenceStore.getInstance(context).getString("regId"));
			value.put("transid", transId);
			value.put("status", status);
			data.put("updatedelivery", value);
		} catch (JSONException e) {
			// A JSON error is only printed, and the request is still sent with whatever fields
			// were already set.
			e.printStackTrace();
		}
		// The caller supplies the action name; the reply goes with type 0 to whatever callback was
		// set earlier.
		new HttpRequestTask(callback, request, 0)
				.execute(new String[] { url, data.toString() });
	}
}
