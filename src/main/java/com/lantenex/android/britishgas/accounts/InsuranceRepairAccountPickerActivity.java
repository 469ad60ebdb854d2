/*
 * Account picker for insurance and repair accounts. readIntentExtras first runs createModuleAction
 * and, from the counts of open, closed and new accounts, takes one of three paths. It goes
 * straight to MROptionsActivity through onPassthrough, or sends the user to ServiceOffersActivity
 * when there are no such accounts, or builds the list itself from address cells and account rows
 * labelled from proposition data. Tapping a row opens MROptionsActivity unless the account has a
 * negative error code. Child screens use request code 1, and a result code of 1 closes this
 * picker.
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

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.mr.MROptionsActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.BookingHelper;
import com.lantenex.android.britishgas.providers.Cursors.Account;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.ViewUtils;

import java.util.List;

public class InsuranceRepairAccountPickerActivity extends AccountPickerActivity {
    private static final String TAG = InsuranceRepairAccountPickerActivity.class.getSimpleName();
    /**
     * Used only in the cross-sell branch, where it is forwarded to ServiceOffersActivity; stays
     * false unless the login_page_tile_identifier extra sets it.
     */
    private boolean loginPageTile = false;

    @Override
    protected final AccountType[] getSelectableTypes() {
        return new AccountType[]{AccountType.INSURANCE_AND_REPAIR};
    }

    @Override
    protected final boolean isCombinedSupported(Context context) {
        return false;
    }

    @Override
    public final ModuleAction createModuleAction(Context context) {
        int openAccounts = 0;
        int closedAccounts = 0;
        int total = 0;
        int pending = 0;
        for (Integer accountId : AccountHelper.getInsuranceAccountIds(context)) {
            Cursor accountCursor = AccountHelper.getAccountCursorById(context, accountId.intValue());
            AccountType type = AccountType.fromLabel(accountCursor.getString(7));
            accountCursor.close();
            if (type == AccountType.INSURANCE_AND_REPAIR) {
                total++;
                Account.AccountStatus status = AccountHelper.getAccountStatus(context, accountId);
                if (status == Account.AccountStatus.NEW) {
                    pending++;
                } else if (status == Account.AccountStatus.ACTIVE) {
                    openAccounts++;
                } else if (status == Account.AccountStatus.CLOSED) {
                    closedAccounts++;
                }
            }
        }
        TestLog.debug(TAG, "serviceAccounts: " + String.valueOf(total));
        TestLog.debug(TAG, "newAccounts:     " + String.valueOf(pending));
        TestLog.debug(TAG, "openAccounts:    " + String.valueOf(openAccounts));
        TestLog.debug(TAG, "closedAccounts:  " + String.valueOf(closedAccounts));
        ModuleAction moduleAction;
        // The counts map to actions as follows. A total of 0 gives cross-sell, a single account
        // that is closed gives the popup picker, and exactly one open account gives passthrough.
        // Zero open accounts, or four or more, give the full-screen picker; two or three open
        // accounts give the popup. Example: 3 accounts with 2 ACTIVE and 1 NEW give openAccounts
        // 2, so PICKER_POPUP; 2 CLOSED accounts give openAccounts 0, so PICKER_FULL_SCREEN.
        if (total == 0) {
            moduleAction = ModuleAction.CROSS_SELL_SERVICE_ACCOUNTS;
        } else if (total == 1 && openAccounts == 0 && closedAccounts == 1) {
            moduleAction = ModuleAction.PICKER_POPUP;
        } else if (openAccounts == 1) {
            moduleAction = ModuleAction.PASSTHROUGH;
        } else if (openAccounts <= 1 || openAccounts >= 4) {
            moduleAction = ModuleAction.PICKER_FULL_SCREEN;
        } else {
            moduleAction = ModuleAction.PICKER_POPUP;
        }
        OmnitureTracker.trackAccountPicker(context, moduleAction, getClass().getSimpleName());
        return moduleAction;
    }

    @Override
    public final View createMainView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.preview_table, parent, false);
        ViewGroup table = (ViewGroup) root.findViewById(R.id.contentt);
        table.addView(CellViews.createPreviewHeader(table));
        table.addView(activity.getLayoutInflater().inflate(R.layout.preview_no_insurance_and_repair_accounts, parent, false));
        table.addView(CellViews.createPreviewFooter(table));
        return root;
    }

    @Override
    public final View createSecondaryView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
        return null;
    }

    @Override
    protected final List<Integer> getAccountIds(Context context) {
        return AccountHelper.getInsuranceAccountIds(context);
    }

    @Override
    protected final OnClickListener createClickListener(final Activity activity, final int accountId, int contractAccountId) {
        return new OnClickListener() {
            @Override
            public final void onClick(View v) {
                Cursor cursor = AccountHelper.getAccountCursorById(activity, accountId);
                int errorcode = cursor.getInt(11);
                String errorMsg = cursor.getString(10);
                cursor.close();
                if (errorcode < 0) {
                    PopupDialogs.showPopup(activity.getString(R.string.popup_error_title_generic), activity, errorMsg);
                    return;
                }
                Intent intent = new Intent(activity, MROptionsActivity.class);
                intent.putExtra("account.id", accountId);
                activity.startActivityForResult(intent, 1);
            }
        };
    }

    @Override
    protected final void readIntentExtras() {
        if (getIntent().hasExtra("login_page_tile_identifier")) {
            this.loginPageTile = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }
        StandardView standardView = getStandardView();
        ModuleAction moduleAction = createModuleAction(this);
        TestLog.debug(TAG, "moduleAction = " + moduleAction.toString());
        if (moduleAction == ModuleAction.PASSTHROUGH) {
            standardView.setHeaderTitleRes(R.string.mr_options_header);
            onPassthrough(this);
            finish();
            return;
        } else if (moduleAction == ModuleAction.CROSS_SELL_SERVICE_ACCOUNTS) {
            Intent intent = new Intent(this, ServiceOffersActivity.class);
            intent.putExtra("login_page_tile_identifier", this.loginPageTile);
            startActivityForResult(intent, 1);
            finish();
            return;
        } else {
            standardView.setHeaderTitleRes(R.string.accounts);
            ViewGroup cellGroup = (ViewGroup) findViewById(R.id.list);
            // Cleared first so the list holds only the rows this pass adds.
            cellGroup.removeAllViews();
            populateAccounts(this, cellGroup);
            if (getIntent().hasExtra("shortcut_identifier") && getIntent().getBooleanExtra("shortcut_identifier", false)) {
                OmnitureTracker.trackLabel(this, getString(R.string.analytics_shortcut_bookanengineer));
            }
        }
    }

    private void populateAccounts(Activity activity, ViewGroup cellGroup) {
        // Walks every row of the account cursor, not only insurance ids, and adds an address cell
        // whenever the address text differs from the previous row's, then an account row. Headers
        // group only adjacent rows: addresses A, A, B, A produce headers A, B, A. An empty cursor
        // is closed and nothing is added.
        Cursor cursor = AccountHelper.getAccountCursor(activity);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String addressTitle = null;
        do {
            Integer customerId = cursor.getInt(0);
            AddressHelper.Address address = AddressHelper.getAddressByAccount(customerId.intValue());
            // A new address header is added whenever the address changes
            if (addressTitle == null || !addressTitle.equals(address.toString())) {
                addressTitle = address.toString();
                cellGroup.addView(CellViews.createAddressCell(cellGroup, addressTitle));
            }
            AccountHelper.getAccountStatus(activity, customerId);
            // Column 6 is passed as the account number; false selects the full customer label and
            // the row arrow.
            addInsuranceAccountRow(false, activity, cursor.getString(6), cursor, cellGroup);
        } while (cursor.moveToNext());
        cursor.close();
    }

    @Override
    protected final void addInsuranceAccountRow(boolean shortNumber, Activity activity, String accountNum, Cursor cursor, ViewGroup cellGroup) {
        int customerId = cursor.getInt(0);
        int iconResId = ViewUtils.getAccountIcon(AccountType.INSURANCE_AND_REPAIR);
        int arrowResId = getArrowResId(shortNumber);
        String customerLabel = customerNumberLabel(shortNumber, accountNum);
        String accountName = getDefaultAccountName(activity, 0);
        String title = "";
        Cursor propositionCursor = BookingHelper.queryPropositionByAccount(activity, customerId);
        // Exactly one proposition row gives a product title formatted from columns 2 and 3; a
        // count of zero also falls to the generic branch.
        if (propositionCursor.getCount() == 1) {
            if (propositionCursor.moveToFirst()) {
                title = BookingHelper.formatProductName(propositionCursor.getString(2), propositionCursor.getString(3));
            }
        } else {
            // Several propositions: show a generic title without the customer number
            title = activity.getResources().getString(R.string.account_proposition_title);
            customerLabel = null;
        }
        propositionCursor.close();
        View accountCellView = CellViews.createCellWithImageAndContent(cellGroup, iconResId, title, customerLabel, accountName, arrowResId);
        accountCellView.setTag(accountNum);
        c.a(accountCellView, createClickListener(activity, customerId, -1));
        cellGroup.addView(accountCellView);
    }

    /**
     * Example: true with "12345" gives "Customer  no: 12345", and false gives "Customer  number:
     * 12345"; both keep the double space.
     */
    private static String customerNumberLabel(boolean shortNumber, String accountNum) {
        if (shortNumber) {
            return "Customer  no: " + accountNum;
        }
        return "Customer  number: " + accountNum;
    }

    /**
     * Short rows get 0 instead of the list arrow drawable.
     */
    private static int getArrowResId(boolean shortNumber) {
        return shortNumber ? 0 : R.drawable.d4_4_2_list_element_arrow;
    }

    @Override
    protected final void onPassthrough(Context context) {
        int accountId = AccountHelper.getInsuranceAccountIds(context).iterator().next().intValue();
        Intent intent = new Intent(this, MROptionsActivity.class);
        intent.putExtra("account.id", accountId);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            finish();
        } else if (createModuleAction(this) == ModuleAction.PASSTHROUGH) {
            finish();
        }
    }
}
