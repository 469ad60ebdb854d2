/*
 * Builds the ordered list of meter reading steps for an account and looks up the last stored
 * reading for a step. getMeterReadSteps walks the account's contract accounts and picks which read
 * types to offer from the contract type. It passes each type through addStep, which keeps the type
 * only when isReadRequired allows it and sizes it with getDialCount. Both checks, and
 * getOldReading, open a gas or electricity contract account cursor by type and read fixed column
 * positions from its first row. Every step goes into one static list that each call clears and
 * returns, so a caller's list is emptied by the next call.
 */
package com.lantenex.android.britishgas.meter;

import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.MeterTypeHelper;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Helper to build the meter read steps required for an account.
 *
 */
public final class MeterReadHelper {
    /**
     * Shared by all calls: getMeterReadSteps clears and refills this one instance and hands it
     * back rather than a new list.
     */
    private static List<MeterReadStep> steps = new ArrayList<MeterReadStep>();

    /**
     * For a COMBINED account, selectedContractAccountId must match one of the contract account
     * rows, because the second pass parses the value stored under SelectedId; if that key was
     * never put, parseInt receives null and throws NumberFormatException.
     */
    public static List<MeterReadStep> getMeterReadSteps(Context context,
            int selectedAccountId, int selectedContractAccountId) {
        steps.clear();
        // Enum declaration order; the SINGLE branch offers every type in this order.
        final MeterReadStep.MeterReadType[] allTypes = MeterReadStep.MeterReadType.values();
        Cursors.Account.ContractType contractType = AccountHelper.getContractType(context,
                selectedAccountId);
        Cursor contractAccounts = AccountHelper.getContractAccountsCursor(context,
                selectedAccountId);

        // Map of unselected and selected meter reading accounts
        final HashMap<String, String> selectedAndUnselectedMeterReadingAccounts =
                new HashMap<String, String>();
        selectedAndUnselectedMeterReadingAccounts.clear();

        // Populating the selected and unselected account map here,
        if (contractAccounts.moveToFirst()) {
            do {
                // Only COMBINED accounts need the selected/unselected split; SINGLE and any other
                // contract type store nothing in the map.
                switch (contractType) {
                case COMBINED:
                    // Column 0 of the contract account row is compared with the selected contract
                    // account id. With several unselected rows each put overwrites the previous
                    // one, so only the last is kept.
                    final int contractAccountId = contractAccounts.getInt(0);
                    // get the selected and unselected contractaccount ids;
                    if (contractAccountId == selectedContractAccountId) {
                        selectedAndUnselectedMeterReadingAccounts.put("SelectedId",
                                String.valueOf(selectedContractAccountId));
                    } else {
                        selectedAndUnselectedMeterReadingAccounts.put("UnSelectedId",
                                String.valueOf(contractAccountId));
                    }
                    break;
                case SINGLE:
                    break;
                default:
                    break;
                }
            } while (contractAccounts.moveToNext());
        }
        // A second cursor is opened below so the walk restarts at the first row with the map
        // already complete.
        contractAccounts.close();
        // End Populating the selected and unselected account Map here,

        // Iterating the each contract account here
        final Cursor accounts = AccountHelper.getContractAccountsCursor(context, selectedAccountId);
        if (accounts.moveToFirst()) {
            int i = 0;
            do {
                int contractAccountId = 0;
                switch (contractType) {
                case COMBINED:
                    // The first row always maps to the selected contract account and every later
                    // row to the unselected one, so the selected account's steps lead the list.
                    // Example: rows 11 and 12 with 12 selected give SelectedId=12 and
                    // UnSelectedId=11, so 12 is handled on row 0 and 11 on row 1.
                    if (i == 0) {
                        contractAccountId = Integer
                                .parseInt(selectedAndUnselectedMeterReadingAccounts
                                        .get("SelectedId"));
                    } else {
                        contractAccountId = Integer
                                .parseInt(selectedAndUnselectedMeterReadingAccounts
                                        .get("UnSelectedId"));
                    }
                    i++;
                    final Cursors.AccountType accountType = AccountHelper.getAccountTypeByRowId(
                            context, contractAccountId);
                    if (accountType.isElectricity()) {
                        // A single-register electricity meter gets one ELEC_SINGLE step; a
                        // multi-register one gets a day step and then a night step from the loop's
                        // two passes.
                        if (!AccountHelper.hasMultipleRegisters(context, contractAccountId)) {
                            // Steps are checked against selectedAccountId rather than
                            // contractAccountId; addStep tells gas from electricity by the read
                            // type alone.
                            addStep(context, selectedAccountId, MeterReadStep.MeterReadType.ELEC_SINGLE);
                        } else {
                            for (int j = 0; j < 2; j++) {
                                addStep(context, selectedAccountId,
                                        j == 0 ? MeterReadStep.MeterReadType.ELECTRIC_DAY
                                                : MeterReadStep.MeterReadType.ELECTRIC_NIGHT);
                            }
                        }
                    } else if (accountType.isGas()) {
                        addStep(context, selectedAccountId, MeterReadStep.MeterReadType.GAS);
                    }
                    break;
                case SINGLE:
                    // Non Combined Accounts
                    TestLog.debug(MeterReadHelper.class.getSimpleName(), " Other Account Types ");
                    // Each type is offered and isReadRequired drops those that do not fit the
                    // meter; this runs once per contract account row, so several rows add the
                    // types again.
                    for (MeterReadStep.MeterReadType meterReadType : allTypes) {
                        addStep(context, selectedAccountId, meterReadType);
                    }
                    break;
                default:
                    break;

                }

            } while (accounts.moveToNext());
        }
        accounts.close();
        return steps;
    }

