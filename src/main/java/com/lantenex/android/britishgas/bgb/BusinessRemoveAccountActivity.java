/*
 * Shows the meter label and value of the currently selected account and deletes that account when
 * the ok view is clicked. onCreateActivity reads the linked-account cursor for AccountHelper's
 * selected id, and onClick removes the same id, returns result code 1 and closes.
 */
package com.lantenex.android.britishgas.bgb;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;

/**
 * Activity to remove a business account.
 */
public class BusinessRemoveAccountActivity extends BritishGasBaseActivity implements View.OnClickListener {
	
	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		setContentView(R.layout.bgb_remove_account);
		
		Cursor curs=AccountHelper.getAccountLinkedCursor(BusinessRemoveAccountActivity.this,AccountHelper.getSelectedAccountId());
		String flash="";
		// Column 6 holds the account type label and column 10 is the value shown under the meter
		// serial or meter id label; an empty cursor leaves the text blank.
		if(curs.moveToFirst()){
			Cursors.AccountType at=Cursors.AccountType.fromLabel(curs.getString(6));
			
			flash=(at.isGas())?getString(R.string.bgb_add_meter_serial_no_label):
							   getString(R.string.bgb_add_meter_id_label);
			flash=flash+"\n"+curs.getString(10);
		}
		
		curs.close();
		((TextView) findViewById(R.id.flash)).setText(flash);
	}

	
	@Override
	protected final void onResumeActivity() {
		super.onResumeActivity();
	}
	
	@Override
	public void onClick(View view){
		if(view.getId()==R.id.ok){
			// Remove the account
			int selectedId=AccountHelper.getSelectedAccountId();
			AccountHelper.deleteAccountById(BusinessRemoveAccountActivity.this, selectedId);
			setResult(1);
			finish();
		}
		// Runs after the ok branch as well; for every other view it closes the screen without
		// setting a result, so those views act as cancel.
		finish();
	}
}
