/*
 * Holds the fault list read from a cursor and the set of currently selected faults, and pushes
 * every select or deselect to all registered listeners. FaultButton calls select and deselect, and
 * listeners receive the live selected set, the same object that getSelectedFaults returns.
 */
package com.lantenex.android.britishgas.breakdown;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the selection by providing a set of callbacks to switch on fault
 * selection and deselection.
 */
public final class FaultSelection {

	private int businessSector;
	private List<FaultDto> faults;
	private boolean expanded = false;
	private Set<FaultDto> selectedFaults = new HashSet<>();
	private Set<FaultSelectionListener> listeners = new HashSet<>();
	private String jobNumber;

	public FaultSelection() {
	}

	/**
	 * Rebuilds the fault list from the first cursor row onward, one FaultDto per row; an empty
	 * cursor leaves an empty list. The selected set is not cleared.
	 */
	public final void load(Context context, int businessSector, Cursor cursor, String jobNumber) {
		this.businessSector = businessSector;
		this.faults = new ArrayList<>();
		this.jobNumber = jobNumber;
		if (cursor.moveToFirst()) {
			do {
				faults.add(FaultDto.fromCursor(context, cursor, jobNumber));
			} while (cursor.moveToNext());
		}
	}

	public final void addListener(FaultSelectionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Duplicates follow FaultDto's equals and hashCode, and listeners are notified even when the
	 * set does not change.
	 */
	public final void select(FaultDto fault) {
		selectedFaults.add(fault);
		notifyListeners(fault);
	}

	public final void deselect(FaultDto fault) {
		selectedFaults.remove(fault);
		notifyListeners(fault);
	}

	private void notifyListeners(FaultDto changed) {
		if (this.listeners != null) {
			for (FaultSelectionListener listener : listeners) {
				listener.onFaultsChanged(selectedFaults, changed);
			}
		}
	}

	public final List<FaultDto> getFaults() {
		return faults;
	}

	public final Set<FaultDto> getSelectedFaults() {
		return selectedFaults;
	}

	public final void toggleExpanded() {
		expanded = !expanded;
	}

	public final boolean isExpanded() {
		return expanded;
	}
}
