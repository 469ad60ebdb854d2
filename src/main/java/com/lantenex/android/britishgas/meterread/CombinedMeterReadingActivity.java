/*
 * Shows a combined-account screen with two cells, one for a gas reading and one for an electricity
 * reading, each starting a meter reading journey for the selected account. onCreateActivity first
 * makes the user's combined account the selected one, and each tap reads that selection when it
 * builds the journey. The journey is assigned to a static field on MeterReadingActivity before
 * that activity starts, and a RESULT_FIRST_USER result from it closes this screen as well.
 */
package com.lantenex.android.britishgas.meterread;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.view.cells.CellViews;

public class CombinedMeterReadingActivity extends BritishGasBaseActivity {
    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.combined_meter_reading);
        // The tile hands on no account: the user's combined account becomes the selected one that
        // both readings are built from, as the pickers select the account they open.
        for (final Integer id : AccountHelper.getElectricityGasAccountIds(this)) {
            // The first COMBINED account found wins; with none, the selection is left as it was.
            if (AccountHelper.getContractType(this, id) == Cursors.Account.ContractType.COMBINED) {
                AccountHelper.setSelectedAccountId(id);
                break;
            }
        }
    }

    @Override
    protected final void populate() {
        final LinearLayout list = (LinearLayout) findViewById(R.id.list);
        // Cleared first so each populate call rebuilds exactly the two cells rather than adding
        // more.
        list.removeAllViews();

        View primaryCell = CellViews.createCell(list,
                "Enter Gas Reading");
        c.a(primaryCell, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The journey is built at tap time from the selection at that moment and is set
                // before the activity is started.
                MeterReadingActivity.journey = MeterReadJourneyBuilder.buildJourney(
                        CombinedMeterReadingActivity.this,
                        AccountHelper.getSelectedAccountId(), Cursors.AccountType.GAS);
                startActivityForResult(new Intent(
                        CombinedMeterReadingActivity.this,
                        MeterReadingActivity.class), 1);

            }
        });
        list.addView(primaryCell);
        View secondaryCell = CellViews.createCell(list,
                "Enter Electricity Reading");
        c.a(secondaryCell, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as the gas cell, with the electricity account type.
                MeterReadingActivity.journey = MeterReadJourneyBuilder.buildJourney(
                        CombinedMeterReadingActivity.this,
                        AccountHelper.getSelectedAccountId(),
                        Cursors.AccountType.ELECTRICITY);
                startActivityForResult(new Intent(
                        CombinedMeterReadingActivity.this,
                        MeterReadingActivity.class), 1);

            }
        });

        list.addView(secondaryCell);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER ends this screen too; any other result leaves it open with both cells.
        if (resultCode == RESULT_FIRST_USER) {
            finish();
        }
    }
}
