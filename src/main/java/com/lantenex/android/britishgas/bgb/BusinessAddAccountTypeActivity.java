/*
 * Lets the user choose between a business gas and a business electricity account from two square
 * tiles, then opens BusinessAddAccountActivity for that type. Each tile carries its AccountType as
 * its tag and this activity as its click listener. A click passes the type's ordinal in the intent
 * and waits for a result, and a returned code 1 is passed on to this screen's caller before it
 * closes.
 */
package com.lantenex.android.britishgas.bgb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.view.cells.ViewUtils;

public class BusinessAddAccountTypeActivity extends BritishGasBaseActivity implements View.OnClickListener {
	
	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		
		setContentView(R.layout.bgb_add_account_type);

		LinearLayout accountGrid = (LinearLayout) findViewById(R.id.accountTypes);

		// The tiles pair the plain GAS and ELECTRICITY icons with the business account types; 101
		// and 202 are only view ids for the two tiles.
		View tile = createAccountTile(Cursors.AccountType.BUSINESS_GAS,
				 ViewUtils.getAccountIcon(Cursors.AccountType.GAS),
				101);

		accountGrid.addView(tile);
		tile = createAccountTile(Cursors.AccountType.BUSINESS_ELECTRICITY,
				ViewUtils.getAccountIcon(Cursors.AccountType.ELECTRICITY),
				202);

		accountGrid.addView(tile);
	}

	private View createAccountTile(Cursors.AccountType accountType, int imageId, int viewId) {

		View tile = getLayoutInflater().inflate(R.layout.tile,  null);

		tile.setId(viewId);
		TextView label = (TextView) tile.findViewById(R.id.label);
		label.setCompoundDrawablesWithIntrinsicBounds(0, imageId, 0, 0);
		label.setText(accountType.getEnergyType());
		
		c.a(tile,this);
		tile.setTag(accountType);

		sizeTile(tile);

		return tile;
	}

	private void sizeTile(View tile) {
		View lay = tile.findViewById(R.id.fixedContent);
		// Each tile's fixed content becomes a square a third of the screen width wide, for example
		// 360 by 360 on a 1080-pixel-wide display.
		int dimension = getScreenWidth() / 3;

		lay.setLayoutParams(new LinearLayout.LayoutParams(dimension, dimension));
	}

	private int getScreenWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@Override
	protected final void onResumeActivity() {
		super.onResumeActivity();
	}
	
	@Override
	public void onClick(View view){
		// A tagged view is a tile and opens the details screen; an untagged view closes this
		// screen.
		if(view.getTag()!=null){
			Intent accountDetails=new Intent(this, BusinessAddAccountActivity.class);
			accountDetails.putExtra(BusinessAddAccountActivity.accountTypeExtraKey, ((Cursors.AccountType) view.getTag()).ordinal());
			startActivityForResult(accountDetails,1);
		}else finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other code, such as RESULT_CANCELED from the details screen's cancel button, keeps
		// this screen open for another choice.
		if(resultCode==1){
			setResult(1);
			finish();
		}
	}
}
