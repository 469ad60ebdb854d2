/*
 * Shows the accounts found during registration, using a RegistrationSession read from the
 * launching intent. onCreateActivity fills the name and email labels from the session and then
 * calls loadAccounts, which adds one cell per registered account to the accounts list layout. Back
 * closes the screen. Next sends the same session on to step three and waits for a result.
 */
package com.lantenex.android.britishgas.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.List;

public class RegisterAccountsActivity extends BritishGasBaseActivity
{
    private RegistrationSession session;
    private TextView nameView;
    private TextView emailView;

    @Override
    public final void onCreateActivity(Bundle savedInstanceState)
    {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.register_accounts);

        // getParcelableExtra returns null when the "RegistrationSession" extra is absent, and the
        // session getters below would then throw, so every caller must supply it.
        session = getIntent().getParcelableExtra("RegistrationSession");

        String title = session.getTitle();
        String firstName = session.getFirstName();
        String surname = session.getSurname();
        String username = session.getUsername();

        nameView = (TextView) findViewById(R.id.name);
        emailView = (TextView) findViewById(R.id.email);

        // Joins title, first name and surname with single spaces, e.g. "A B C".
        nameView.setText(title + " " + firstName + " " + surname);
        emailView.setText(getString(R.string.register_email) + " " + username);

        // Runs after setContentView because loadAccounts looks up the accountsList layout from the
        // inflated view tree.
        loadAccounts();
    }

    public void backClicked(View v)
    {
        finish();
    }

    public void nextClicked(View v)
    {
        // Navigate to step 3
        Intent step3Intent = new Intent(this, RegisterStepThreeActivity.class);
        step3Intent.putExtra("RegistrationSession", session);
        // The session is passed on unchanged, and step three is started with request code 1.
        startActivityForResult(step3Intent, 1);
    }
    
    private void loadAccounts()
    {
        List<AccountRegistrationSvc.RegisteredAccount> accounts = session.getRegisteredAccounts();

        LinearLayout accountsLayout = (LinearLayout) findViewById(R.id.accountsList);

        for (AccountRegistrationSvc.RegisteredAccount account : accounts)
        {
            // The stored integer is used as an ordinal into the enum. For example, type 0 maps to
            // the first declared constant, and a value outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            AccountRegistrationSvc.AccountType type = AccountRegistrationSvc.AccountType.values()[account.getType()];

            // Any enum constant without a case below keeps icon 0 and the label "Unknown".
            int icon = 0;
            String product = "Unknown";

            switch (type)
            {
                case GAS:
                    icon = R.drawable.d5_2_1_list_element_gas;
                    product = "Gas";
                    break;
                case ELECTRICITY:
                    icon = R.drawable.d5_2_2_list_element_electricity;
                    product = "Electricity";
                    break;
                case ENERGY:
                    icon = R.drawable.d5_2_3_list_element_combined;
                    product = "Energy";
                    break;
                case INSURANCE_AND_REPAIR:
                    icon = R.drawable.d5_2_4_list_element_service_repair;
                    product = "Insurence and Repair";
                    break;
            }

            // Builds a two-line text: "Customer number: " followed by the account name on the
            // first line, and the account number on the second.
            String description = "Customer number: " + account.getAccountName() + "\n" + account.getAccountNumber();

            View cell = CellViews.createFullCell(accountsLayout, icon, product, description, null, null, 0, null, null, null, false, 0, null);

            // Each cell is appended in the session's list order.
            accountsLayout.addView(cell);
        }
    }
}
