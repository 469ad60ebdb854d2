/*
 * Sends the user to the home-move web page, passing along the customer's title and surname from
 * the first stored account row. The screen needs intent extras to exist and closes at once without
 * them. It does no layout work of its own. It waits for the web view's result and, on
 * RESULT_RETURN_HOME, hands that result back to its caller and closes.
 */
package com.lantenex.android.britishgas.homemove;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.webview.WebViewActivity;

public class HomeMoveActivity extends BritishGasBaseActivity {

	private final String logTag = "HomeMoveActivity";
	/**
	 * Read once, when the activity instance is constructed, from the back-end server's base URI. A
	 * base of B yields a home-move URL of B/discover/home-move.
	 */
	private String baseUrl = BritishGasApplication.getInstance()
			.getBackEndServer().getBaseUri().toString();
	private final String homeMoveUrl = baseUrl + "/discover/home-move";
	private String customerTitle = "";
	private String customerSurname = "";
	
	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		
		// Only the presence of extras is checked; none of their values are read here.
		if (getIntent().getExtras() == null) {
			finish();
			return;
		}
		
		Cursor c = AccountHelper.getAllAccountsCursor(this);
		// Only the first account row is used: column 3 gives the title and column 5 the surname.
		// If there are no rows, both stay as empty strings and are still sent.
		if (c.moveToFirst()) {
			customerTitle = c.getString(3);		
			customerSurname = c.getString(5);
		}
		c.close();
		
		TestLog.debug(logTag, " Customer Title: "+customerTitle+" Customer Surname: "+customerSurname);
		
		Intent newIntent = new Intent(HomeMoveActivity.this, WebViewActivity.class);
		newIntent.putExtra("MODULE_NAME", "MovingHome");
		newIntent.putExtra("WebUrlString", homeMoveUrl);
		newIntent.putExtra("CustomerTitle", customerTitle);
		newIntent.putExtra("CustomerSurname", customerSurname);
		// Request code 1 is not checked when the result comes back; only the result code matters.
		startActivityForResult(newIntent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_RETURN_HOME from the web view is passed on to the caller and closes this
		// screen. Any other result leaves it open.
		if (resultCode == RESULT_RETURN_HOME) {
				setResult(RESULT_RETURN_HOME);
				finish();
		}
	}
}
