package com.lantenex.android.britishgas.meterread;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.meterread.MeterReadJourneyStep.MeterType;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.providers.TableQueryHelper;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.List;
import java.util.Vector;

/**
 * This class builds the custom Meter Read Journey depending upon the account type, number of contract account and whether
 * meter is a single meter or day and night.
 */
public class MeterReadJourneyBuilder{

	/**
	 * Tag passed to TestLog by saveMeterReads.
	 */
	private static final String logTag = "a";

	/**
	 * This method returns the number of meters of the contract account.
	 * @param context: Activity context.
	 * @param accountId: Selected account Id.
	 * @param accountType: Type of account.
	 * @return int: Number of meters, 0 if the contract account is not found.
	 */
	private static int getMeterCount(final Context context, final int accountId, final AccountType accountType){
		// Stays 0 when there is no cursor or no row, so callers treat a missing contract account
		// like a single-meter one (anything but 2).
		int count = 0;
		Cursor cursor = AccountHelper.getContractAccountCursorByType(context, accountId, accountType);

		if (cursor != null){
			try{
				if (cursor.moveToFirst()){
					// Column 11 of the contract account row is the meter count; a value of 2 is
					// what selects day and night steps in buildJourney.
					count = cursor.getInt(11);
				}
			}
			finally{
				if (cursor != null){
					cursor.close();
				}
			}
		}

		return (count);
	}

	/**
	 * This method returns the number of dials of the meter.
	 * @param context: Activity context.
	 * @param accountId: Selected account Id.
	 * @param accountType: Type of account.
	 * @return int The number of dials of the meter.
	 */
	private static int getDialCount(final Context context, final int accountId, final AccountType accountType){
		int dials = 0;
		Cursor cursor = AccountHelper.getContractAccountCursorByType(context, accountId, accountType);

		if (cursor != null){
			try{
				if (cursor.moveToFirst()){
					// Column 10 of the contract account row is the number of dials of the meter;
					// 0 when no row exists.
					dials = cursor.getInt(10);
				}
			}
			finally{
				if (cursor != null){
					cursor.close();
				}
			}
		}

		return (dials);
	}

	/**
	 * This method returns the last meter reading of the contract account as per the Meter Type.
	 * @param context: Activity context.
	 * @param accountId: Selected account ID.
	 * @param accountType: Type of account.
	 * @param meterType: Type of meter.
	 * @return String Last reading of the meter. Empty if there is no row or the meter type doesn't match.
	 */
	private static String getLastReading(final Context context, final int accountId, final AccountType accountType, final MeterType meterType){
		// Returned unchanged when there is no row or the meter type is EVENING, which has no
		// reading column here.
		String lastReading = "";

		Cursor cursor = AccountHelper.getContractAccountCursorByType(context, accountId, accountType);
		try{
			if (cursor.moveToFirst()){
				// NONE, DAY and NIGHT read columns 13, 14 and 15 of the same row.
				switch (meterType){
					case NONE:
						lastReading = cursor.getString(13);
						break;
					case DAY:
						lastReading = cursor.getString(14);
						break;
					case NIGHT:
						lastReading = cursor.getString(15);
						break;
					case EVENING:
				}
			}
		}
		finally{
			cursor.close();
		}
		return (lastReading);
	}

	/**
	 * This method adds a meter read step for the given account type to the journey.
	 * @param version: 1 or 2, marking which fuel of the account the step belongs to.
	 * @param steps: A list of the steps in the journey.
	 * @param accountType: Type of account.
	 * @param dials: Number of dials of the meter.
	 * @param lastReading: Last meter reading.
	 */
	private static void addSingleStep(final int version, final List<MeterReadJourneyStep> steps, final AccountType accountType, final int dials,
			final String lastReading){
		// A single step is labelled with the plain energy type and passes 0 where the day and
		// night steps pass a drawable id.
		steps.add(new MeterReadJourneyStep(version, accountType, MeterType.NONE, accountType.getEnergyType(), 0, dials, lastReading));
	}

	/**
	 * This method adds a day night meter read steps for the given account type to the journey.
	 * @param version: 1 or 2, marking which fuel of the account the steps belong to.
	 * @param steps: A list of the steps in the journey.
	 * @param accountType: Type of Account.
	 * @param dials: Number of dials of the meter.
	 * @param dayLastReading: Last reading of the Day meter.
	 * @param nightLastReading: Last reading of the Night meter.
	 */
	private static void addDayNightSteps(final int version, final List<MeterReadJourneyStep> steps, final AccountType accountType, final int dials,
			final String dayLastReading, final String nightLastReading){
		// Day is added before night, and the list order is the order the user is asked for
		// readings.
		steps.add(new MeterReadJourneyStep(version, accountType, MeterType.DAY, "Day " + accountType.getEnergyType(), R.drawable.meter_read_day,
				dials, dayLastReading));
		steps.add(new MeterReadJourneyStep(version, accountType, MeterType.NIGHT, "Night " + accountType.getEnergyType(), R.drawable.meter_read_night, dials,
				nightLastReading));
	}

