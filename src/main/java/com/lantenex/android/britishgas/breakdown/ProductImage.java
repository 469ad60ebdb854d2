/*
 * Picks a product icon by matching a product name against each constant's regex in declaration
 * order, falling back to UNKNOWN.
 */
package com.lantenex.android.britishgas.breakdown;

import com.lantenex.android.britishgas.R;

import java.util.regex.Pattern;

public enum ProductImage {

	CENTRAL_HEATING("[Cc]entral [Hh]eat.*", R.drawable.icon_centralheating),
	PLUMBING("[pP]lumbing [aA]nd [dD]rain.*", R.drawable.icon_plumbingdrains),
	
    LL_PLUMBING("[pP]lumbing & [dD]rain.*", R.drawable.icon_plumbingdrains),
    HOME_ELECTRICAL("[hH]ome [eE]lec.*", R.drawable.icon_homeelectricals), 
	KITCHEN_APPLIANCES("[kK]itchen [aA]pp.*", R.drawable.icon_kitchenapp),
	GAS_APPLIANCES("[gG]as [aA]pp.*", R.drawable.icon_gasappliance),

	UNKNOWN("unknown", R.drawable.icon_unknown),
	
	FIVE_YEAR_WARRANTY("5 [Yy]ear [Ww]arranty", R.drawable.icon_centralheating);
	
	private String regex;
	
	private int imageResource;
	
	private ProductImage(String regex, int imageResource) {
		this.regex = regex;
		this.imageResource = imageResource;
	}

	public final int getImageResource() {
		return imageResource;
	}
	
	/**
	 * Pattern.matches requires the whole name to match, so "Central Heating Cover" hits
	 * CENTRAL_HEATING but "My Central Heating" does not; the first matching constant wins.
	 */
	public static ProductImage match( String name) {
		for ( ProductImage image: values()) {
			if ( Pattern.matches( image.regex, name)) {
				return image;
			}
		}
		return UNKNOWN;
	}

}
