/*
 * Account picker for the usage section. It decides how to route the user and opens the usage
 * options for the chosen account. createModuleAction counts residential accounts by status,
 * counting a combined account as two, and turns those counts into an action: a cross-sell popup,
 * the new-account screen, passing straight through, or a popup or full-screen picker. The click
 * listener and onPassthrough both record the selected account and open UsageOptionsPickerActivity
 * with request code 1. onActivityResult then closes the picker or re-checks the action. The other
 * overrides supply the empty-state view and the account types that can be picked.
 */
package com.lantenex.android.britishgas.accounts.consumption;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountPickerActivity;
import com.lantenex.android.britishgas.accounts.NewAccountActivity;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

public class MyUsageEnergyAccountPicker extends AccountPickerActivity
{
  public static String TAG = "MyUsageEnergyAccountPicker";

    @Override
    protected final void onResumeActivity()
    {
      super.onResumeActivity();
      getStandardView().setHeaderTitleRes(R.string.my_usage_title);
    }
    @Override
    public final ModuleAction createModuleAction(Context ctx)
    {
      ModuleAction action;
      int totalAccounts = 0;
      int newAccounts = 0;
      int openAccounts = 0;
      int closedAccounts = 0;
      for (Integer contractAccountId : this.getAccountIds(ctx))
      {
        // Column 7 of the account row holds the type label; accounts that are not residential are
        // left out of every count.
        Cursor account = AccountHelper.getAccountCursorById(ctx, contractAccountId.intValue());
        Cursors.AccountType accountType =
            Cursors.AccountType.fromLabel(account.getString(7));
        if (!accountType.isResidential())
        {
          account.close();
          continue;
        }
        // A combined account covers both fuels, so it adds 2 to the total and to its status count.
        int accountCount = 1;
        if (accountType.equals(Cursors.AccountType.COMBINED))
        {
          accountCount = 2;
        }
        totalAccounts = totalAccounts + accountCount;
        Cursors.Account.AccountStatus status =
            AccountHelper.getAccountStatus(ctx, contractAccountId);
        // Statuses other than NEW, ACTIVE and CLOSED add to the total only.
        if (status == Cursors.Account.AccountStatus.NEW)
        {
          newAccounts = newAccounts + accountCount;
        }
        else if (status == Cursors.Account.AccountStatus.ACTIVE)
        {
          openAccounts = openAccounts + accountCount;
        }
        else if (status == Cursors.Account.AccountStatus.CLOSED)
        {
          closedAccounts = closedAccounts + accountCount;
        }
        account.close();
      }
      TestLog.debug(TAG, "totalAccounts:  " + totalAccounts);
      TestLog.debug(TAG, "openAccounts:   " + openAccounts);
      TestLog.debug(TAG, "newAccounts     " + newAccounts);
      TestLog.debug(TAG, "closedAccounts: " + closedAccounts);
      // The screen height in pixels decides below whether a popup picker fits.
      int res = ctx.getResources().getDisplayMetrics().heightPixels;
      // Example: one active gas account gives total 1 and closed 0, so PASSTHROUGH. One active
      // combined account gives total 2 and open 2; it is not a single new account or a single
      // account, and not all closed, and 2 lies in the range 2 to 3, so PICKER_POPUP. Four or more
      // counted accounts always get the full-screen picker.
      if (totalAccounts == 0)
      {
        action = ModuleAction.CROSS_SELL_POPUP;
      }
      else
      {
        // Only a single new account counted once with nothing active goes to the new-account
        // screen; a new combined account counts as 2 and falls through to the picker.
        if (newAccounts == 1 && openAccounts == 0)
        {
          action = ModuleAction.NEW_ACCOUNT;
        }
        else
        {
          if (totalAccounts == 1 && closedAccounts == 0)
          {
            action = ModuleAction.PASSTHROUGH;
          }
          else
          {
            if (totalAccounts == closedAccounts)
            {
              action = ModuleAction.CROSS_SELL_POPUP;
            }
            else
            {
              if (totalAccounts > 1 && totalAccounts < 4)
              {
                action = ModuleAction.PICKER_POPUP;
              }
              else
              {
                action = ModuleAction.PICKER_FULL_SCREEN;
              }
            }
          }
        }
      }
      // Short screens get the full screen picker instead of the popup.
      if ((action == ModuleAction.PICKER_POPUP) && (res < 500))
      {
        action = ModuleAction.PICKER_FULL_SCREEN;
      }
      TestLog.debug(TAG, "getModuleAction in MyUsage: " + action);
      // Every action except the full-screen picker is reported to the tracker here.
      if (action != ModuleAction.PICKER_FULL_SCREEN)
      {
        OmnitureTracker.trackAccountPicker(ctx, action, getClass().getSimpleName());
      }
      return action;
    }
    @Override
    protected final View.OnClickListener createClickListener(final Activity activity,
        final int accountId, final int contractAccountId)
    {
      return new View.OnClickListener()
      {
        @Override
        public void onClick(View arg0)
        {
          // The selection is stored before the status check, so it is set even when a popup blocks
          // entry.
          AccountHelper.setSelectedAccountId(accountId);
          Cursors.Account.AccountStatus status =
              AccountHelper.getAccountStatus(activity, Integer.valueOf(accountId));
          // Open new account activity for new accounts.
          if (status == Cursors.Account.AccountStatus.NEW)
          {
            Intent intent = new Intent(activity, NewAccountActivity.class);
            intent.putExtra("account.id", accountId);
            activity.startActivityForResult(intent, 1);
            // Closed accounts cannot be entered.
          }
          else if (status == Cursors.Account.AccountStatus.CLOSED)
          {
            PopupDialogs.showSimplePopup(activity,
                activity.getString(R.string.closed_account_message_title),
                activity.getString(R.string.closed_account_usage_message),
                activity.getString(R.string.closed_account_popup_button_label));
          }
          // Prepay dumb accounts cannot enter the usage options.
          else if (AccountHelper.isPrepayDumbAccount(activity, accountId))
          {
            PopupDialogs.showSimplePopup(activity,
                activity.getString(R.string.error_title_prepay_dumb_account),
                activity.getString(R.string.error_message_prepay_dumb_account),
                activity.getString(R.string.closed_account_popup_button_label));
          }
          else
          {
            // Both ids are passed: the contract account for the consumption screens and the
            // account for the selection.
            Intent intent = new Intent(activity, UsageOptionsPickerActivity.class);
            intent
            .putExtra("contract.account.id",
                contractAccountId);
            intent.putExtra("account.id", accountId);
            activity.startActivityForResult(intent, 1);
          }
        }
      };
    }
    @Override
    public final View createMainView(Activity ctx, ViewGroup container, LayoutInflater inflater)
    {
      final View view = inflater.inflate(R.layout.preview_table, container, false);
      final ViewGroup contentt = (ViewGroup) view.findViewById(R.id.contentt);
      // Builds the empty-state table from a header, a row saying there are no energy accounts, and
      // a footer.
      contentt.addView(CellViews.createPreviewHeader(contentt));
      contentt.addView(ctx.getLayoutInflater().inflate(R.layout.preview_no_energy_accounts,
          container, false));
      contentt.addView(CellViews.createPreviewFooter(contentt));
      return view;
    }
    @Override
    public final View createSecondaryView(Activity ctx, ViewGroup container,
        LayoutInflater inflater)
    {
      // Returns the container unchanged, so no separate secondary view is added.
      return container;
    }
    @Override
    protected final Cursors.AccountType[] getSelectableTypes()
    {
      // Combined accounts are selectable here, which matches isCombinedSupported returning true.
      return new Cursors.AccountType[] {Cursors.AccountType.COMBINED, Cursors.AccountType.GAS, Cursors.AccountType.ELECTRICITY};
    }
    @Override
    protected final boolean isCombinedSupported(Context context)
    {
      return true;
    }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is Activity.RESULT_FIRST_USER; a child returning it closes the picker as well.
        if (resultCode == 1)
        {
          finish();
        }
        else
        {
          // Counts are re-taken after the child returns. PASSTHROUGH means only one account
          // remains to pick, so the picker closes instead of showing it again.
          ModuleAction action = createModuleAction(this);
          if (action == ModuleAction.PASSTHROUGH)
          {
            finish();
          }
        }
      }
    @Override
    protected final void onPassthrough(Context ctx)
    {
      // Uses the first id the helper returns; next() throws NoSuchElementException if the set is
      // empty, so this needs at least one electricity or gas account.
      Integer accountId = AccountHelper.getElectricityGasAccountIds(ctx).iterator().next();
      Cursor cursor = AccountHelper.getContractAccountsCursor(ctx, accountId.intValue());
      int count = cursor.getCount();
      if (count > 0)
      {
        // Column 0 of the contract-accounts cursor is the contract account id passed on as
        // "contract.account.id".
        int contractAccountId = cursor.getInt(0);
        cursor.close();
        AccountHelper.setSelectedAccountId(accountId.intValue());
        Intent intent = new Intent(activity, UsageOptionsPickerActivity.class);
        intent.putExtra("contract.account.id",
            contractAccountId);
        intent.putExtra("account.id", accountId.intValue());
        startActivityForResult(intent, 1);
      }
      else
      {
        // With no contract account, nothing opens and the cursor is only closed.
        cursor.close();
      }
    }
}
