/*
 * Base screen for consumption views that starts a background service to fetch consumption data for
 * one contract account and reacts to that service's status. onCreateActivity validates the account
 * id passed in the intent and clears any earlier failed status for it. Each onResumeActivity
 * registers a fresh status observer and starts the service if the contract data is due for a
 * refresh. onPauseActivity unregisters the observer. Failures or cancellation lead to an error
 * popup or closing the screen, but only when no consumption data is stored yet.
 */
package com.lantenex.android.britishgas.accounts.consumption;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.UpdateListener;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.CursorQueryHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.svc.impl.ConsumptionDataSvcImpl;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

public class BaseConsumptionActivity extends BritishGasBaseActivity implements UpdateListener,
    ServiceStatusObserver.ServiceStatusListener
{

  /**
   * Contract account id from the "contract.account.id" extra; zero means missing, and the screen
   * finishes.
   */
  protected int accountId;

  /**
   * Created anew on every resume and unregistered on pause, so at most one observer is registered
   * at a time.
   */
  protected ServiceStatusObserver dataService;

  private Dialog progressDialog;

  private Handler handler;

  @Override
  protected void onCreateActivity(final Bundle savedInstanceState)
  {
    super.onCreateActivity(savedInstanceState);

    handler = new Handler();
    // The extra defaults to 0 when absent, so a missing id and an explicit 0 are handled the same
    // way below.
    accountId = this.getIntent().getIntExtra("contract.account.id", 0);

    if (accountId == 0)
    {
      this.setResult(RESULT_CANCELED);
      finish();
      return;
    }

    // Initialise progress dialog

    progressDialog = new Dialog(this, R.style.Theme_Popup);
    progressDialog.setContentView(R.layout.custom_progress_bar);

    // A stored FAIL status is reset to NOT_REQUESTED, so a failure recorded before this screen
    // opened is not carried into it.
    if (AccountHelper.getServiceStatusForId(this, Service.Name.ConsumptionData, Integer.valueOf(accountId)) ==
        Service.Status.FAIL)
    {
      AccountHelper.recordServiceStatusForId(this, Service.Name.ConsumptionData,
          Service.Status.NOT_REQUESTED, Integer.valueOf(accountId));
    }
  }

  @Override
  protected void onResumeActivity()
  {
    super.onResumeActivity();

    // The observer shows the loading text while the ConsumptionData service for this account runs,
    // and reports changes to this activity through onStatusChanged and onCancelled.
    dataService = new ServiceStatusObserver(this, handler, Service.Name.ConsumptionData, accountId,
        getString(R.string.consumption_loading_dialog), true, this);
    dataService.register();

    Cursor cursor = CursorQueryHelper.getContractCursor(this, accountId);

    // The service is started only when the helper says the contract data is stale against the
    // configured consumption-data timeout; fresh data is shown without a request.
    if (CursorQueryHelper.needsRefresh(cursor, 6,
        getResources().getInteger(R.integer.consumpton_data_timeout_min)))
    {
      onUpdate();
    }

    cursor.close();
  }

  @Override
  protected void onPauseActivity()
  {
    super.onPauseActivity();

    // dataService is assigned only in onResumeActivity; the null check covers a pause with no
    // prior assignment.
    if (dataService != null)
    {
      dataService.unregister();
    }
  }

  private static void startConsumptionService(Activity activity, int contractAccountId)
  {
    // Reads the register row for the contract account: column 4 holds the account type label and
    // column 1 the customer account id used to find the account number.
    Cursor cursor = AccountHelper.getRegisterCursorById(activity, contractAccountId);

    // With no register row, a warning is logged and no service is started.
    if (!cursor.moveToFirst())
    {
      TestLog.warning("BaseConsumptionActivity",
          "Unable to read contract account " + contractAccountId);
      cursor.close();
      return;
    }

    Cursors.AccountType type = Cursors.AccountType.fromLabel(cursor.getString(4));
    int customerAccountId = cursor.getInt(1);

    String accountNumber =
        AccountHelper.getAccountNumber(activity, Integer.valueOf(customerAccountId));

    cursor.close();

    // Any type that is not electricity, including combined, is sent as "GAS".
    String energyType = "";
    if (type.isElectricity())
    {
      energyType = "ELECTRICITY";
    }
    else
    {
      energyType = "GAS";
    }
    final Intent outgoingServiceIntent =
        new Intent(activity, ConsumptionDataSvcImpl.class);

    outgoingServiceIntent.setAction("com.lantenex.android.britishgas.svc.ConsumptionDataSvc");
    outgoingServiceIntent.putExtra("accountnumber", accountNumber);
    outgoingServiceIntent.putExtra("energytype", energyType);
    activity.startService(outgoingServiceIntent);

  }

  @Override
  public final void onUpdate()
  {
    // Final so every subclass refreshes the same way through startConsumptionService.
    startConsumptionService(this, accountId);
  }

  @Override
  public void onStatusChanged(Service.Status status)
  {
    switch (status)
    {
      case FAIL:
      {
        // The error popup and tracking appear only when no consumption data is stored; with cached
        // data a failed refresh is silent and the old figures stay on screen. Other statuses are
        // ignored.
        if (!CursorQueryHelper.hasConsumptionData(this, accountId))
        {
          String error_message = getString(R.string.consumption_data_service_error_message);
          String error_title = getString(R.string.consumption_data_service_error_title);

          OmnitureTracker.trackDetailed(this, getString(R.string.consumption_hub_usage_table),
              getString(R.string.my_usage), error_message);

          PopupDialogs.showPopupWithIntent(error_title, this, error_message, null, this, false);
        }

        break;
      }
      default:
        break;
    }
  }

  @Override
  public final void onCancelled()
  {
    // If no data, there's really nothing to do here except go back.

    if (!CursorQueryHelper.hasConsumptionData(this, accountId))
    {
      finish();
    }
  }
}
