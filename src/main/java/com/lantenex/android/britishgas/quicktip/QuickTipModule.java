/*
 * Screens that can show quick tips; MASTER_SWITCH reaches every shown switch's default branch.
 */
package com.lantenex.android.britishgas.quicktip;

public enum QuickTipModule {
	MASTER_SWITCH, TOP_UP_MAIN, TOP_UP_DEFAULT_CARD, TOP_UP_SAVED_CARD, GIFT_TOP_UP_FUEL_TYPE_SCREEN,GIFT_TOP_UP_DETAILS_SCREEN, ADD_CARD_SCREEN
}
