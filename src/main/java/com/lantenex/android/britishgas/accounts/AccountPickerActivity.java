/*
 * Builds a list of the customer's accounts, either as a full-screen picker activity or as a
 * compact preview that createFooterView returns, and on each resume decides whether the list is
 * shown at all. createModuleAction counts residential accounts by status and maps the totals to a
 * ModuleAction. onResumeActivity then either hands straight over to onPassthrough or rebuilds the
 * list through populateAccounts. populateAccounts walks the account cursor, drops accounts by
 * subclass rules, adds an address header whenever the address changes, and sends each account to a
 * row builder chosen by its type. Subclasses supply the selectable types, combined-account
 * support, the click listener and the passthrough target.
 */
package com.lantenex.android.britishgas.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.consumption.MyUsageEnergyAccountPicker;
import com.lantenex.android.britishgas.menu.MenuItemView;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.presmart.PreSmartEnergyAccountPicker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.BookingHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.Cursors.Account.AccountStatus;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.Formats;
import com.lantenex.android.britishgas.view.cells.ViewUtils;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.List;

/**
 * Displays a list of accounts: either inline as a preview, or as a full-page
 * version.
 * 
 * See the other subclasses for examples of usage.
 * 
 */
public abstract class AccountPickerActivity extends BritishGasBaseActivity implements MenuItemView {

    /**
     * Log tag for the debug counts written by createModuleAction.
     */
    private static final String TAG = "AccountPickerActivity";
    /**
     * Context used to build module actions; set in onCreateActivity and reassigned to whatever
     * activity createFooterView receives.
     */
    protected Activity activity;
    /**
     * Address of the last header cell added; addAccountHeader compares each account's address
     * against it.
     */
    private String headerTitle = null;
    /**
     * Residential accounts that AccountHelper reports as smart, recounted from zero by each
     * createModuleAction call, so it must be read after that call.
     */
    private int presmartAccountCount = 0;

