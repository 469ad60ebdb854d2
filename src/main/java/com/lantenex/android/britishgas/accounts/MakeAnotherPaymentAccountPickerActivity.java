/*
 * Account picker for making another payment. It gives the base picker the combined, gas and
 * electricity types and the non-prepay account ids. A tap registers a ServiceStatusObserver and
 * then starts the account summary service for that account. When the observer reports SUCCESS or
 * FAIL, it unregisters. If the network is up, it opens NewAccountActivity for a NEW account, or
 * AccountSummaryActivity with the session card details carried over. Otherwise it shows a
 * no-network popup. A result code of 1 coming back from either screen is passed on to this
 * picker's caller before the picker finishes, and a cancelled wait finishes it with
 * RESULT_CANCELED.
 */
package com.lantenex.android.britishgas.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.Service.Status;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.payment.CardDetailsExpiredException;
import com.lantenex.android.britishgas.payment.CardDetailsNotInSessionException;
import com.lantenex.android.britishgas.payment.CardDetailsSession;
import com.lantenex.android.britishgas.payment.MakeAPaymentHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors.Account.AccountStatus;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.service.NetworkChecker;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver.ServiceStatusListener;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.List;

public class MakeAnotherPaymentAccountPickerActivity extends AccountPickerActivity {
    /**
     * Replaced on every tap and read inside the listener callbacks to unregister the current
     * observer. A second tap before a final status arrives overwrites the reference.
     */
    ServiceStatusObserver accountSummaryTask;
    /**
     * Null until the first tap. Each tap creates a new Handler bound to the looper of the thread
     * running onClick and hands it to the observer.
     */
    private Handler handler = null;

    /**
     * Reads the account row by id and returns column 12 with its sign flipped, so a stored -45.5
     * gives 45.5. An empty cursor gives 0. The finally block closes the cursor on both paths.
     */
    static double getBalance(Context context, int accountId) {
        Cursor accountCursor = AccountHelper.getAccountCursorById(context, accountId);

        try {
            if (!accountCursor.moveToFirst()) {
                return 0;
            }

            return -accountCursor.getDouble(12);
        } finally {
            accountCursor.close();
        }
    }

    @Override
    protected final AccountType[] getSelectableTypes() {
        return new AccountType[] { AccountType.COMBINED, AccountType.GAS, AccountType.ELECTRICITY };
    }

    @Override
    protected final List<Integer> getAccountIds(Context ctx) {
        return AccountHelper.getNonPrepayAccountIds(ctx);
    }

