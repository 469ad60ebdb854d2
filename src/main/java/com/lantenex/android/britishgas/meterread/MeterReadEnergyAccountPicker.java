/*
 * Account picker for submitting meter readings. From the user's residential accounts it decides
 * whether to show a cross-sell or unavailable popup, open a new account, pass straight through or
 * show a picker, and it builds the views and tap handlers for that choice. createModuleAction
 * classifies accounts by status, combined type and smart meter, and populate and onActivityResult
 * call it again to decide tracking and whether to finish. Tapping an account runs checks for new,
 * closed, smart and prepay accounts in that order before starting the meter package's read
 * activity with the account and contract account ids, and onPassthrough starts that activity
 * directly.
 */
package com.lantenex.android.britishgas.meterread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountPickerActivity;
import com.lantenex.android.britishgas.accounts.NewAccountActivity;
import com.lantenex.android.britishgas.menu.MainMenuActivity;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.Cursors.Account.AccountStatus;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.providers.MeterTypeHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.OverlayHelper;

import java.util.Collection;
import java.util.List;

public class MeterReadEnergyAccountPicker extends AccountPickerActivity {
    private static final String logTag = MeterReadEnergyAccountPicker.class.getSimpleName();

    /**
     * Only combined, gas and electricity accounts can be picked here.
     */
    @Override
    protected final AccountType[] getSelectableTypes() {
        return new AccountType[] {
                AccountType.COMBINED, AccountType.GAS, AccountType.ELECTRICITY };
    }

    /**
     * Counts only residential accounts; other types are skipped entirely. The branches are tested
     * in order: for example, one new plus one active account skips NEW_ACCOUNT because activeCount
     * is not 0, reaches the activeCount == 1 branch, and gives PICKER_POPUP if exactly one smart
     * or exactly one combined account was seen, else PASSTHROUGH.
     */
    @Override
    public final ModuleAction createModuleAction(Context context) {
        final Collection<Integer> ids = getAccountIds(context);
        // Relevant Counts
        int residentialCount = 0;
        int combinedCount = 0;
        int activeCount = 0;
        int newCount = 0;
        int closedCount = 0;
        int smartCount = 0;
        for (Integer id : ids) {
            final Cursor cursor = AccountHelper.getAccountCursorById(context, id);
            // Column 7 of the account row holds the type label that AccountType.fromLabel turns
            // into an AccountType.
            final AccountType accountType = AccountType.fromLabel(cursor.getString(7));
            cursor.close();

            if (accountType.isResidential()) {
                residentialCount++;
                // A status other than NEW, ACTIVE or CLOSED still counts as residential but lands
                // in no status bucket.
                final Cursors.Account.AccountStatus status = AccountHelper.getAccountStatus(context, id);
                if (status == AccountStatus.NEW) {
                    newCount++;
                } else if (status == AccountStatus.ACTIVE) {
                    activeCount++;
                } else if (status == AccountStatus.CLOSED) {
                    closedCount++;
                }
                if (accountType.equals(AccountType.COMBINED)) {
                    combinedCount++;
                }
                final Cursor contractCursor = AccountHelper.getContractAccountsCursor(context, id.intValue());
                // An account with no contract account rows never counts as smart; otherwise the id
                // in column 0 of the contract cursor is checked.
                if (contractCursor.getCount() > 0
                        && MeterTypeHelper.isSmartMeterFor(context, contractCursor.getInt(0))) {
                    smartCount++;
                }
                contractCursor.close();
            }
        }
        if (residentialCount == 0) {
            return ModuleAction.CROSS_SELL_POPUP;
        } else if (newCount == 0 && activeCount == 0) {
            return ModuleAction.NOT_AVAILABLE_POPUP;
        } else if (newCount == 1 && activeCount == 0) {
            return ModuleAction.NEW_ACCOUNT;
        } else if (activeCount == 1) {
            if (smartCount == 1 || combinedCount == 1) {
                return ModuleAction.PICKER_POPUP;
            }
            return ModuleAction.PASSTHROUGH;
        } else {
            // Only reached with at least two residential accounts, either two or more active or
            // more than one new with none active. Example: two active and one closed make three
            // residential, so PICKER_POPUP; four residential give PICKER_FULL_SCREEN.
            if (residentialCount > 1 && residentialCount < 4) {
                return ModuleAction.PICKER_POPUP;
            } else {
                return ModuleAction.PICKER_FULL_SCREEN;
            }
        }
    }

