/*
 * Shows the selected account: the header reads gas or electricity from its type, a table holds its
 * summary rows, and three arrow cells lead to details, meter reading and removal. onClick tells
 * the cells apart by the ids set in populate and starts each child screen with request code 1.
 * When a child returns result code 1, this screen finishes as well, so the whole chain closes
 * together.
 */
package com.lantenex.android.britishgas.bgb;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.meterread.MeterReadJourneyBuilder;
import com.lantenex.android.britishgas.meterread.MeterReadingActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;

public class BusinessAccountSummaryActivity extends BritishGasBaseActivity implements View.OnClickListener {

    /**
     * The ids work out to 100, 200 and 300. They must stay distinct, because onClick uses them
     * alone to route taps.
     */
    public static int yourDetailsId = 100;
    public static int submitReadId = yourDetailsId+100;
    public static int removeAccountId = submitReadId+100;
    
    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.bgb_account_summary);
    }
    
    @Override
    protected final void populate() {
        super.populate();
        
        int accountId = AccountHelper.getSelectedAccountId();
        Cursors.AccountType accType = AccountHelper.getAccountType(this, accountId);
        
        StandardView view = getStandardView();
        
        // Any account type that is not gas gets the electricity header.
        if (accType.isGas()) {
            view.setHeaderTitleRes(R.string.bgb_gas);
        } else {
            view.setHeaderTitleRes(R.string.bgb_electricity);
        }
         
        ViewGroup list = (ViewGroup) findViewById(R.id.list);      
        // Clearing first means a repeat call to populate rebuilds the list instead of adding a
        // second copy of every row.
        list.removeAllViews();      
        String[][] data = AccountHelper.getAccountSummaryRows(accountId, this);
        
        // The table is inflated against the list for its layout params but not attached (false),
        // so the explicit addView below attaches it exactly once.
        View account = CellViews.createTable((TableLayout)((LayoutInflater)list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.cell_table_inc, list,false), data);  
         
        list.addView(account);
     
        View yourDetailsView = CellViews.createCellWithIcon(list, getString(R.string.bgb_your_details), R.drawable.d4_4_2_list_element_arrow);
        yourDetailsView.setId(yourDetailsId);
        c.a(yourDetailsView, this);
        list.addView(yourDetailsView);
       
        View submitReadView = CellViews.createCellWithIcon(list, getString(R.string.bgb_submit_meter_read), R.drawable.d4_4_2_list_element_arrow);
        submitReadView.setId(submitReadId);
        c.a(submitReadView, this);
        list.addView(submitReadView);
        
        View removeAccountView =  CellViews.createCellWithIcon(list, getString(R.string.bgb_remove_account), R.drawable.d4_4_2_list_element_arrow);
        removeAccountView.setId(removeAccountId);
        c.a(removeAccountView, this);
        list.addView(removeAccountView);
        
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == yourDetailsId) {
            startActivityForResult(new Intent(this, BusinessAccountYourDetailsActivity.class), 1);
        } else if (v.getId() == submitReadId) {
            final Intent intent = new Intent(BusinessAccountSummaryActivity.this, MeterReadingActivity.class);
              // This local Cursor named c shadows the imported class c inside this branch.
              Cursor c = AccountHelper.getAccountCursorById(BusinessAccountSummaryActivity.this, AccountHelper.getSelectedAccountId());
              if (c.moveToFirst()) {
                  // The label in column 7 is turned into an AccountType, so the meter journey is
                  // built for the account's real fuel type.
                  Cursors.AccountType accType = Cursors.AccountType.fromLabel(c.getString(7));
                  c.close();
                  /*Build the MeterReadingJourney*/
                  MeterReadingActivity.journey = MeterReadJourneyBuilder.buildJourney(this, AccountHelper.getSelectedAccountId(), accType);
                  // The journey is put into MeterReadingActivity's static field before the launch,
                  // so the new activity finds it ready.
                  startActivityForResult(intent, 1);
              }

              // Covers an empty cursor: then moveToFirst fails, no journey is built and nothing is
              // started, but the cursor still gets closed.
              if (c != null) {
                  c.close();
              }
        }  else if (v.getId() == removeAccountId) {
            startActivityForResult(new Intent(this, BusinessRemoveAccountActivity.class), 1);
        }
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result code 1 from a child means the flow is over, so this screen closes too.
        if (resultCode == 1) {
            finish();
        }
    }
}