    /**
     * Builds the tap handler for one row. The contract id that is sent on is looked up again from
     * the contract accounts cursor after the service reports back.
     */
    @Override
    protected final OnClickListener createClickListener(final Activity activity, final int accountId, int contractAccountId) {
        return new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The selection is recorded before any check, so a prepay-dumb account stays
                // selected even though the popup below stops the flow.
                AccountHelper.setSelectedAccountId(accountId);

                
                // Accounts of this kind get an explanatory popup and no service request or
                // observer.
                if (AccountHelper.isPrepayDumbAccount(activity, accountId)) {
                    PopupDialogs.showSimplePopup(activity, activity.getString(R.string.error_title_prepay_dumb_account),
                        activity.getString(R.string.error_message_prepay_dumb_account),
                        activity.getString(R.string.closed_account_popup_button_label));
                    return;
                }
                
                if (accountId == 0) {
                    finish();
                }

                handler = new Handler();
                String statusString = activity.getString(R.string.account_summary_requesting_payment_balance);
                
                // Only SUCCESS and FAIL end the wait; every other status falls to default and is
                // ignored. The navigation below therefore runs the same way whether or not the
                // summary refresh worked.
                ServiceStatusListener serviceStatusListener = new ServiceStatusListener() {
                    @Override
                    public final void onStatusChanged(Status status) {
                        switch (status) {
                            case SUCCESS:
                            case FAIL:
                                accountSummaryTask.unregister();
                                if (NetworkChecker.isNetworkAvailable(activity)) {
                                    // The screens started here return to onActivityResult, which
                                    // forwards a result code of 1 to this picker's caller.
                                    if (AccountHelper.getAccountStatus(activity, accountId) == AccountStatus.NEW) {
                                        
                                        Intent intent = new Intent(activity, NewAccountActivity.class);
                                        intent.putExtra("account.id", accountId);

                                        
                                        activity.startActivityForResult(intent, 1);
                                    } else {
                                        // Starts as an empty session. If session card details
                                        // load, their amount is cleared and the balance from
                                        // getBalance is stored as text, so 45.5 becomes "45.5". If
                                        // the session details are missing or expired, the empty
                                        // object stays and is the one saved to the intent.
                                        CardDetailsSession cardDetails = new CardDetailsSession();

                                        try {
                                            cardDetails = MakeAPaymentHelper.loadCardDetailsFromSession(activity, false);
                                            cardDetails.setAmount(null);
                                            cardDetails.setPreviousBalance(getBalance(activity, accountId) + "");

                                        } catch (CardDetailsNotInSessionException e) {
                                            
                                        } catch (CardDetailsExpiredException e) {
                                            
                                        }

                                        Cursor currentAccount = AccountHelper.getContractAccountsCursor(activity, accountId);
                                        // Stays -1 when the contract cursor has no rows; otherwise
                                        // it takes the int in column 0.
                                        int contractId = -1;

                                        try {
                                            if (currentAccount.getCount() > 0) {
                                                contractId = currentAccount.getInt(0);
                                            }
                                        } finally {
                                            currentAccount.close();
                                        }
                                        AccountHelper.setSelectedAccountId(accountId);
                                        Intent intent = new Intent(activity, AccountSummaryActivity.class);
                                        intent.putExtra("account.id", accountId);
                                        intent.putExtra("login_page_tile_identifier", false);
                                        intent.putExtra("contract.account.id", contractId);
                                        intent.putExtra("myenergy.enabled", false);
                                        // The prepared card details travel inside the intent to
                                        // the summary screen.
                                        MakeAPaymentHelper.saveCardDetailsToIntent(intent, cardDetails);
                                        activity.startActivityForResult(intent, 1);
                                    }
                                } else {
                                    // With no network only the popup is shown, and the picker
                                    // stays open.
                                    PopupDialogs.showIntentPopup(activity, activity.getString(R.string.no_network), null, null);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public final void onCancelled() {
                        // A cancelled wait unregisters the observer and closes the picker with
                        // RESULT_CANCELED for its caller.
                        accountSummaryTask.unregister();

                        activity.setResult(RESULT_CANCELED);
                        activity.finish();
                    }
                };

                // The observer is built for the AccountSummary service name with the
                // requesting-balance text. It is registered before the service is started below.
                accountSummaryTask = new ServiceStatusObserver(activity, handler, Service.Name.AccountSummary,
                        0, statusString, true, serviceStatusListener);

                accountSummaryTask.register();

                // The value sent as the account number comes from getAccountNumber.
                String accountNumber = AccountHelper.getAccountNumber(activity, accountId);
                boolean hasSmartCardNumber = AccountHelper.hasSmartCardNumber(activity, accountId);

                AccountSummaryLauncher.startAccountSummaryService(activity, accountNumber, hasSmartCardNumber);
            }
        };
    }

    @Override
    public final View createMainView(Activity activity, ViewGroup container, LayoutInflater inflater) {
        // The preview holds a header, the no-energy-accounts row and a footer, added in that order
        // to the table found inside preview_table. The whole preview is returned.
        ViewGroup preview = (ViewGroup) inflater.inflate(R.layout.preview_table, container, false);
        ViewGroup table = (ViewGroup) preview.findViewById(R.id.contentt);

        table.addView(CellViews.createPreviewHeader(table));
        table.addView(activity.getLayoutInflater().inflate(R.layout.preview_no_energy_accounts, container, false));
        table.addView(CellViews.createPreviewFooter(table));

        return preview;
    }

    @Override
    public final View createSecondaryView(Activity activity, ViewGroup container, LayoutInflater inflater) {
        return null;
    }

    @Override
    public final ModuleAction createModuleAction(Context ctx) {
        // Maps the base class's PASSTHROUGH to PICKER_POPUP and returns every other action
        // unchanged, so this method never returns PASSTHROUGH.
        ModuleAction action = super.createModuleAction(ctx);

        if (action == ModuleAction.PASSTHROUGH) {
            return ModuleAction.PICKER_POPUP;
        }

        return action;
    }

    @Override
    protected final boolean isCombinedSupported(Context ctx) {
        return false;
    }

    @Override
    protected final void onPassthrough(Context ctx) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        
        // Result code 1 from the summary or new-account screen is passed upward with its data, and
        // the picker finishes.
        if (resultCode == 1) {
            setResult(1, data);
            finish();
            return;
        }

        if (createModuleAction(this) == ModuleAction.PASSTHROUGH) {
            finish();
        }
    }

}