    @Override
    protected final void populate() {
        super.populate();
        // The action is recomputed here, and every outcome except the full-screen picker is
        // reported to the tracker under this class name.
        final ModuleAction action = createModuleAction(this.activity);
        if (action != ModuleAction.PICKER_FULL_SCREEN) {
            OmnitureTracker.trackAccountPicker(this.activity, action, getClass().getSimpleName());
        }
        final Intent intent = getIntent();
        // The shortcut label is tracked only when the extra is present and true.
        if ((intent.hasExtra("shortcut_identifier"))) {
            if (intent.getBooleanExtra("shortcut_identifier", false)){
                OmnitureTracker.trackLabel(this, getString(R.string.analytics_shortcut_smr));
            }
        }
    }

    /**
     * Builds a preview card from a header, the no-energy-accounts layout and a footer, and records
     * a page view each time it is built.
     */
    @Override
    public final View createMainView(Activity activity, ViewGroup root,
            LayoutInflater inflater) {
        OmnitureTracker.trackPage(activity,
                activity.getString(R.string.submit_meter_read_no_accounts),
                activity.getString(R.string.submit_meter_read));
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.preview_table, root, false);
        ViewGroup content = (ViewGroup) view.findViewById(R.id.contentt);
        View header = CellViews.createPreviewHeader(content);
        content.addView(header);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View infoView = layoutInflater.inflate(R.layout.preview_no_energy_accounts, root, false);
        content.addView(infoView);
        View footer = CellViews.createPreviewFooter(content);
        content.addView(footer);
        return view;

    }

    /**
     * Same card structure as createMainView with the no-valid-energy-accounts layout, and no page
     * tracking.
     */
    @Override
    public final View createSecondaryView(Activity activity, ViewGroup root,
            LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.preview_table, root, false);
        ViewGroup content = (ViewGroup) view.findViewById(R.id.contentt);
        View header = CellViews.createPreviewHeader(content);
        content.addView(header);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View infoView = layoutInflater.inflate(R.layout.preview_no_valid_energy_accounts, root,
                false);
        content.addView(infoView);
        View footer = CellViews.createPreviewFooter(content);
        content.addView(footer);
        return view;
    }

    /**
     * Smart meter accounts get the smart warning text as their default name; all others get null.
     */
    @Override
    protected final String getDefaultAccountName(Context context, int accountId) {
        if (MeterTypeHelper.isSmartMeterFor(context, accountId)) {
            return context.getString(R.string.smart_warning);
        } else {
            return null;
        }
    }

    @Override
    protected final OnClickListener createClickListener(final Activity activity, final int accountId,
            final int contractAccountId) {

        // Evaluated once when the listener is created, so the tap uses the meter type as it was at
        // that moment.
        final boolean isSmart = MeterTypeHelper.isSmartMeterFor(activity, contractAccountId);

        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status is read at tap time: a NEW account opens account setup with its id and a
                // CLOSED one shows a popup, and both return before any meter read starts.
                final AccountStatus status = AccountHelper.getAccountStatus(activity, accountId);
                if (status == Cursors.Account.AccountStatus.NEW) {
                    final Intent intent = new Intent(activity, NewAccountActivity.class);
                    intent.putExtra("account.id", accountId);
                    activity.startActivityForResult(intent, 1);
                    return;
                } else if (status == Cursors.Account.AccountStatus.CLOSED) {
                    PopupDialogs.showSimplePopup(activity,
                            activity.getString(R.string.closed_account_message_title),
                            activity.getString(R.string.closed_account_meterread_message),
                            activity.getString(R.string.closed_account_popup_button_label));
                    return;
                }

                // A smart meter never starts a manual read: the main menu clears its overlay, this
                // picker shows the warning toast, and any other host activity shows nothing.
                if (isSmart) {
                    if (activity instanceof MainMenuActivity) {
                        OverlayHelper.clearOverlay((MainMenuActivity) activity);
                    } else if (activity instanceof MeterReadEnergyAccountPicker) {
                        String s = activity.getString(R.string.smart_warning);
                        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // Checked after the smart test, so a smart prepay account gets the smart handling
                // instead of this popup.
                if (AccountHelper.isPrepayDumbAccount(activity, accountId)) {
                    PopupDialogs.showSimplePopup(activity,
                            activity.getString(R.string.error_title_prepay_dumb_account),
                            activity.getString(R.string.error_message_prepay_dumb_account),
                            activity.getString(R.string.closed_account_popup_button_label));
                    return;
                }
                TestLog.debug(logTag, "Starting meter read journey for account id: " + accountId);
                TestLog.debug(logTag, "Starting meter read journey for contractAccountId : "
                        + contractAccountId);
                boolean isEnergySmartAccount = AccountHelper.isEnergySmartAccount(activity,
                        contractAccountId);
                TestLog
                        .debug(logTag,
                                "Starting meter read journey for  is it an Energy smart customer : "
                                        + AccountHelper.isEnergySmartAccount(activity,
                                                contractAccountId));
                // The meter package's MeterReadActivity is named in full to tell it apart from the
                // same-named class in this package; it receives the energy smart flag, the account
                // id and the tapped contract account id.
                final Intent intent = new Intent(activity,
                        com.lantenex.android.britishgas.meter.MeterReadActivity.class);
                intent.putExtra("is_energy_smart",
                        isEnergySmartAccount);
                intent.putExtra("account.id", accountId);
                intent.putExtra("selected_contract_account_id",
                        contractAccountId);
                // Request code 1 is also used for the new-account screen, and onActivityResult
                // does not tell the two apart.
                activity.startActivityForResult(intent, 1);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER from the started activity closes the picker. Otherwise, if the
        // accounts still resolve to PASSTHROUGH, there is no choice to show, so the picker is
        // finished as well.
        if (resultCode == RESULT_FIRST_USER) {
            finish();
        } else {
            if (createModuleAction(this) == ModuleAction.PASSTHROUGH) {
                finish();
            }
        }
    }

    @Override
    protected final void onPassthrough(Context context) {

        // Uses the electricity and gas account list rather than getAccountIds, and starts one
        // meter read activity for each ACTIVE account in it.
        final List<Integer> accountIds = AccountHelper.getElectricityGasAccountIds(context);

        for (Integer accountId : accountIds) {
            if (AccountHelper.getAccountStatus(context, accountId) == Cursors.Account.AccountStatus.ACTIVE) {
                final Cursor contractCursor = AccountHelper.getContractAccountsCursor(context, accountId.intValue());
                // Stays -1 when the account has no contract account rows, and -1 is then passed on
                // as the selected contract account id.
                int contractAccountId = -1;
                if (contractCursor.getCount() > 0) {
                    contractAccountId = contractCursor.getInt(0);

                    // A smart meter stops the whole pass-through: the warning toast is shown, the
                    // cursor is closed before the early return, and the picker finishes without
                    // starting any read.
                    if (MeterTypeHelper.isSmartMeterFor(context, contractAccountId)) {
                        Toast.makeText(this, getString(R.string.smart_warning), Toast.LENGTH_LONG)
                                .show();
                        contractCursor.close();
                        finish();
                        return;
                    }

                }
                contractCursor.close();
                Intent rerouteIntent = new Intent(this, com.lantenex.android.britishgas.meter.MeterReadActivity.class);
                rerouteIntent.putExtra("account.id", accountId);
                rerouteIntent.putExtra("selected_contract_account_id", contractAccountId);
                this.startActivityForResult(rerouteIntent, 1);
            }
        }
    }

    /**
     * True only when the residential accounts include exactly one active and exactly one combined
     * account, with no new or closed ones. Example: a single active combined account gives true;
     * adding a closed account makes it false.
     */
    @Override
    protected final boolean isCombinedSupported(Context context) {
        final Collection<Integer> ids = getAccountIds(context);

        int combinedCount = 0;
        int newCount = 0;
        int activeCount = 0;
        int closedCount = 0;

        for (Integer id : ids) {
            final Cursor cursor = AccountHelper.getAccountCursorById(context, id);
            final AccountType accountType = AccountType.fromLabel(cursor
                    .getString(7));
            cursor.close();

            if (accountType.isResidential()) {
                final AccountStatus status = AccountHelper.getAccountStatus(context, id);
                if (status == Cursors.Account.AccountStatus.NEW) {
                    newCount++;
                } else if (status == Cursors.Account.AccountStatus.ACTIVE) {
                    activeCount++;
                } else if (status == Cursors.Account.AccountStatus.CLOSED) {
                    closedCount++;
                }
                if (accountType.equals(AccountType.COMBINED)) {
                    combinedCount++;
                }
            }
        }
        return (activeCount == 1) && (combinedCount == 1) && (closedCount == 0)
                && (newCount == 0);
    }
}
