package com.lantenex.android.britishgas.meterread;

import android.app.Activity;

import com.lantenex.android.britishgas.providers.Cursors.AccountType;

import java.util.List;
import java.util.Vector;

/**
 * The MeterReadJourney class keeps track of the user's progress through the Meter Reading feature.<br/>
 * A MeterReadJourney contains a list of MeterReadJourneyStep items to be performed by the user and the summary Activity
 * to be shown once all the steps are complete.
 */

public final class MeterReadJourney{

	public List<MeterReadJourneyStep> steps = new Vector<MeterReadJourneyStep>();
	public Class<? extends Activity> summaryActivity;
	public boolean torchWasOn = false;

	//Set when the journey holds a defaulted electricity step
	public boolean hasDayNightMeter = false;

	public int currentStepIndex = 0;

	/**
	 * Creates a MeterReadJourney with a given list of steps and a summary Activity which will be shown once all the steps are complete.
	 * @param steps The list of steps to be completed.
	 * @param summaryActivity The Activity to run on completion of the steps.
	 */
	public MeterReadJourney(final List<MeterReadJourneyStep> steps, final Class<? extends Activity> summaryActivity){
		// The caller's list is kept as is, so later changes such as splitElectricityStep show up
		// in this journey.
		this.steps = steps;
		this.summaryActivity = summaryActivity;

		// hasDayNightMeter is worked out only here; steps inserted later do not change it.
		for (final MeterReadJourneyStep step : steps){
			if (step.defaulted){
				if (step.accountType == AccountType.ELECTRICITY){
					hasDayNightMeter = true;
					break;
				}
			}
		}
	}

	/**
	 * Returns the current step.
	 * @return the current {@link MeterReadJourneyStep}.
	 */
	public final MeterReadJourneyStep getCurrentStep(){
		// List.get throws when currentStepIndex is outside the list, for example on an empty
		// journey.
		return steps.get(currentStepIndex);
	}

}
