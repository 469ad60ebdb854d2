/*
 * Lists consumption figures for one contract account, either monthly or quarterly, using an
 * electricity or gas layout. onCreateActivity picks the layout from the "is_electricity" extra and
 * reads the account type from the register row. Each onResumeActivity opens a new data cursor,
 * binds it to a TariffCellAdapter and sets the title, message and icon for gas or electricity.
 * onPauseActivity closes that cursor, so creation, resume and pause must happen in that order.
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

public class ConsumptionDataActivity extends BaseConsumptionActivity
{

  private boolean hasSmartMeter = false;
  boolean isElectricity = false;
  /**
   * Taken from the "meter_frequency" extra and may be null; only a match with the monthly flag
   * string selects monthly data.
   */
  String meterFrequency = "";
  private Cursors.AccountType accountType;
  private CursorAdapter adapter;
  /**
   * Owned by this activity: opened on each resume and closed on pause.
   */
  private Cursor dataCursor;

  @Override
  public final void onCreateActivity(final Bundle savedInstanceState)
  {
    super.onCreateActivity(savedInstanceState);

    isElectricity = this.getIntent().getBooleanExtra("is_electricity",false);

    if(isElectricity)
    {
      this.setContentView(R.layout.consumption_data_electricity);
    }
    else
    {
      this.setContentView(R.layout.consumption_data_gas);
    }

    // Reads the id the base class already stored; a zero id finishes the activity here, before the
    // register lookup.
    accountId = this.getIntent().getIntExtra("contract.account.id", 0);

    meterFrequency = this.getIntent().getStringExtra("meter_frequency");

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
    // Column 4 of the register row holds the type label; it later decides between the gas and
    // electricity texts.
    accountType = Cursors.AccountType.fromLabel(cursor.getString(4));
    cursor.close();
  }

  @Override
  protected final void onResumeActivity()
  {
    super.onResumeActivity();

    // Recomputed on every resume and passed to the adapter, which formats cells differently for
    // time-of-use or multi-register meters.
    hasSmartMeter = AccountHelper.isTouOrMultiRegister(this, accountId);

    TextView dateHeader = (TextView) findViewById(R.id.dateHeader);
    // equalsIgnoreCase returns false for a null meterFrequency, so a missing extra gives quarterly
    // data.
    boolean isMonthly =
        getString(R.string.consumption_meter_frequency_monthly_flag).equalsIgnoreCase(meterFrequency);

    // The monthly data is used for monthly meters, the quarterly data otherwise
    Cursor monthlyCursor = CursorQueryHelper.getMonthlyConsumption(this, accountId);

    if (isMonthly)
    {
      dataCursor = monthlyCursor;
      dateHeader.setText(R.string.consumption_data_heading_date_month);
    }
    else
    {
      // The monthly cursor is always opened first, so it must be closed here when quarterly data
      // is used instead.
      monthlyCursor.close();
      dataCursor = CursorQueryHelper.getQuarterlyConsumption(this, accountId);
      dateHeader.setText(R.string.consumption_data_heading_date_quarter);
    }

    adapter = new TariffCellAdapter(this, dataCursor, hasSmartMeter, isMonthly, isElectricity);

    ListView consumption = (ListView) findViewById(R.id.list);
    // A transparent hint stops the list painting a solid colour over the layout background while
    // scrolling.
    consumption.setCacheColorHint(Color.TRANSPARENT);
    consumption.setAdapter(adapter);

    TextView message = (TextView) findViewById(R.id.message);
    ImageView gasIcon = (ImageView) findViewById(R.id.gas_icon);
    ImageView elecIcon = (ImageView) findViewById(R.id.elec_icon);
    TextView titleTextView = (TextView) findViewById(R.id.titleTextView);

    // Any type that is not gas gets the electricity texts. Each view is null-checked because it is
    // looked up by id and may be absent from the chosen layout.
    if (accountType.isGas())
    {
      if (titleTextView != null)
      {
        titleTextView.setText(R.string.consumption_data_title_gas);
      }

      if (message != null)
      {
        message.setText(R.string.consumption_data_message_gas);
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
        titleTextView.setText(R.string.consumption_data_title_electricity);
      }

      if (message != null)
      {
        message.setText(R.string.consumption_data_message_electricity);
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
    // Records this screen as the usage table page under the "my usage" section.
    com.lantenex.android.britishgas.omniture.OmnitureTracker.trackPage(this,
        getString(R.string.consumption_hub_usage_table), getString(R.string.my_usage));
  }

  @Override
  protected final void onPauseActivity()
  {
    super.onPauseActivity();

    if (dataCursor != null)
    {
      // Closing here pairs with the cursor opened in onResumeActivity, and the adapter holds it
      // until then.
      dataCursor.close();
    }
  }
}
