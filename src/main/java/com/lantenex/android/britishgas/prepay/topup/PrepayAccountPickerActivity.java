/*
 * Lists the user's prepay accounts grouped under address headers and opens the top-up screen for
 * the one tapped, or goes straight there when the module action is a passthrough. onResumeActivity
 * asks createModuleAction what to do, then clears and rebuilds the list from the account cursor;
 * createFooterView builds a preview form of the same rows. A row's click listener first checks for
 * smart-prepay error text. It then hands the top-up screen the chosen account and, when another
 * open prepay account shares its alternate reference, that account too. lastSectionTitle is shared
 * by populateAccounts and addAccountHeader so that consecutive accounts at one address share a
 * header.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountPickerActivity;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.ViewUtils;

import java.util.List;

/**
 * Module activity which is responsible for displaying the list of accounts.
 */
public class PrepayAccountPickerActivity extends AccountPickerActivity {

    private static final String TAG = "PrepayAccountPickerActivity";

    /**
     * Comma-joined account numbers used only for logging; populateAccounts appends to it and never
     * resets it, so it grows with each rebuild.
     */
    private String accountNumbers = "";

    /**
     * Address text of the last header added; populateAccounts resets it to empty so every rebuild
     * starts with a header.
     */
    String lastSectionTitle = "";

    /**
     * Energy type label of the account being opened, set just before the top-up intent is built.
     */
    private String selectedEnergyType;

    @Override
    protected final boolean isCombinedSupported(final Context context) {
        // false makes populateAccounts render combined accounts as a single combined row.
        return false;
    }

    @Override
    protected final Cursors.AccountType[] getSelectableTypes() {
        // The account types populateAccounts renders; rows with any other type label are skipped.
        return new AccountType[]{ AccountType.COMBINED, AccountType.GAS, AccountType.ELECTRICITY };
    }

    @Override
    protected final List<Integer> getAccountIds(final Context context) {
        return AccountHelper.getPrepayAccountIds(context);
    }

