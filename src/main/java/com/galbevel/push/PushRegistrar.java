/*
 * Drives device registration with the push server and passes the outcome to the caller's
 * ResultCallback. register stores the app id and project number, then does one of two things: it
 * starts RegistrationIntentService and waits for its "com.imi.push.registered" local broadcast,
 * or, when a registration id is already stored, it sends the server request at once through
 * PushRequest. The class is itself the PushRequest callback, so server replies come back through
 * its onSuccess and onFailure, which update RegistrationState and forward to the listener. The
 * receiver reads endpoints, appId and projectNumber, so register must have set them before the
 * broadcast arrives.
 */
package com.galbevel.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.galbevel.callback.ResultCallback;
import com.galbevel.common.DeviceInfo;
import com.galbevel.common.Item;
import com.galbevel.common.PreferenceStore;
import com.galbevel.log.DebugLog;
import com.galbevel.services.RegistrationIntentService;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegistrar implements ResultCallback {

    private String appId;
    /**
     * Static, so it is shared by every instance, and each register call overwrites it for all of
     * them.
     */
    public static String projectNumber;
    private JSONObject userInfo;
    private ResultCallback listener;
    private Context appContext;
    /**
     * Rebuilt by register and updateTags; the broadcast receiver reads it, so it is null until one
     * of them has run.
     */
    private ServerEndpoints endpoints = null;
    /**
     * Read each time the request headers are built, so enableSandbox must come before register, or
     * before the broadcast arrives, to affect them.
     */
    private boolean sandbox = false;
	private String objectKey;
	private String email;
	private Hashtable<String, String> tags;
	
    // The push server from the "push.domain" setting ("http://host:port" or a host name); unset
    // means the default host.
    private String domain = System.getProperty("push.domain");

	public PushRegistrar(Context context, ResultCallback listener) {
		this.appContext = context;
		this.listener = listener;
	}

    public void enableSandbox() {
        this.sandbox = true;
    }
	
	/**
	 * Both ids are written to PreferenceStore, so updateTags can later read the app id back from
	 * there.
	 */
	public void register(final String appId, String projectNumber) {
        endpoints = new ServerEndpoints(appContext);
        endpoints.setDomain(domain);
        PreferenceStore.getInstance(appContext).putString("apnpAppId", appId);
        PreferenceStore.getInstance(appContext).putString("googleProjectNumber", projectNumber);
		this.appId = appId;
		this.projectNumber = projectNumber;
		try {
			Item info = DeviceInfo.getInstance(appContext).getHeaders(sandbox);
			if(email != null)
				info.put("X-IMI-EMAIL", email);
			// An empty stored registration id means the device has no push token yet, so one is
			// requested first; otherwise the stored id is sent straight to the server.
			boolean registrationIdExists = RegistrationState.getRegistrationId(appContext).length() > 0;
			if (!registrationIdExists) {
		        int osVersion = Build.VERSION.SDK_INT;
		        // This is thrown inside the try, so it is printed below and reported to listener
		        // as a failure.
		        if (osVersion < Build.VERSION_CODES.GINGERBREAD) {
		            throw new UnsupportedOperationException(
		                    "Device must be at least API Level 9 (instead of " + osVersion + ")");
		        }
				// The receiver is registered before the service is started, so the service's
				// broadcast cannot arrive before anything listens for it.
				RegistrationState.markRegistering(appContext);
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.imi.push.registered");
				LocalBroadcastManager.getInstance(appContext).registerReceiver(registrationReceiver, filter);
				Intent intent = new Intent(appContext, RegistrationIntentService.class);
				appContext.startService(intent);
			} else {
				// A true "status" flag in this preference file means a registration is underway;
				// in that case nothing is sent and the listener is not called.
				SharedPreferences sPref = appContext.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
				if(sPref.getBoolean("status", false))
				{					
					//registration already in-progress
				}
				else
				{					
					String registrationId = RegistrationState.getRegistrationId(appContext);

					PushRequest req=new PushRequest();
					req.setItem(info);
					req.setCallback(this);
					// The reply arrives asynchronously at this object's onSuccess or onFailure
					// with request type 1.
					req.sendRegistration(appContext,projectNumber, appId, tags, userInfo, objectKey, endpoints.getRegisterUrl(), registrationId);
				}
			}
		} catch (Exception e) {
			// Any exception here, including the API level check, reaches the listener as onFailure
			// with type 1 and the exception itself as the object.
			e.printStackTrace();
			if (listener != null)
				listener.onFailure(1, e);
		}
	}

    /**
     * Fires when the service publishes the new registration id, then sends the registration with
     * freshly built headers.
     */
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.imi.push.registered")) {
                String registrationId = intent
                        .getStringExtra("registrationKey");
                PushRequest req=new PushRequest();
                req.setItem(DeviceInfo.getInstance(context).getHeaders(sandbox));
                req.setCallback(PushRegistrar.this);
                req.sendRegistration(appContext, projectNumber, appId, tags, userInfo, objectKey, endpoints.getRegisterUrl(), registrationId);
                try {
                    // Unregistering after the send makes the receiver one-shot, so a later
                    // broadcast does not resend; a failure here is only logged.
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(registrationReceiver);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
    };

    @Override
    public void onSuccess(int requestType, Object obj) {
        try {
            switch (requestType) {
                case 0: // unregister
                    if (listener != null)
                        listener.onSuccess(requestType, obj);
                    break;
                case 1: // register
                    // A body that is not JSON ends in the catch below and is reported as a failure.
                    JSONObject json = new JSONObject(String
                            .valueOf(obj));
                    // A reply without a "response" object is reported as a failure. Only code
                    // "0" counts as success; any other code is reported as failure even though the
                    // request itself succeeded.
                    if (json.has("response")) {
                        JSONObject regres = json.getJSONObject("response");
                        // optString gives an empty string when "code" is missing, and that counts
                        // as failure.
                        String code = regres.optString("code");
                        // For example, {"response":{"code":"0"}} marks the device registered and
                        // calls the listener's onSuccess, while {"response":{"code":"5"}} clears
                        // the flag and calls onFailure.
                        if (code.equalsIgnoreCase("0")) {
                            RegistrationState.setRegistered(appContext, true);
                            if (listener != null) {
                                listener.onSuccess(requestType, obj);
                            }
                        } else {
							RegistrationState.setRegistered(appContext, false);
                            if (listener != null) {
                                listener.onFailure(requestType, obj);
                            }
                        }
                    } else {
                        // This goes through this class's own onFailure, so the registered flag is
                        // cleared as well.
                        onFailure(requestType, obj);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onFailure(requestType, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int requestType, Object obj) {
		// Only register replies change the registered flag; type 0 failures from tag updates leave
		// it unchanged.
		if (requestType == 1) {
			RegistrationState.setRegistered(appContext, false);
		}
        if (listener != null)
            listener.onFailure(requestType, obj);
    }

	/**
	 * The app id comes from an earlier register call's saved value. The reply returns with type 0,
	 * so the listener receives success and failure unchanged. The caller's map loses its
	 * "pushnotify" entry, because sendUpdateUserInfo removes it.
	 */
	public void updateTags(Context context, Hashtable tags){
		endpoints = new ServerEndpoints(context);
        endpoints.setDomain(domain);
		PushRequest req=new PushRequest();
		req.setCallback(this);
		req.sendUpdateUserInfo(context,PreferenceStore.getInstance(context).getString("apnpAppId"), tags, endpoints.getRegisterUrl());
	}
	
	/**
	 * This only detaches the registration receiver, so a pending broadcast is ignored; it sends
	 * nothing to the server and leaves stored state alone.
	 */
	public void unregister(Context context){
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(registrationReceiver);
		} catch (Exception e) {
			DebugLog.logException(e);						
		}		
	}
}
