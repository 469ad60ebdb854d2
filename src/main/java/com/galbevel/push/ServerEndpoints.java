/*
 * Turns the configured push server domain into the register and delivery-update URLs. setDomain
 * uses a default host when the domain is blank and saves the result in PreferenceStore. The
 * getters fall back to that saved value when this instance has no domain of its own.
 */
package com.galbevel.push;

import android.content.Context;

import com.galbevel.common.PreferenceStore;

/**
 * Class to read and store server information..., 
 * Register and delivery update URLs 
 * <p/>
 */
public final class ServerEndpoints {
	private Context context = null;
	private String domain;
	
	public ServerEndpoints(Context context) {
		this.context = context;
	}

	public void setDomain(String domain) {
        if(domain != null && domain.trim().length() != 0){ // ignoring the property if empty
            this.domain = domain.trim();
        } else {
            this.domain = "notify.pushserver.example";
        }
        // Saving the domain lets a later instance that skips setDomain build the same URLs.
        PreferenceStore.getInstance(context).putString("domain", this.domain);
	}

	public String getRegisterUrl() {
        if(domain == null)
            domain = PreferenceStore.getInstance(context).getString("domain");
		if (domain != null && (domain.startsWith("http://") || domain.startsWith("https://"))) {
			return domain + "/appnotify/register";
		}
		return "https://" + domain + "/appnotify/register";
	}
	
	public String getUpdateDeliveryUrl() {        
        if(domain == null)
            domain = PreferenceStore.getInstance(context).getString("domain");
        // The scheme rule is the same as in getRegisterUrl; only the path differs.
        if (domain != null && (domain.startsWith("http://") || domain.startsWith("https://"))) {
			return domain + "/appnotify/updatedelivery";
		}
		return "https://" + domain + "/appnotify/updatedelivery";
	}
}
