/*
 * Static helpers that start AccountSummarySvcImpl with an explicit intent. Both start methods set
 * the same action string and an "accountNumbers" String[] extra. One adds a smart-card boolean,
 * which the caller can work out from a cursor with hasSmartCard; the other adds a clear-database
 * flag.
 */
package com.lantenex.android.britishgas.accounts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lantenex.android.britishgas.svc.impl.AccountSummarySvcImpl;

public final class AccountSummaryLauncher {

    /**
     * Returns true only when the cursor has a first row and column 28 of that row holds a
     * non-null, non-empty string. moveToFirst also moves the caller's cursor to its first row.
     */
    public static boolean hasSmartCard(Cursor c) {
        if (c.moveToFirst()) {
            String smartCardNumber = c.getString(28);
            if (smartCardNumber != null && smartCardNumber.length() != 0) {
                return true;
            }
        }
        return false;

    }

    public static void startAccountSummaryService(Context context, String accountNumber, boolean hasSmartCardNumber) {
        // Wraps the single number in a one-element array, so the extra has the same String[] shape
        // that startClearDatabaseSync sends.
        String[] account = new String[] { accountNumber };

        Intent intent = new Intent(context, AccountSummarySvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.AccountSummarySvc");
        intent.putExtra("accountNumbers", account);
        intent.putExtra("smartCardNumbers", hasSmartCardNumber);
        context.startService(intent);
    }

    public static void startClearDatabaseSync(Context context, String[] accountNumbers) {
        Intent serviceIntent = new Intent(context, AccountSummarySvcImpl.class);
        serviceIntent.setAction("com.lantenex.android.britishgas.svc.AccountSummarySvc");
        serviceIntent.putExtra("accountNumbers", accountNumbers);
        serviceIntent.putExtra("clear_database_uri_data", true);
        context.startService(serviceIntent);
    }
}