	/**
	 * This is the main method that builds the Meter Read Journey.
	 * @param context: Activity Context.
	 * @param accountId: Selected account ID.
	 * @param startWith: AccountType to be loaded first.
	 */
	public static MeterReadJourney buildJourney(final Context context, final int accountId, final AccountType startWith){
		// Steps are appended in the order the user will be asked for them.
		List<MeterReadJourneyStep> steps = new Vector<MeterReadJourneyStep>();
		MeterReadJourneyStep firstStep = null;
		MeterReadJourneyStep secondStep = null;
		int firstStepDials = 0;
		int secondStepDials = 0;
		AccountType firstAccountType = null;

		Class<? extends Activity> summaryActivity = null;

		// Determine the other account type.
		if (startWith == null){
			// startWith is required because the other fuel is derived from it.
			throw new IllegalArgumentException("startWith cannot be null");
		} else if (startWith != null){

			// Pair Gas with Electricity and vice versa.

			if (startWith.isResidential()){
				// firstAccountType is the other fuel within the same residential or business
				// family; despite its name it is read second. For example, residential gas gives
				// ELECTRICITY and business gas gives BUSINESS_ELECTRICITY.
				firstAccountType = startWith.isGas() ? AccountType.ELECTRICITY : AccountType.GAS;
			} else{
				firstAccountType = startWith.isGas() ? AccountType.BUSINESS_ELECTRICITY : AccountType.BUSINESS_GAS;
			}
		}

		// Determine the account type of the selected Account.
		Cursor accountCursor = AccountHelper.getAccountCursorById(context, accountId);
		// Column 7 of the account row holds the account type label, which chooses the combined,
		// single-fuel residential or business flow.
		AccountType acctType = AccountType.fromLabel(accountCursor.getString(7));
		accountCursor.close();
		// Check if account is residential.
		if (acctType.isResidential()){
			if (acctType == AccountType.COMBINED){
				//This block of code processes 'combined account'

				// Add a meter read step for each fuel type:
				if (getMeterCount(context, accountId, startWith) == 2){
					// add day and night steps
					firstStepDials = getDialCount(context, accountId, startWith);
					// The leading 1 or 2 marks which fuel of the combined account a step belongs
					// to: 1 for startWith, 2 for the other fuel. Day and night share one dial count.
					firstStep = new MeterReadJourneyStep(1, startWith, MeterType.DAY, "Day " + startWith.getEnergyType(), R.drawable.meter_read_day,
							firstStepDials, getLastReading(context, accountId, startWith, MeterType.DAY));
					secondStep = new MeterReadJourneyStep(1, startWith, MeterType.NIGHT, "Night " + startWith.getEnergyType(), R.drawable.meter_read_night,
							firstStepDials, getLastReading(context, accountId, startWith, MeterType.NIGHT));
					steps.add(firstStep);
					steps.add(secondStep);
				} else{
					// only add one step
					addSingleStep(1, steps, startWith, getDialCount(context, accountId, startWith), getLastReading(context, accountId, startWith, MeterType.NONE));
				}

				// dial count of the second fuel type
				secondStepDials = getDialCount(context, accountId, firstAccountType);

				// Each fuel is checked on its own, so a combined account can give three steps: day
				// and night for one fuel and a single step for the other.
				if (getMeterCount(context, accountId, firstAccountType) == 2){
					firstStep = new MeterReadJourneyStep(2, firstAccountType, MeterType.DAY, "Day " + firstAccountType.getEnergyType(), R.drawable.meter_read_day,
							secondStepDials, getLastReading(context, accountId, firstAccountType, MeterType.DAY));
					secondStep = new MeterReadJourneyStep(2, firstAccountType, MeterType.NIGHT, "Night " + firstAccountType.getEnergyType(), R.drawable.meter_read_night,
							secondStepDials, getLastReading(context, accountId, firstAccountType, MeterType.NIGHT));
					steps.add(firstStep);
					steps.add(secondStep);
				} else{
					addSingleStep(2, steps, firstAccountType, secondStepDials,
							getLastReading(context, accountId, firstAccountType, MeterType.NONE));
				}
			} else{

				// Not a combined account, add steps for the meters you have

				if (getMeterCount(context, accountId, startWith) == 2){
					// Steps are labelled with the account's own type, while dial counts and
					// readings are looked up by startWith.
					addDayNightSteps(1, steps, acctType, getDialCount(context, accountId, startWith), getLastReading(context, accountId, startWith, MeterType.DAY),
							getLastReading(context, accountId, startWith, MeterType.NIGHT));
				} else{
					addSingleStep(1, steps, acctType, getDialCount(context, accountId, startWith),
							getLastReading(context, accountId, startWith, MeterType.NONE));
				}
			}
			// set up the summary activity
			summaryActivity = MeterReadSummaryActivity.class;
		} else{
			//This is a business account

			// Get the linked cursor
			Cursor businessCursor = AccountHelper.getAccountLinkedCursor(context, accountId);
			// Business gas always gets one step. Business electricity gets one step per register
			// flagged 1 in columns 13, 14 and 15, in day, evening, night order. It gets none when
			// the linked cursor has no row.
			try{
				if (acctType == AccountType.BUSINESS_GAS){
					// Gas exists on its own, add only one step
					steps.add(new MeterReadJourneyStep(acctType, MeterType.NONE, acctType.getEnergyType(), 0));
				} else{
					if (businessCursor.moveToFirst()){
						// Steps required for business electricity.
						if (businessCursor.getInt(13) == 1){
							steps.add(new MeterReadJourneyStep(acctType, MeterType.DAY, "Day " + acctType.getEnergyType(), R.drawable.meter_read_day));
						}
						if (businessCursor.getInt(14) == 1){
							steps.add(new MeterReadJourneyStep(acctType, MeterType.EVENING, "Evening " + acctType.getEnergyType(), R.drawable.meter_read_evening));
						}
						if (businessCursor.getInt(15) == 1){
							steps.add(new MeterReadJourneyStep(acctType, MeterType.NIGHT, "Night " + acctType.getEnergyType(), R.drawable.meter_read_night));

						}
					}
				}
			}
			finally{
				businessCursor.close();
			}

			// The MeterReadSummaryActivity of this package, which reads the journey; the meter
			// package's one reads MeterReadStep extras, which this flow does not give.
			summaryActivity = MeterReadSummaryActivity.class;
		}
		// The MeterReadJourney constructor sets hasDayNightMeter from these steps.
		return (new MeterReadJourney(steps, summaryActivity));
	}

