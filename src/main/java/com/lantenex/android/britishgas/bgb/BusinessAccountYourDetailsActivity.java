/*
 * Shows the contact details of the selected account's linked record as label/value rows. It reads
 * the first cursor row, maps the chosen columns to fixed labels and rebuilds the list. A click, or
 * a child result of 1, finishes the activity.
 */
package com.lantenex.android.britishgas.bgb;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.view.cells.CellViews;

public class BusinessAccountYourDetailsActivity extends BritishGasBaseActivity implements View.OnClickListener {

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.bgb_account_your_details);
    }

    @Override
    protected final void populate() {
        super.populate();
        
        ViewGroup list = (ViewGroup) findViewById(R.id.list);
      
        Cursor c = AccountHelper.getAccountLinkedCursor(BusinessAccountYourDetailsActivity.this, AccountHelper.getSelectedAccountId());
        if (c.moveToFirst()) {
            // The array order sets the display order. Columns 8, 2, 3, 4, 7 and 5 become business
            // name, title, first name, surname, telephone and email.
            String[][] yourdetails = new String[][] { 
                    { "Business name", c.getString(8) },
                    { "Title", c.getString(2) },
                    { "First name", c.getString(3) },
                    { "Surname", c.getString(4) },
                    { "Telephone no.", c.getString(7) },
                    { "Email", c.getString(5) } };
        
            c.close();
                   
            // The list is cleared only when a row was found, so an empty cursor leaves the list as
            // the layout defined it.
            list.removeAllViews();
        
            for (int i = 0; i < yourdetails.length; i++) {
                // The last argument alternates: true for rows 0, 2 and 4, false for rows 1, 3 and
                // 5.
                View row = CellViews.createTableRow(list, yourdetails[i][0], yourdetails[i][1], i % 2 == 0);
                list.addView(row);
            }
        }
        
        // This also closes the cursor when it had no rows and the block above was skipped.
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void onClick(View v) {
       finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result code 1 closes this screen, in the same way as the summary screen.
        if (resultCode == 1) {
            finish();
        }
    }
}
