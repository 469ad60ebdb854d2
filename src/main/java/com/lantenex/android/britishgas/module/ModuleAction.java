/*
 * Names the outcomes ModuleManager.resolveAction can return for a module tile.
 */
package com.lantenex.android.britishgas.module;

public enum ModuleAction{
	PASSTHROUGH,
	PICKER_POPUP,
	PICKER_FULL_SCREEN,
	CROSS_SELL_POPUP,
	NOT_AVAILABLE_POPUP,
	NEW_ACCOUNT,
	CROSS_SELL_SERVICE_ACCOUNTS,
}