	/**
	 * This method splits the electricity step into two separate meter reads i.e. day and night electricity meters.Consumer may have day-night electricity meter.
	 * @param journey: Meter read Journey object which has the list of the meter read steps that is modified in the method.
	 */
	public static void splitElectricityStep(final MeterReadJourney journey){
		MeterReadJourneyStep meterReadJourneyStep = null;
		MeterReadJourneyStep meterReadJourneyStepClone = null;
		int index = 0;

		// Only the first ELECTRICITY step is split. The loop breaks after the insert, so the new
		// night step is never visited. Example: [GAS, ELECTRICITY] becomes [GAS, Day Electricity,
		// Night Electricity].
		for (index = 0; index < journey.steps.size(); index++){
			if (journey.steps.get(index).accountType == AccountType.ELECTRICITY){
				meterReadJourneyStep = journey.steps.get(index);
				// The copy is taken before the original is turned into the day step, so the clone
				// starts from the unsplit values.
				meterReadJourneyStepClone = meterReadJourneyStep.copy();

				meterReadJourneyStep.title = "Day " + meterReadJourneyStep.accountType.getEnergyType();
				meterReadJourneyStep.meterType = MeterType.DAY;
				meterReadJourneyStep.iconResId = R.drawable.meter_read_day;

				meterReadJourneyStepClone.title = "Night " + meterReadJourneyStep.accountType.getEnergyType();
				meterReadJourneyStepClone.meterType = MeterType.NIGHT;
				meterReadJourneyStepClone.iconResId = R.drawable.meter_read_night;

				// Inserted directly after the day step so night is read next.
				journey.steps.add(index + 1, meterReadJourneyStepClone);

				break;
			}
		}
	}

	/**
	 * This method saves the meter readings to the local storage
	 * @param context : Activity Context.
	 * @param steps : Meter read Journey steps that store the meter information.
	 */
	public static void saveMeterReads(final Context context, final List<MeterReadJourneyStep> steps){
		int id = -1;
		// The first step decides for the whole list, so an empty list throws here. Business steps
		// are never written.
		if (steps.get(0).accountType.isBusiness()){
			// business accounts are not saved here
		} else{
			// if it's residential then update contract account cursor else log an error
			int accountId = AccountHelper.getSelectedAccountId();

			// Without a selected account nothing is saved and only a warning is logged.
			if (accountId <= 0){
				TestLog.warning(logTag, "SaveMeterRead FAIL Missing Account Id");
				return;
			}

			for (final MeterReadJourneyStep step : steps){
				// Reset for each step, so a step with no contract account row never reuses the
				// previous step's id.
				id = -1;

				// Query account details
				Cursor cursor = AccountHelper.getContractAccountCursorByType(context, accountId, step.accountType);

				try{
					if (cursor.moveToFirst()){
						// Column 0 is the row id used by updateById; only positive ids are
						// written.
						id = cursor.getInt(0);
					}
				}
				finally{
					cursor.close();
				}

				if (id > 0){
					final ContentValues values = new ContentValues();

					// step.enteredReading goes to the column matching the meter type; EVENING puts nothing
					// into values.
					switch (step.meterType){
						case NONE:
							values.put("last_reading", step.enteredReading);
							break;
						case DAY:
							values.put("last_day_reading", step.enteredReading);
							break;
						case NIGHT:
							values.put("last_night_reading", step.enteredReading);
							break;
						case EVENING:
					}

					// One update per step, so a day and night meter updates the same contract
					// account row twice.
					TableQueryHelper.updateById(Cursors.ContractAccount.uri, values, id);
				} else{
					AccountHelper.getAccountNumber(context, accountId);
					TestLog.error(logTag, "Missing contract account");
				}
			}
		}
	}

}
