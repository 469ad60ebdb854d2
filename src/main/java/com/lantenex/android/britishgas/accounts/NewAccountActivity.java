/*
 * Screen for an account that is still new. It inflates new_account_screen, makes links in the
 * message text tappable and tracks a page view when the message is clicked. It then fills the
 * accountInfo table with the details for that account's type. The accountId comes from the base
 * activity; zero or below logs a warning and closes the screen before any account lookup.
 */
package com.lantenex.android.britishgas.accounts;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TableLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors.AccountType;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.cells.CellViews;

public class NewAccountActivity extends BritishGasBaseActivity {
    TextView newAccountMessage;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.new_account_screen);
        TableLayout tableLayout = (TableLayout) findViewById(R.id.accountInfo);
        this.newAccountMessage = (TextView) findViewById(R.id.newAccMsg);
        // LinkMovementMethod lets links inside the message text respond to taps.
        this.newAccountMessage.setMovementMethod(LinkMovementMethod.getInstance());

        c.a(this.newAccountMessage, new OnClickListener() {
            @Override
            public final void onClick(View v) {
                OmnitureTracker.trackPage(NewAccountActivity.this, NewAccountActivity.this.getString(R.string.submit_meter_read_omr_link), NewAccountActivity.this.getString(R.string.submit_meter_read));
            }
        });

        // This check runs after the listener is attached, so an invalid id closes the screen
        // without querying the account type or adding any rows.
        if (accountId <= 0) {
            TestLog.warning("NewAccountActivity", "Missing Account Id");
            finish();
            return;
        }

        AccountType type = AccountHelper.getAccountType(this, accountId);
        CellViews.addAccountInfo(this, accountId, tableLayout, type, false);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
