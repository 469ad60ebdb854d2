/*
 * Holds one tip's title and image URL; the pager adapter reads back only the image URL.
 */
package com.lantenex.android.britishgas.quicktip;

final public class QuickTip {

	private String title;
	private String imageUrl;
	
	public QuickTip() {

	}

	public void setTitle(String title) {
		this.title = title;
	}
		public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	
}
