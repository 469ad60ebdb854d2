/*
 * Account picker for residential energy accounts that sends the chosen account to the screen that
 * fits its type and state. The click handler and onPassthrough both open the next screen with
 * request code 1. The loginPageTile flag read in readIntentExtras is forwarded to
 * AccountSummaryActivity. A result code of 1 from any child is handed back to this picker's caller
 * before the picker closes.
 */
package com.lantenex.android.britishgas.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.mr.MROptionsActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.BookingHelper;
import com.lantenex.android.britishgas.providers.Cursors.Account;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.Iterator;
import java.util.List;

public class AccountSummaryEnergyAccountPicker extends AccountPickerActivity {
    private boolean loginPageTile = false;

    @Override
    protected final void readIntentExtras() {
        if (getIntent().hasExtra("shortcut_identifier")) {
            if (getIntent().getBooleanExtra("shortcut_identifier", false)) {
                OmnitureTracker.trackLabel(this, getString(R.string.analytics_shortcut_accsumm));
            }
        }
        if (getIntent().hasExtra("login_page_tile_identifier")) {
            this.loginPageTile = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }
    }

    @Override
    protected final AccountType[] getSelectableTypes() {
        return new AccountType[]{AccountType.COMBINED, AccountType.GAS, AccountType.ELECTRICITY, AccountType.INSURANCE_AND_REPAIR};
    }

    @Override
    public final View createMainView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.preview_table, parent, false);
        ViewGroup table = (ViewGroup) root.findViewById(R.id.contentt);
        table.addView(CellViews.createPreviewHeader(table));
        table.addView(activity.getLayoutInflater().inflate(R.layout.preview_no_energy_accounts, parent, false));
        table.addView(CellViews.createPreviewFooter(table));
        return root;
    }

    @Override
    public final View createSecondaryView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
        return null;
    }

    @Override
    protected final List<Integer> getAccountIds(Context context) {
        return AccountHelper.getResidentialAccountIds(context);
    }

    @Override
    protected final OnClickListener createClickListener(final Activity activity, final int accountId, final int contractAccountId) {
        return new OnClickListener() {
            @Override
            public final void onClick(View v) {
                AccountType type = AccountHelper.getAccountType(v.getContext(), accountId);
                Account.AccountStatus status = AccountHelper.getAccountStatus(activity, Integer.valueOf(accountId));
                Intent intent;
                if (type == AccountType.INSURANCE_AND_REPAIR) {
                    Cursor account_cursor = AccountHelper.getAccountCursorById(v.getContext(), accountId);
                    // A negative value from column 11 shows column 10's text in a generic error
                    // popup and stops; both values are read before the cursor is closed.
                    int errorcode = account_cursor.getInt(11);
                    String errorMsg = account_cursor.getString(10);
                    account_cursor.close();
                    if (errorcode < 0) {
                        PopupDialogs.showPopup(activity.getString(R.string.popup_error_title_generic), activity, errorMsg);
                        return;
                    } else if (hasFirstRow(BookingHelper.queryPropositionByAccount(activity, accountId))) {
                        intent = new Intent(activity, MROptionsActivity.class);
                        intent.putExtra("account.id", accountId);
                        activity.startActivityForResult(intent, 1);
                        return;
                    } else {
                        return;
                    }
                } else if (AccountHelper.isPrepayDumbAccount(activity, accountId)) {
                    PopupDialogs.showSimplePopup(activity, activity.getString(R.string.error_title_prepay_dumb_account), activity.getString(R.string.error_message_prepay_dumb_account), activity.getString(R.string.closed_account_popup_button_label));
                    return;
                } else {
                    if (status == Account.AccountStatus.NEW) {
                        intent = new Intent(activity, NewAccountActivity.class);
                    } else {
                        boolean isMyEnergyPSEROrSERAccount = false;
                        AccountType currentTabAccountType = AccountHelper.getAccountSubType(v.getContext(), accountId);
                        // The myenergy.enabled extra is true only for the MY_ENERGY_PSER and
                        // MY_ENERGY_SER subtypes.
                        if (currentTabAccountType == AccountType.MY_ENERGY_PSER || currentTabAccountType == AccountType.MY_ENERGY_SER) {
                            isMyEnergyPSEROrSERAccount = true;
                        }
                        intent = new Intent(activity, AccountSummaryActivity.class);
                        intent.putExtra("login_page_tile_identifier", AccountSummaryEnergyAccountPicker.this.loginPageTile);
                        intent.putExtra("contract.account.id", contractAccountId);
                        intent.putExtra("myenergy.enabled", isMyEnergyPSEROrSERAccount);
                    }
                    // Both the new-account intent and the summary intent carry the account id and
                    // are started with request code 1.
                    intent.putExtra("account.id", accountId);
                    activity.startActivityForResult(intent, 1);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            setResult(1, data);
            finish();
        } else if (createModuleAction(activity) == ModuleAction.PASSTHROUGH) {
            finish();
        }
    }

    @Override
    protected final void onPassthrough(Context context) {
        boolean showEnergyAccountSummary = false;
        boolean isMyEnergyAccount = false;
        int accountId = AccountHelper.getResidentialAccountIds(context).iterator().next().intValue();
        Iterator it = AccountHelper.getElectricityGasAccountIds(context).iterator();
        while (it.hasNext()) {
            if (((Integer) it.next()).intValue() == accountId) {
                showEnergyAccountSummary = true;
                if (AccountHelper.isSmartAccount(context, accountId)) {
                    isMyEnergyAccount = true;
                }
                break;
            }
        }
        Intent intent;
        if (showEnergyAccountSummary) {
            Cursor c = AccountHelper.getContractAccountsCursor(context, accountId);
            // The contract account id stays -1 when the cursor has no rows; otherwise column 0
            // supplies it.
            int contractAccountId = -1;
            if (c.getCount() > 0) {
                contractAccountId = c.getInt(0);
            }
            c.close();
            intent = new Intent(this, AccountSummaryActivity.class);
            intent.putExtra("login_page_tile_identifier", this.loginPageTile);
            intent.putExtra("account.id", accountId);
            intent.putExtra("contract.account.id", contractAccountId);
            intent.putExtra("myenergy.enabled", isMyEnergyAccount);
        } else {
            intent = new Intent(this, MROptionsActivity.class);
            intent.putExtra("account.id", accountId);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected final boolean isCombinedSupported(Context context) {
        return false;
    }

    /**
     * Reports whether the cursor has any row and always closes it, so callers must not use that
     * cursor afterwards.
     */
    private static boolean hasFirstRow(Cursor cursor) {
        boolean hasRow = cursor.moveToFirst();
        cursor.close();
        return hasRow;
    }
}
