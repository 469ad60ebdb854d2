/*
 * Receives the whole selected set plus the fault that just changed.
 */
package com.lantenex.android.britishgas.breakdown;

import java.util.Set;

public interface FaultSelectionListener {

	public void onFaultsChanged(Set<FaultDto> selectedFaults, FaultDto changed);

}
