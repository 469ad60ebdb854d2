/*
 * A date picker dialog that keeps a title set through setDialogTitle, puts it back after each date
 * change, and passes only positive-button clicks to the base class.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

public final class TitledDatePickerDialog extends DatePickerDialog {

	/**
	 * Kept so onDateChanged can restore it; null until setDialogTitle is called.
	 */
	private CharSequence title;

	public TitledDatePickerDialog(final Context context, final OnDateSetListener onDateSetListener, final int year, final int monthOfYear, final int dayOfMonth) {
		super(context, onDateSetListener, year, monthOfYear, dayOfMonth);
	}

	public final void setDialogTitle(final CharSequence snippet) {
		this.title = snippet;
		setTitle(snippet);
	}

	@Override
	public final void onDateChanged(final DatePicker view, final int year, final int month, final int day) {
		super.onDateChanged(view, year, month, day);
		// Reapplied after the base handling, so the caller's title stays in place after a date
		// change.
		setTitle(title);
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Other buttons stop here, so only a positive press reaches the base onClick and its
		// date-set listener.
		if (which == DialogInterface.BUTTON_POSITIVE) {super.onClick(dialog, which);}
	}

}