    /**
     * nativeId is the account id, and origin is only logged. A non-empty smart card field shows an
     * error popup instead of opening the top-up. Top-up only opens for PREPAY or PP_PSER accounts.
     */
    @Override
    protected final View.OnClickListener createClickListener(final Activity activity, final int nativeId, final int origin) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                String scnErrorText = null;
                // Any non-empty text here blocks the top-up and is shown in an error popup; null
                // or empty lets it proceed.
                scnErrorText = AccountHelper.getSmartPrepayDetail(activity, nativeId);
                TestLog.debug(TAG, " scnErrorText : " + scnErrorText);
                if ((scnErrorText != null) && (scnErrorText.length() > 0)) {
                    PopupDialogs.showPopup(activity.getString(R.string.popup_error_title_generic), activity, scnErrorText);
                } else {
                    selectedEnergyType = getEnergyType(activity, nativeId);

                    final AccountType selectedAccountType = AccountHelper.getAccountSubType(view.getContext(), nativeId);
                    final String selectedAccountNumber = AccountHelper.getAccountNumber(view.getContext(), Integer.valueOf(nativeId));
                    TestLog.debug(TAG, " Account Id : " + nativeId);
                    TestLog.debug(TAG, " Contract Account Id : " + origin);
                    final String supplyAddressSelected = AccountHelper.getAccountAlternateRef(activity, nativeId);
                    TestLog.debug(TAG, " Supply Address selected : " + supplyAddressSelected);
                    // Looks for another open account with the same alternate reference. It is
                    // passed on only if its sub-type is PREPAY or PP_PSER; otherwise the id
                    // becomes -1 and the number stays null. A returned id of 0 or less is passed
                    // on unchanged.
                    int unSelctedAccountId = AccountHelper.findOpenAccountId(activity, supplyAddressSelected, nativeId);
                    String unSelectedAccountNumber = null;
                    if (unSelctedAccountId > 0) {
                        final AccountType unSelectedAccountType = AccountHelper.getAccountSubType(view.getContext(), unSelctedAccountId);
                        if ((unSelectedAccountType == AccountType.PREPAY) || (unSelectedAccountType == AccountType.PP_PSER)) {
                            unSelectedAccountNumber = AccountHelper.getAccountNumber(view.getContext(), Integer.valueOf(unSelctedAccountId));
                            TestLog.debug(TAG, " Account number unselected : " + unSelectedAccountNumber);
                        } else {
                            unSelctedAccountId = -1;
                        }
                    }
                    // Accounts of any other sub-type do nothing on tap once the checks above have
                    // run.
                    if ((selectedAccountType == AccountType.PREPAY) || (selectedAccountType == AccountType.PP_PSER)) {

                        TestLog.debug(
                                TAG,
                                " Selected Account Type is : " + selectedAccountType.toString()
                                        + " and Selected Account Number is " + selectedAccountNumber);
                        final Intent intent = new Intent(activity, PrepayTopupActivity.class);
                        intent.putExtra("account.id", nativeId);
                        intent.putExtra("selected_account_number", selectedAccountNumber);
                        intent.putExtra("non_selected_account_number", unSelectedAccountNumber);
                        intent.putExtra("non_selected_account_id", unSelctedAccountId);
                        intent.putExtra("selected_account_energy_type", selectedEnergyType);
                        // Request code 1 for the top-up screen.
                        activity.startActivityForResult(intent, 1);
                    }
                }
            }
        };
    }

    /**
     * Only ELECTRICITY maps to "ELECTRICITY"; GAS, COMBINED and every other type map to "GAS".
     */
    private static String getEnergyType(final Context context, final int accountfk) {
        final AccountType accountType = AccountHelper.getAccountType(context, accountfk);
        switch (accountType) {
            case GAS:
                return "GAS";
            case ELECTRICITY:
                return "ELECTRICITY";
            default:
                return "GAS";
        }
    }

    @Override
    protected final void onStartActivity() {
        getSupportActionBar().setTitle(R.string.accounts);
        // The shortcut label is tracked only when the extra is present and true.
        if (getIntent().hasExtra("shortcut_identifier")) {
            if (getIntent().getBooleanExtra("shortcut_identifier", false)) {
                OmnitureTracker.trackLabel(this, getString(R.string.analytics_shortcut_ppt));
            }
        }
    }

    @Override
    protected final void onResumeActivity() {
        // PASSTHROUGH closes this picker and opens the top-up directly. The popup and new-account
        // actions also call finish() but still fall through to rebuild the list, as does any other
        // action.
        final ModuleAction action = createModuleAction(activity);
        if (action == ModuleAction.PASSTHROUGH) {
            finish();
            onPassthrough(this);
            return;
        }
        if ((action == ModuleAction.CROSS_SELL_POPUP) ||
                (action == ModuleAction.NOT_AVAILABLE_POPUP) ||
                (action == ModuleAction.NEW_ACCOUNT)) {
            finish();
        }
        final ViewGroup listView = (ViewGroup) findViewById(R.id.list);
        // Old rows are removed first so headers and cells do not double on each resume.
        listView.removeAllViews();
        populateAccounts(false, this, listView);
    }

    @Override
    public final View createMainView(final Activity activity, final ViewGroup container, final LayoutInflater inflater) {
        // No main or secondary view; the picker's rows come from populateAccounts and the footer
        // preview.
        return null;
    }

    @Override
    public final View createSecondaryView(final Activity activity, final ViewGroup container, final LayoutInflater inflater) {
        return null;
    }

    @Override
    public final View createFooterView(final Activity activity, final ViewGroup container, final LayoutInflater inflater) {
        TestLog.debug("", " Prepay Preview Activity Here ");
        // Stores the activity in the inherited field that onResumeActivity passes to
        // createModuleAction.
        this.activity = activity;
        final ViewGroup background = (ViewGroup) inflater.inflate(R.layout.preview_table, container, false);
        final ViewGroup scrollable = (ViewGroup) background.findViewById(R.id.contentt);
        scrollable.addView(CellViews.createPreviewHeader(scrollable));
        // true selects the preview form: the short customer-number label and resource id 0 in
        // place of the arrow.
        populateAccounts(true, activity, scrollable);
        scrollable.addView(CellViews.createPreviewFooter(scrollable));
        return background;
    }

    /**
     * Returns false when the account cursor has no rows; otherwise the answer comes from
     * AccountHelper.isPrepayAccount for the id, the cursor serving only as that emptiness check.
     */
    private static boolean isPrepayAccount(final Activity activity, final int nativeId) {
        final Cursor cursor = AccountHelper.getAccountCursor(activity);
        boolean prepayAccount = false;

        if (!cursor.moveToFirst()) {
            return prepayAccount;
        }

        prepayAccount = AccountHelper.isPrepayAccount(activity, nativeId);
        cursor.close();

        return prepayAccount;
    }

    @Override
    protected final void onPassthrough(final Context context) {

        // Needs at least one prepay account: iterator().next() throws NoSuchElementException on an
        // empty list.
        final int accountFK = AccountHelper.getPrepayAccountIds(context).iterator().next();

        TestLog.debug("PrepayAccountPicker", " Account FK value : " + accountFK);

        boolean prepayAccount = false;
        // The first id is checked against a second read of the same list, so the top-up opens only
        // if that id is still present.
        for (final Integer accountNativeId : AccountHelper.getPrepayAccountIds(context)) {
            if (accountNativeId == accountFK) {
                prepayAccount = true;
                break;
            }
        }

        TestLog.debug(TAG, " Single account ");
        if (prepayAccount) {
            final String selectedAccountNumber = AccountHelper.getAccountNumber(this, Integer.valueOf(accountFK));
            selectedEnergyType = getEnergyType(context, accountFK);
            TestLog.debug(TAG, " scnErrorText : " + AccountHelper.getSmartPrepayDetail(context, accountFK));
            final Intent intent = new Intent(context, PrepayTopupActivity.class);
            intent.putExtra("account.id", accountFK);
            intent.putExtra("selected_account_number", selectedAccountNumber);
            intent.putExtra("selected_account_energy_type", selectedEnergyType);
            // Unlike a row tap, this passes no second account number or id.
            startActivityForResult(intent, 1);
            TestLog.debug(TAG, " Account number " + selectedAccountNumber);
        }
    }

    /**
     * Linear search over getSelectableTypes; a null type never matches because equals is called on
     * the array entries.
     */
    private boolean isSelectableType(final Cursors.AccountType accountType) {
        for (final Cursors.AccountType selectable : getSelectableTypes()) {
            if (selectable.equals(accountType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks every cursor row, reading the id from column 0, the account number from column 6 and
     * the type label from column 7. GAS and ELECTRICITY rows appear only when isPrepayAccount
     * agrees, split by closed versus other status. COMBINED rows always get a header and, with
     * isCombinedSupported false, a combined row. An empty cursor adds nothing.
     */
    private void populateAccounts(final boolean hasAlternateView, final Activity activity, final ViewGroup container) {
        TestLog.debug("", " Render account in Prepay account is called ");
        // Cleared so the first shown account always gets an address header.
        lastSectionTitle = "";
        final Cursor cursor = AccountHelper.getAccountCursor(activity);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        do {
            final Integer nativeId = cursor.getInt(0);
            final AccountType accountType = Cursors.AccountType.fromLabel(cursor.getString(7));

            if (isSelectableType(accountType)) {
                final Cursors.Account.AccountStatus status = AccountHelper.getAccountStatus(activity, nativeId);
                final String accountNumber = cursor.getString(6);
                accountNumbers = accountNumbers + "," + accountNumber;
                TestLog.debug("", " All account number listed: " + accountNumbers);

                switch (accountType) {
                    case GAS:
                    case ELECTRICITY:

                        TestLog.debug("", " Account Type displayed are : " + accountType.toString());

                        boolean isPrepayAccount = false;
                        isPrepayAccount = isPrepayAccount(activity, nativeId);

                        if (isPrepayAccount) {
                            TestLog.debug("", " Should Display account ");
                            addAccountHeader(container, nativeId);
                            if (status == Cursors.Account.AccountStatus.CLOSED) {
                                addClosedAccounts(hasAlternateView, activity, accountNumber, cursor, status, container, accountType);
                            } else {
                                addGasOrElectricityAccounts(hasAlternateView, activity, accountNumber, cursor, status, container, accountType);
                            }
                        }

                        break;

                    case COMBINED:

                        addAccountHeader(container, nativeId);
                        if (isCombinedSupported(activity)) {
                            addGasOrElectricityAccounts(hasAlternateView, activity, accountNumber, cursor, status, container, accountType);
                        } else {
                            addCombinedAccountRow(hasAlternateView, activity, container, accountNumber, status, cursor);
                        }

                        break;

                    default:
                        TestLog.debug("", "INVALID_ACCOUNT_TYPE found");
                        break;
                }
            }
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Adds an address cell only when the address differs from the previous header. Accounts at
     * addresses X, X, Y, X give headers X, Y, X: only consecutive runs share one.
     */
    private void addAccountHeader(final ViewGroup container, final int nativeId) {
        final AddressHelper.Address address = AddressHelper.getAddressByAccount(nativeId);
        if ((lastSectionTitle == null) || (!lastSectionTitle.equals(address.toString()))) {
            lastSectionTitle = address.toString();
            container.addView(CellViews.createAddressCell(container, lastSectionTitle));
        }
        lastSectionTitle = address.toString();
    }

    private void addCombinedAccountRow(final boolean hasAlternateView, final Activity activity, final ViewGroup container,
            final String accountNumber, final Cursors.Account.AccountStatus status, final Cursor cursor) {

        // The id is read from the cursor's current row, so the cursor must still point at this
        // account.
        final int nativeId = cursor.getInt(0);
        final AccountType accountType = Cursors.AccountType.COMBINED;
        final int resId = ViewUtils.getAccountIcon(accountType);
        final int arrowResId = getArrowResId(hasAlternateView);
        final String accountNumberLabel = customerNumberLabel(hasAlternateView, accountNumber);
        // An empty derived name means resolveAccountLabel always takes the default or status label
        // here.
        final String displayName = resolveAccountLabel(activity, "", status);
        final View cell = CellViews.createCellWithImageAndContent(container, resId, accountType.getName(), accountNumberLabel, displayName,
                arrowResId);

        cell.setTag(accountType);
        // Origin 0 is passed; the listener only logs it.
        c.a(cell , createClickListener(activity, nativeId, 0));
        container.addView(cell);
    }

    /**
     * Preview rows use the shorter "no:" wording; both labels keep the double space.
     */
    private static String customerNumberLabel(final boolean hasAlternateView, final String accountNumber) {
        return hasAlternateView ? "Customer  no: " + accountNumber : "Customer  number: " + accountNumber;
    }

    /**
     * Falls back to getDefaultAccountName only when the given name is empty; NEW and CLOSED
     * statuses then replace it with a fixed label, so an empty name with CLOSED status gives
     * "Closed account".
     */
    private String resolveAccountLabel(final Context context, final String derivedAccountName, final Cursors.Account.AccountStatus status) {
        String displayName = derivedAccountName;
        if (displayName.length() <= 0) {
            displayName = getDefaultAccountName(context, 0);
            if (status == Cursors.Account.AccountStatus.NEW) {
                displayName = "New account";
            } else if (status == Cursors.Account.AccountStatus.CLOSED) {
                displayName = "Closed account";
            }
        }
        return displayName;
    }

    private static int getArrowResId(final boolean hasAlternateView) {
        // Preview rows get resource id 0 instead of the list arrow drawable.
        return hasAlternateView ? 0 : R.drawable.d4_4_2_list_element_arrow;
    }

}
