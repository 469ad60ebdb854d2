/*
 * Lets the user pick an energy account and, for accounts whose sub-type is My Energy PSER or SER,
 * opens WebViewActivity on the back end's /mobile/iphone/ser page with a form-style POST body of
 * client version, channel, device, account number and lowercased account type.
 * AccountPickerActivity does the picking; this subclass supplies the allowed types, the account
 * ids, the preview layout and a click listener for each row. In the passthrough case it builds the
 * same request for the first My Energy account, but only when that account is a smart electricity
 * or gas account. The web view's result then decides whether the picker finishes and what it
 * returns.
 */
package com.lantenex.android.britishgas.presmart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountPickerActivity;
import com.lantenex.android.britishgas.module.ModuleAction;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.webview.WebViewActivity;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PreSmartEnergyAccountPicker extends AccountPickerActivity {

    /**
     * Read once, when the activity object is constructed, from the application's back-end server.
     * It must stay declared before serviceUrl: field initializers run in order, and an unset
     * baseUrl would concatenate as "null/mobile/iphone/ser".
     */
    private String baseUrl = BritishGasApplication.getInstance().getBackEndServer().getBaseUrl().toString();
    private final String serviceUrl = baseUrl + "/mobile/iphone/ser";
    /**
     * Stays empty until createClickListener or onPassthrough fills it and channelName from string
     * resources, so both are set before any postData string is built.
     */
    String clientVersion = "";
    String channelName = "";
    /**
     * Build.DEVICE is the device's industrial design name and is sent as deviceVersion without URI
     * encoding.
     */
    String deviceVersion = Build.DEVICE;

    @Override
    protected Cursors.AccountType[] getSelectableTypes() {
        return new Cursors.AccountType[]{Cursors.AccountType.COMBINED, Cursors.AccountType.GAS, Cursors.AccountType.ELECTRICITY};
    }

    @Override
    protected List<Integer> getAccountIds(Context context) {
        return AccountHelper.getMyEnergyAccountIds(context);
    }

    @Override
    protected boolean isCombinedSupported(Context context) {
        return false;
    }

    @Override
    protected View.OnClickListener createClickListener(final Activity activity, final int accountId, final int contractId) {
        clientVersion = getResources().getString(R.string.clientVersion);
        channelName = getResources().getString(R.string.channelName);


        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sub-type, type and number are read at tap time from the account id captured by
                // the listener, so they reflect the stored account when the row is tapped.
                Cursors.AccountType accountSubType = AccountHelper.getAccountSubType(view.getContext(), accountId);
                Cursors.AccountType myEnergyType = AccountHelper.getAccountType(view.getContext(), accountId);
                String accountNumber = AccountHelper.getAccountNumber(view.getContext(), accountId);
                String accountTypeString = "";
                String postData = "";


                // Only the My Energy PSER and SER sub-types open the web view; a tap on any other
                // account does nothing. The type name is lowercased with Locale.UK so the result
                // does not depend on the device locale, e.g. ELECTRICITY becomes electricity.
                if (accountSubType == Cursors.AccountType.MY_ENERGY_PSER || accountSubType == Cursors.AccountType.MY_ENERGY_SER) {
                    accountTypeString = myEnergyType.toString().toLowerCase(Locale.UK);

                    // Only the account number is URI-encoded; the other values are inserted as
                    // they are. Example body:
                    // clientVersion=V&channel=C&deviceVersion=D&accountNumber=N&accountType=gas.
                    postData =
                            "clientVersion=" + clientVersion +
                                    "&channel=" + channelName +
                                    "&deviceVersion=" + deviceVersion +
                                    "&accountNumber=" + Uri.encode(accountNumber) +
                                    "&accountType=" + accountTypeString;


                    final Intent webViewIntent = new Intent(activity, WebViewActivity.class);
                    webViewIntent.putExtra("MODULE_NAME", "PreSmart");
                    webViewIntent.putExtra("WebUrlString", serviceUrl);
                    webViewIntent.putExtra("PostData", postData);
                    // Request code 1 is not checked in onActivityResult, which branches on the
                    // result code alone.
                    activity.startActivityForResult(webViewIntent, 1);
                }

            }
        };

    }

    @Override
    public View createMainView(final Activity activity, final ViewGroup parent, final LayoutInflater inflater) {
        // Inflates the preview table and fills its contentt container in order: header, then the
        // no-energy-accounts message, then footer.
        final ViewGroup smartContent = (ViewGroup) inflater.inflate(R.layout.preview_table, parent, false);
        final ViewGroup content = (ViewGroup) smartContent.findViewById(R.id.contentt);
        content.addView(CellViews.createPreviewHeader(content));
        content.addView(activity.getLayoutInflater().inflate(R.layout.preview_no_energy_accounts, parent, false));
        content.addView(CellViews.createPreviewFooter(content));
        return smartContent;
    }

    @Override
    public View createSecondaryView(final Activity activity, final ViewGroup parent, final LayoutInflater inflater) {
        return null;
    }

    /**
     * Only resultCode is examined and requestCode is ignored, so a result from any child this
     * activity started takes the same branches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 passes the web view's data back to the caller. RESULT_RETURN_HOME finishes
        // without data.
        // Any other result closes the picker only when the module action is PASSTHROUGH.
        if (resultCode == 1) {
            setResult(1, data);
            finish();
        } else if (resultCode == RESULT_RETURN_HOME) {
            setResult(RESULT_RETURN_HOME);
            finish();
        } else
        {
            ModuleAction action = createModuleAction(activity);
             if (action == ModuleAction.PASSTHROUGH) {
                 finish();
             }
        }
    }

    @Override
    protected void onPassthrough(final Context context) {
        // Takes the first id returned for My Energy accounts. With none, Iterator.next throws
        // NoSuchElementException, so this expects at least one such account.
        final int accountId = AccountHelper.getMyEnergyAccountIds(context).iterator().next();
        clientVersion = getResources().getString(R.string.clientVersion);
        channelName = getResources().getString(R.string.channelName);

        boolean found = false;
        boolean smart = false;

        // Scans the electricity and gas accounts for that id and reads smart only for the match.
        // The web view therefore opens only when the account is both in that list and smart.
        Iterator<Integer> elecGasList = AccountHelper.getElectricityGasAccountIds(context).iterator();
        while (elecGasList.hasNext()) {
            int preSmartAccountId = elecGasList.next();

            if (preSmartAccountId == accountId) {
                smart = AccountHelper.isSmartAccount(context, preSmartAccountId);
                found = true;
                break;
            }
        }
        if (found && smart) {
            final Cursors.AccountType accountType;
            // These lookups use this activity as the context rather than the context passed in.
            accountType = AccountHelper.getAccountType(this, accountId);
            final String accountNumber = AccountHelper.getAccountNumber(this, accountId);

            String accountTypeString = "";

            accountTypeString = accountType.toString().toLowerCase(Locale.UK);

            // Uses the same field order and encoding as the click listener's body, so both paths
            // send the server identical parameters for the same account.
            String postData =
                    "clientVersion=" + clientVersion +
                            "&channel=" + channelName +
                            "&deviceVersion=" + deviceVersion +
                            "&accountNumber=" + Uri.encode(accountNumber) +
                            "&accountType=" + accountTypeString;

            final Intent webViewIntent = new Intent(this, WebViewActivity.class);
            webViewIntent.putExtra("MODULE_NAME", "PreSmart");
            webViewIntent.putExtra("WebUrlString", serviceUrl);
            webViewIntent.putExtra("PostData", postData);
            startActivityForResult(webViewIntent, 1);
        }
    }


}
