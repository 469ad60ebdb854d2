/*
 * Shows the meter reading history for one contract account in an electricity or gas layout. The
 * create step picks the layout from the "is_electricity" extra and reads the account type from the
 * register row. Each resume opens the contract cursor, binds it to a RegisterCellAdapter and sets
 * the gas or electricity title, message and icon. Pause closes the cursor, and the base class
 * handles the data refresh and its status.
 */
package com.lantenex.android.britishgas.accounts.consumption;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.CursorQueryHelper;
import com.lantenex.android.britishgas.providers.Cursors;

public class MeterReadHistoryActivity extends BaseConsumptionActivity
{

  private boolean hasSmartMeter = false;
  boolean isElectricity = false;

  private Cursors.AccountType accountType;
  private CursorAdapter adapter;
  /**
   * Opened in onResumeActivity and closed in onPauseActivity; a new cursor is opened on each
   * resume.
   */
  private Cursor readingsCursor;

  @Override
  public final void onCreateActivity(final Bundle savedInstanceState)
  {
    super.onCreateActivity(savedInstanceState);

    isElectricity = this.getIntent().getBooleanExtra("is_electricity",false);

    if(isElectricity)
    {
      this.setContentView(R.layout.consumption_meter_read_hist_electricity);
    }
    else
    {
      this.setContentView(R.layout.consumption_meter_read_hist_gas);
    }

    // A zero id finishes the activity before the register row is read.
    accountId = this.getIntent().getIntExtra("contract.account.id", 0);

    if (accountId == 0)
    {
      finish();
      return;
    }

    Cursor cursor = AccountHelper.getRegisterCursorById(this, accountId);

    if (!cursor.moveToFirst())
    {
      cursor.close();
      finish();
      return;
    }
    // Column 4 of the register row is the type label that chooses between the gas and electricity
    // texts.
    accountType = Cursors.AccountType.fromLabel(cursor.getString(4));
    cursor.close();
  }

  @Override
  protected final void onResumeActivity()
  {
    super.onResumeActivity();

    hasSmartMeter = AccountHelper.isTouOrMultiRegister(this, accountId);

    // The contract cursor itself supplies the rows, and the adapter formats each one as a reading.
    readingsCursor = CursorQueryHelper.getContractCursor(this, accountId);
    adapter = new RegisterCellAdapter(this, readingsCursor, hasSmartMeter, isElectricity);

    ListView readings = (ListView) findViewById(R.id.list);
    // A transparent hint keeps the layout background visible while scrolling.
    readings.setCacheColorHint(Color.TRANSPARENT);
    readings.setAdapter(adapter);

    TextView message = (TextView) findViewById(R.id.message);
    ImageView gasIcon = (ImageView) findViewById(R.id.gas_icon);
    ImageView elecIcon = (ImageView) findViewById(R.id.elec_icon);
    TextView titleTextView = (TextView) findViewById(R.id.titleTextView);

    // Any non-gas type shows the electricity texts. The null checks skip views that the inflated
    // layout lacks.
    if (accountType.isGas())
    {
      if (titleTextView != null)
      {
        titleTextView.setText(R.string.consumption_meter_read_title_gas);
      }

      if (message != null)
      {
        message.setText(R.string.consumption_meter_read_message_gas);
      }

      if (gasIcon != null)
      {
        gasIcon.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (titleTextView != null)
      {
        titleTextView.setText(R.string.consumption_meter_read_title_electricity);
      }

      if (message != null)
      {
        message.setText(R.string.consumption_meter_read_message_electricity);
      }

      if (elecIcon != null)
      {
        elecIcon.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public final void trackScreen()
  {
    // Records this screen as the meter-read table page under the "my usage" section.
    com.lantenex.android.britishgas.omniture.OmnitureTracker.trackPage(this,
        getString(R.string.consumption_hub_meter_read_table), getString(R.string.my_usage));
  }

  @Override
  protected final void onPauseActivity()
  {
    super.onPauseActivity();

    // Closes the cursor opened by the last resume and still held by the adapter.
    if (readingsCursor != null)
    {
      readingsCursor.close();
    }
  }
}