    /**
     * Final, so every subclass gets the layout set; readIntentExtras runs after setContentView and
     * after activity is assigned, so overrides may already look up views.
     */
    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.energy_accounts_menu);

        activity = this;
        readIntentExtras();
    }

    /**
     * Reads the picker's own extras once its layout is set; subclasses override it.
     */
    protected void readIntentExtras() {
    }

    /**
     * Recomputes the module action on every resume, so the list reflects accounts that changed
     * while the picker was in the background.
     */
    @Override
    protected void onResumeActivity() {
        super.onResumeActivity();

        // Besides choosing the action, this call refreshes presmartAccountCount, which the next
        // branch reads.
        final ModuleAction action = createModuleAction(activity);
        // A single usable account needs no choice: the picker closes and the subclass goes
        // straight to that account.
        if (action == ModuleAction.PASSTHROUGH) {
            finish();
            onPassthrough(this);

        } else if (this instanceof PreSmartEnergyAccountPicker && presmartAccountCount == 1) {
            finish();
            onPassthrough(this);

        } else {

            // finish() only schedules the close, so the list below is still rebuilt in the
            // cross-sell, not-available and new-account cases.
            if (action == ModuleAction.CROSS_SELL_POPUP) {
                OmnitureTracker.trackPage(this, getString(R.string.consumption_hub_no_accounts), getString(R.string.my_usage));
                finish();
            } else if (action == ModuleAction.NOT_AVAILABLE_POPUP || action == ModuleAction.NEW_ACCOUNT) {
                finish();
            }

            // Clears earlier rows so that repeated resumes do not duplicate them.
            final ViewGroup view = (ViewGroup) findViewById(R.id.list);
            view.removeAllViews();

            populateAccounts(false, this, view);
        }
    }

    /**
     * A combined account counts twice when the subclass supports combined accounts, because
     * populateAccounts then lists its contracts separately. Example: one active combined account
     * with support gives total 2 and open 2, so PICKER_POPUP; without support it gives total 1 and
     * PASSTHROUGH.
     */
    @Override
    public ModuleAction createModuleAction(final Context context) {
        presmartAccountCount = 0;

        int totalAccounts = 0;
        int openAccounts = 0;
        int newAccounts = 0;
        int closedAccounts = 0;

        for (final Integer id : getAccountIds(context)) {
            final Cursor accountByIdCursor = AccountHelper.getAccountCursorById(context, id);
            // Column 7 of the account row holds the account type label.
            final AccountType labelType = AccountType.fromLabel(accountByIdCursor.getString(7));

            // Non-residential accounts change no count; their cursor is closed before continuing.
            if (!labelType.isResidential()) {
                accountByIdCursor.close();
                continue;
            }

            if (AccountHelper.isSmartAccount(context, id)) {
                presmartAccountCount++;
            }

            int multiplier = 1;

            if (!(labelType.equals(AccountType.COMBINED) && isCombinedSupported(context))) {
                multiplier = 1;
            } else {
                multiplier = 2;
            }

            totalAccounts += multiplier;

            final AccountStatus accountStatus = AccountHelper.getAccountStatus(context, id);

            // Any other status value adds to totalAccounts only.
            switch (accountStatus) {
                case NEW:
                    newAccounts += multiplier;
                    break;
                case ACTIVE:
                    openAccounts += multiplier;
                    break;
                case CLOSED:
                    closedAccounts += multiplier;
                    break;
            }
            accountByIdCursor.close();
        }

        TestLog.debug(TAG, "totalAccounts:  " + totalAccounts);
        TestLog.debug(TAG, "openAccounts:   " + openAccounts);
        TestLog.debug(TAG, "newAccounts     " + newAccounts);
        TestLog.debug(TAG, "closedAccounts: " + closedAccounts);
        TestLog.debug(TAG, "totalPresmartAccounts: " + presmartAccountCount);

        final ModuleAction result;
        final boolean isJCI = Formats.parseBoolean(PropertiesHelper.getProperty(Cursors.Properties.Values.IS_JCI, "false"));
        // The first matching condition wins. Example: a single NEW gas account gives new 1 and
        // open 0, so it is NEW_ACCOUNT before the single-account passthrough test, and so is one
        // new plus one closed account. No residential accounts gives CROSS_SELL_POPUP, one gives
        // PASSTHROUGH, two or three give PICKER_POPUP, and four or more give PICKER_FULL_SCREEN.
        if (totalAccounts == 0) {
            result = ModuleAction.CROSS_SELL_POPUP;
        } else if (newAccounts == 1 && openAccounts == 0) {
            result = ModuleAction.NEW_ACCOUNT;
        } else if (totalAccounts == 1 && closedAccounts == 0) {
            result = ModuleAction.PASSTHROUGH;
        } else if (totalAccounts == 1 && closedAccounts == 1) {
            result = ModuleAction.PASSTHROUGH;
        } else if (totalAccounts == 2) {
            result = ModuleAction.PICKER_POPUP;
        } else if (totalAccounts == 3) {
            result = ModuleAction.PICKER_POPUP;
        } else {
            result = ModuleAction.PICKER_FULL_SCREEN;
        }

        // Reported under the concrete subclass's simple name, which trackAccountPicker uses to
        // build the page name.
        OmnitureTracker.trackAccountPicker(context, result, getClass().getSimpleName());

        return result;
    }

    /**
     * Linear search of the subclass's types; an empty array rejects every type.
     */
    private boolean isSelectableType(final AccountType accountType) {
        final AccountType[] types = getSelectableTypes();
        for (final AccountType type : types) {
            if (type.equals(accountType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Preview rows get the shorter prefix.
     */
    private static String customerNumberLabel(final boolean preview, final String customerNumber) {
        return preview ? "Customer  no: " + customerNumber : "Customer  number: " + customerNumber;
    }

    /**
     * Closes the picker when a started activity returns result code 2, or whenever request code 1
     * returns, whatever its result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == 2) {
            finish();

        } else if (requestCode == 1) {
            finish();
        }
    }

    /**
     * Detail text for prepay contracts that have a stored smart card number; preview rows use the
     * abbreviated prefix.
     */
    private static String smartCardLabel(final boolean preview, final String smartCardNumber) {
        return preview ? " SCN: " + smartCardNumber : " Smart card number: " + smartCardNumber;
    }

    /**
     * Null is treated as empty, and only an empty name is replaced. NEW and CLOSED get fixed
     * labels; any other status gets getDefaultAccountName's value.
     */
    private String resolveAccountName(final Context context, String accountName, final AccountStatus status, final int accountId) {
        if (accountName == null) {
            accountName = "";
        }
        if (accountName.length() <= 0) {
            accountName = getDefaultAccountName(context, accountId);
            if (status == AccountStatus.NEW) {
                accountName = "New account";
            } else if (status == AccountStatus.CLOSED) {
                accountName = "Closed account";
            }
        }
        return accountName;
    }

    /**
     * Rows are appended in cursor order. An account is kept only if its type is in
     * getSelectableTypes, it is not prepay in the usage or payment pickers, and it is smart in the
     * pre-smart picker. These checks run before addAccountHeader, so skipped accounts never add a
     * header.
     */
    private void populateAccounts(final boolean preview, final Activity context, final ViewGroup view) {

        final Cursor accountCursor = AccountHelper.getAccountCursor(context);
        // Reset so the first account shown always gets a header, including on a rebuild.
        headerTitle = null;

        // for each account...
        if (accountCursor.moveToFirst()) {
            do {
                // In the account cursor, column 0 is the account id, column 6 the customer number
                // and column 7 the type label.
                final Integer accountId = accountCursor.getInt(0);
                final AccountType accountType = AccountType.fromLabel(accountCursor.getString(7));

                // check if we can display this account type
                if (!isSelectableType(accountType)) {
                    continue;
                }

                // skip prepay accounts for the pickers that don't support them
                if ((this instanceof MyUsageEnergyAccountPicker || this instanceof MakeAnotherPaymentAccountPickerActivity)
                        && AccountHelper.isPrepayAccount(context, accountId)) {
                    continue;
                }

                if (this instanceof PreSmartEnergyAccountPicker) {
                    // if presmart, exclude non smart:

                    if (!AccountHelper.isSmartAccount(this, accountId)) {
                        continue;
                    }

                }

                addAccountHeader(view, accountId);

                final AccountStatus status = AccountHelper.getAccountStatus(context, accountId);
                final String customerNumber = accountCursor.getString(6);

                // Open gas or electricity accounts list each contract with its number, and closed
                // ones go through addClosedAccounts. A selectable type with no case here gets its
                // address header but no row.
                switch (accountType) {
                    case ELECTRICITY:
                    case GAS:
                        if (status != AccountStatus.CLOSED) {
                            addGasOrElectricityAccounts(preview, context, customerNumber, accountCursor, status, view, accountType);
                        } else {
                            addClosedAccounts(preview, context, customerNumber, accountCursor, status, view, accountType);
                        }
                        break;
                    case COMBINED:
                        // Without combined support the account is one row; with it, each contract
                        // gets its own row, which matches the double count in createModuleAction.
                        if (!isCombinedSupported(context)) {
                            addCombinedAccountRow(preview, context, view, customerNumber, status, accountCursor);
                            break;
                        } else {
                            addGasOrElectricityAccounts(preview, context, customerNumber, accountCursor, status, view, accountType);
                        }
                        break;
                    case INSURANCE_AND_REPAIR:
                        addInsuranceAccountRow(preview, context, customerNumber, accountCursor, view);
                        break;
                }
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();
    }

    /**
     * Adds an address cell only when the address differs from the previous header, so consecutive
     * accounts at one address share a header. Example: addresses A, A, B add two headers, and A,
     * B, A add three.
     */
    private void addAccountHeader(final ViewGroup view, final int accountId) {
        final AddressHelper.Address add = AddressHelper.getAddressByAccount(accountId);
        if (headerTitle == null) {
            headerTitle = add.toString();
            view.addView(CellViews.createAddressCell(view, headerTitle));
        } else if (!headerTitle.equals(add.toString())) {
            headerTitle = add.toString();
            view.addView(CellViews.createAddressCell(view, headerTitle));
        }

        headerTitle = add.toString();
    }

    /**
     * One row per contract. When the account has no contracts, or its first contract has no type
     * label in column 4, the cursor is closed first. The do-while body still runs at least once,
     * and addAccountRowWithNumber checks isClosed to draw the fallback row.
     */
    protected final void addGasOrElectricityAccounts(final boolean preview, final Activity context, final String customerNumber,
            final Cursor accountCursor, final AccountStatus accountStatus, final ViewGroup view, final AccountType accountType) {

        // iterate through the contract accounts and display the correct contract;
        // a closed cursor yields an "unavailable" row
        final Cursor contracts = AccountHelper.getContractAccountsCursor(context, accountCursor.getInt(0));
        if (!contracts.moveToFirst()) {
            contracts.close();
        } else if (contracts.getString(4) == null) {
            contracts.close();
        }
        do {

            addAccountRowWithNumber(preview, context, view, customerNumber, accountStatus, contracts, accountType);

        } while (contracts.moveToNext());
        contracts.close();
    }

    /**
     * Same contract walk and closing rule as addGasOrElectricityAccounts, but rows are built by
     * addAccountRow, which attaches a click listener even when the cursor is closed.
     */
    protected final void addClosedAccounts(final boolean preview, final Activity context, final String customerNumber,
            final Cursor accountCursor, final AccountStatus accountStatus, final ViewGroup view, final AccountType accountType) {
        final int accountId = accountCursor.getInt(0);
        // iterate through the contract accounts and display the correct contract;
        // a closed cursor yields a closed-account row
        final Cursor contracts = AccountHelper.getContractAccountsCursor(context, accountId);
        if (!contracts.moveToFirst()) {
            contracts.close();
        } else if (contracts.getString(4) == null) {
            contracts.close();
        }
        do {

            addAccountRow(preview, context, view, customerNumber, accountStatus, contracts, accountType, accountId);

        } while (contracts.moveToNext());
        contracts.close();
    }

    /**
     * Reads the type from contract column 4 and the id from column 0. With a closed cursor the
     * type falls back to the parent account's label, the id stays 0 and the name is the
     * closed-account message.
     */
    private void addAccountRow(final boolean preview, final Activity context, final ViewGroup view, final String customerNumber,
            final AccountStatus accountStatus, final Cursor contractCursor, final AccountType accountType, final int accountId) {

        int rowAccountId = 0;
        String rowAccountType = accountType.getLabel();
        String rowAccountName = "";

        if (!contractCursor.isClosed()) {
            rowAccountType = contractCursor.getString(4);
            rowAccountId = contractCursor.getInt(0);
        } else {
            rowAccountName = context.getString(R.string.closed_account_picker_message);
        }

        final AccountType type = AccountType.fromLabel(rowAccountType);

        // set icon
        final int icon = ViewUtils.getAccountIcon(type);

        // set arrow
        final int arrow = contractCursor.isClosed() ? 0 : getArrowResId(preview);

        // An open contract reaches this with an empty name, so it gets a status label or the
        // default name; the closed-cursor message is kept.
        rowAccountName = resolveAccountName(context, rowAccountName, accountStatus, rowAccountId);

        // create view
        final String titleText = type.getName();
        final String detailText = customerNumberLabel(preview, customerNumber);
        // The row is tagged with its resolved type. The listener receives the parent account id
        // and the contract row's column 0 id, which is 0 for a closed cursor.
        final View v = CellViews.createCellWithImageAndContent(view, icon, titleText, detailText, rowAccountName, arrow);

        // add tag to view
        v.setTag(type);

        // add click listener
        c.a(v, createClickListener(context, accountId, rowAccountId));

        // add view
        view.addView(v);
    }

    /**
     * Contract cursor columns used here: 0 account id, 1 contract account id, 4 type label and 7
     * account reference, which is shown as the cell's note. A closed cursor keeps the zero ids and
     * the unavailable text, so the row has no arrow and no click listener.
     */
    private void addAccountRowWithNumber(final boolean preview, final Activity context, final ViewGroup view, final String customerNumber,
            final AccountStatus accountStatus, final Cursor contractCursor, final AccountType accountType) {

        int rowAccountId = 0;
        String rowAccountType = accountType.getLabel();
        String rowAccountReference = "";
        int rowContractAccountId = 0;
        String rowAccountName = "This account is unavailable";

        if (!contractCursor.isClosed()) {
            rowContractAccountId = contractCursor.getInt(1);
            rowAccountType = contractCursor.getString(4);
            rowAccountId = contractCursor.getInt(0);
            rowAccountReference = contractCursor.getString(7);
            // Emptied so resolveAccountName supplies the name for a real contract.
            rowAccountName = "";
        }

        final AccountType type = AccountType.fromLabel(rowAccountType);

        // set icon
        final int icon = ViewUtils.getAccountIcon(type);

        // set arrow
        final int arrow = contractCursor.isClosed() ? 0 : getArrowResId(preview);

        // set data
        String detailText = "";

        final boolean isPrepay = AccountHelper.isPrepayAccount(context, rowContractAccountId);

        // A prepay contract shows its smart card number when one is stored. A null or empty number
        // falls back to the customer number, as non-prepay contracts do.
        if (isPrepay) {
            final String smartCardNumber = AccountHelper.getSmartCardNumber(context, rowContractAccountId);
            if (smartCardNumber != null && smartCardNumber.length() > 0) {
                detailText = smartCardLabel(preview, smartCardNumber);
            } else {
                detailText = customerNumberLabel(preview, customerNumber);
            }
        } else {
            detailText = customerNumberLabel(preview, customerNumber);
        }

        rowAccountName = resolveAccountName(context, rowAccountName, accountStatus, rowAccountId);

        // create view
        final String titleText = type.getName();

        // The reference note is empty when the contract cursor was closed.
        final View v = CellViews.createCellWithImageContentAndNote(view, icon, titleText, detailText, rowAccountName, arrow, rowAccountReference);

        // add tag to view
        v.setTag(type);

        // add click listener
        if (!contractCursor.isClosed()) {
            c.a(v, createClickListener(context, rowContractAccountId, rowAccountId));
        }

        // add view
        view.addView(v);
    }

    /**
     * Used only when the subclass does not support combined rows. The gas contract's id provides
     * the default name and is passed to the listener as the contract id.
     */
    private void addCombinedAccountRow(final boolean preview, final Activity context, final ViewGroup view, final String customerNumber,
            final AccountStatus accountStatus, final Cursor accountCursor) {

        final int accountId = accountCursor.getInt(0);
        final AccountType accountType = AccountType.COMBINED;
        final int contractId = AccountHelper.getContractAccountIdByType(context, accountId, AccountType.GAS.getLabel());

        // set icon
        final int icon = ViewUtils.getAccountIcon(accountType);

        // set arrow
        final int arrow = getArrowResId(preview);

        // set data
        final String detailText = customerNumberLabel(preview, customerNumber);

        // An empty name forces the status label or the default name.
        final String accountName = resolveAccountName(context, "", accountStatus, contractId);

        // create view
        final String titleText = accountType.getName();
        final View v = CellViews.createCellWithImageAndContent(view, icon, titleText, detailText, accountName, arrow);

        // add tag to view
        v.setTag(accountType);

        // add click listener
        c.a(v, createClickListener(context, accountId, contractId));

        // add view
        view.addView(v);
    }

    /**
     * Protected so subclasses can replace it. The title comes from the account's proposition only
     * when exactly one exists; otherwise a generic title is used and the detail line is passed as
     * null.
     */
    protected void addInsuranceAccountRow(final boolean preview, final Activity context, final String customerNumber,
            final Cursor accountCursor, final ViewGroup view) {

        final int accountId = accountCursor.getInt(0);
        final AccountType accountType = AccountType.INSURANCE_AND_REPAIR;

        // set icon
        final int icon = ViewUtils.getAccountIcon(accountType);

        // set arrow
        final int arrow = getArrowResId(preview);

        // set data
        final String detailText = customerNumberLabel(preview, customerNumber);

        // Asks for the default name with contract id 0.
        final String accountName = getDefaultAccountName(context, 0);

        // create view
        String titleText = "";

        boolean foundPropositon = false;

        // look up product
        final Cursor propositions = BookingHelper.queryPropositionByAccount(context, accountId);

        // Example: zero propositions and two propositions both fall through to the generic title.
        if (propositions.getCount() == 1) {
            foundPropositon = true;
            if (propositions.moveToFirst()) {
                // get title for proposition
                final String planCode = propositions.getString(2);
                final String productCode = propositions.getString(3);
                titleText = BookingHelper.formatProductName(planCode, productCode);
            }
        }

        // found no or no unique proposition, just display the account type name without a detail row
        if (!foundPropositon) {
            titleText = context.getResources().getString(R.string.account_proposition_title);
        }

        propositions.close();

        // Unlike energy rows, this row is tagged with the customer number, and its listener
        // receives -1 as contractId.
        final View v = CellViews.createCellWithImageAndContent(view, icon, titleText, foundPropositon ? detailText : null, accountName, arrow);

        // add tag to view
        v.setTag(customerNumber);

        // add click listener
        c.a(v, createClickListener(context, accountId, -1));

        // add view
        view.addView(v);
    }

    /**
     * Overridable set of ids that createModuleAction counts; the rows themselves come from
     * AccountHelper.getAccountCursor.
     */
    protected List<Integer> getAccountIds(final Context context) {
        return AccountHelper.getElectricityGasAccountIds(context);
    }

    /**
     * Called once per row with the ids that the row builder chooses; insurance rows pass -1 as
     * contractId.
     */
    protected abstract View.OnClickListener createClickListener(Activity context, int accountId, int contractId);

    /**
     * When true, combined accounts count twice and are listed per contract; when false, each is a
     * single row.
     */
    protected abstract boolean isCombinedSupported(Context context);

    /**
     * indicates the action of selecting a passthrough account
     */
    protected abstract void onPassthrough(Context context);

    /**
     * Preview variant: the rows sit between a preview header and footer, use short labels and have
     * no arrows. It also reassigns activity to the given context.
     */
    @Override
    public View createFooterView(final Activity context, final ViewGroup parent, final LayoutInflater li) {

        // store reference to activity
        activity = context;

        final ViewGroup container = (ViewGroup) li.inflate(R.layout.preview_table, parent, false);
        final ViewGroup contentt = (ViewGroup) container.findViewById(R.id.contentt);

        // header
        contentt.addView(CellViews.createPreviewHeader(contentt));
        populateAccounts(true, context, contentt);

        contentt.addView(CellViews.createPreviewFooter(contentt));

        return container;
    }

    /**
     * Preview rows get resource id 0 instead of the arrow drawable.
     */
    private static int getArrowResId(final boolean preview) {
        return preview ? 0 : R.drawable.d4_4_2_list_element_arrow;
    }

    /**
     * Null by default, so an unnamed account whose status is neither NEW nor CLOSED gets a null
     * name unless a subclass overrides this.
     */
    protected String getDefaultAccountName(final Context context, final int contractAccountId) {
        return null;
    };

    /**
     * Types that populateAccounts shows; all others are skipped before any header is added.
     */
    protected abstract AccountType[] getSelectableTypes();

    /**
     * This menu item supplies only a footer view; its main and secondary views are null.
     */
    @Override
    public View createMainView(final Activity context, final ViewGroup parent, final LayoutInflater li) {
        return null;
    }

    @Override
    public View createSecondaryView(final Activity context, final ViewGroup parent, final LayoutInflater li) {
        return null;
    }
}