    private static void addStep(Context context, int accountId,
            MeterReadStep.MeterReadType meterReadType) {
        // Types that need no reading add nothing to the list.
        if (isReadRequired(context, accountId, meterReadType)) {
            boolean gacDown = false;
            int dialCount = getDialCount(context, accountId, meterReadType);
            // A dial count of zero or less, including the 0 that getDialCount returns when there
            // is no row, marks the step gacDown and falls back to six dials.
            if(dialCount <= 0) {
                TestLog.debug(MeterReadHelper.class.getSimpleName(), String.format("GAC Down detected, got %d dials", dialCount));
                gacDown = true;
                dialCount = 6;
            }
            final MeterReadStep step = new MeterReadStep(meterReadType, "", dialCount, gacDown);
            steps.add(step);
        }
    }

    private static boolean isReadRequired(Context context, int accountId,
            MeterReadStep.MeterReadType meterReadType) {

        final Cursor cursor = getAccountCursor(context, meterReadType, accountId);
        boolean required;
        try {
            if (cursor.moveToFirst()) {
                // Column 11 holds the register count; a count of 0 satisfies both the single and
                // the day/night rules below.
                final int registerCount = cursor.getInt(11);
                TestLog.debug(MeterReadHelper.class.getSimpleName(),
                        String.format("Account has %d registers", registerCount));
                // A smart meter never needs a read. Example: registerCount 2 on a non-smart meter
                // makes ELEC_SINGLE false and ELECTRIC_DAY and ELECTRIC_NIGHT true; registerCount
                // 1 does the reverse.
                switch (meterReadType) {
                case GAS:
                    required = !MeterTypeHelper.isSmartMeter(cursor);
                    break;
                case ELEC_SINGLE:
                    required = !MeterTypeHelper.isSmartMeter(cursor)
                            && (registerCount == 0 || registerCount == 1);
                    break;
                case ELECTRIC_DAY:
                case ELECTRIC_NIGHT:
                    required = !MeterTypeHelper.isSmartMeter(cursor)
                            && (registerCount == 0 || registerCount == 2);
                    break;
                default:
                    required = false;
                    break;
                }
            } else {
                // No contract account of the matching type means no read is required.
                required = false;
            }
        } finally {
            // Closed in finally so the cursor is released even if a column read or the smart-meter
            // check throws.
            cursor.close();
        }
        TestLog.debug("MeterReadHelper", "TYPE " + meterReadType + "  : Read Required: " + required);
        return required;
    }

    /**
     * Maps the read type onto the account type used for the lookup: GAS to gas, every other type,
     * including day and night, to electricity.
     */
    private static Cursor getAccountCursor(Context context,
            MeterReadStep.MeterReadType meterReadType, int accountId) {
        final Cursor cursor;

        if (meterReadType.equals(MeterReadStep.MeterReadType.GAS)) {
            cursor = AccountHelper.getContractAccountCursorByType(context,
                    accountId, Cursors.AccountType.GAS);
        } else {
            cursor = AccountHelper.getContractAccountCursorByType(context,
                    accountId, Cursors.AccountType.ELECTRICITY);
        }
        return cursor;
    }

    private static int getDialCount(Context context, int accountId,
            MeterReadStep.MeterReadType meterReadType) {

        final Cursor cursor = getAccountCursor(context, meterReadType, accountId);
        int digitCount = 0;
        try {
            if (cursor.moveToFirst()) {
                // Column 10 holds the dial count; with no row the result stays 0, which addStep
                // replaces with its six-dial default.
                digitCount = cursor.getInt(10);
                TestLog.debug(MeterReadHelper.class.getSimpleName(),
                        String.format("Got %d dials", digitCount));
            }
        } finally {
            cursor.close();
        }
        return digitCount;
    }

    /**
     * Returns the stored previous reading for the step's meter, or an empty string when the
     * account has no contract account of that type.
     */
    public static String getOldReading(Context context, int accountId,
            MeterReadStep meterReadStep) {
        Cursors.AccountType accountType = Cursors.AccountType.GAS;
        // Electricity read types switch the lookup to the electricity contract account; GAS and
        // any other type keep the gas default.
        switch (meterReadStep.getReadType()) {
        case ELECTRIC_DAY:
        case ELECTRIC_NIGHT:
        case ELEC_SINGLE:
            accountType = Cursors.AccountType.ELECTRICITY;
            break;
        default:
            break;
        }
        final Cursor cursor = AccountHelper.getContractAccountCursorByType(
                context, accountId, accountType);
        String oldReading = "";
        try {
            if (cursor.moveToFirst()) {
                // GAS and ELEC_SINGLE share column 13 because each reads from its own account
                // type's cursor; day and night readings come from columns 14 and 15.
                switch (meterReadStep.getReadType()) {
                case GAS:
                case ELEC_SINGLE:
                    oldReading = cursor.getString(13);
                    break;
                case ELECTRIC_DAY:
                    oldReading = cursor.getString(14);
                    break;
                case ELECTRIC_NIGHT:
                    oldReading = cursor.getString(15);
                    break;
                default:
                    break;
                }
            } else {
                TestLog.debug(MeterReadHelper.class.getSimpleName(), "No Old Reading");
            }
        } finally {
            cursor.close();
        }
        TestLog.debug(MeterReadHelper.class.getSimpleName(), "OLD READING: " + oldReading);
        return oldReading;
    }

}
