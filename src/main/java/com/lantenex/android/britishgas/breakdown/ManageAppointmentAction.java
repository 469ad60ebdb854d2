/*
 * Lists three appointment actions: confirm, reschedule and cancel.
 */
package com.lantenex.android.britishgas.breakdown;

public enum ManageAppointmentAction {

	CONFIRM, RESCHEDULE, CANCEL;
}
