package com.lantenex.android.britishgas.asv;

/**
 * Holds which rows the contact details screen shows (mobile number, home number, info panel)
 * together with its header text and number title.
 */
public final class FlowState {

	/**
	 * Defaults show the mobile row and hide the home row and the info panel, with empty strings
	 * rather than null, so the getters return "" until a value is set.
	 */
	private boolean mobileVisible = true;
	private boolean homeVisible = false;
	private boolean infoVisible = false;
	private String prefix = "";
	private String suffix = "";
	private String header = "";
	private String numberTitle = "";

	public FlowState() {
	}

	public final void showMobile() {
		this.mobileVisible = true;
	}

	/**
	 * Hiding the numbers hides the home row too, and showMobile() does not bring it back.
	 */
	public final void hideNumbers() {
		this.mobileVisible = false;
		this.homeVisible = false;
	}

	public final boolean isMobileVisible() {
		return this.mobileVisible;
	}

	public final void setHomeVisible(boolean homeVisible) {
		this.homeVisible = homeVisible;
	}

	public final boolean isHomeVisible() {
		return this.homeVisible;
	}

	public final void setInfoVisible(boolean infoVisible) {
		this.infoVisible = infoVisible;
	}

	public final boolean isInfoVisible() {
		return this.infoVisible;
	}

	public final void setHeader(String header) {
		this.header = header;
	}

	public final String getHeader() {
		return this.header;
	}

	public final void setNumberTitle(String numberTitle) {
		this.numberTitle = numberTitle;
	}

	public final String getNumberTitle() {
		return this.numberTitle;
	}

}
