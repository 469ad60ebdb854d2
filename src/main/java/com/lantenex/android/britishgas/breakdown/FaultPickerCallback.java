package com.lantenex.android.britishgas.breakdown;

/**
 * Interface used to notify the caller (who created the breakdown fault picker)
 * when the user has selected or deselected a fault.
 */
public interface FaultPickerCallback {

	/**
	 * Called whenever a user has selected a fault.
	 */
	void onFaultSelected(BreakdownFaultPicker picker);

	/**
	 * Called whenever a user has deselected a fault.
	 */
	void onFaultDeselected(BreakdownFaultPicker picker);
}
