/*
 * Opens the rewards section of the account web page inside WebViewActivity, passing the customer's
 * title and surname read from the first stored account row. The activity closes at once when
 * started without extras. Otherwise it stays behind the web view, so it can pass a return-home
 * result back to its own caller when the web view ends with one.
 */
package com.lantenex.android.britishgas.rewards;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.webview.WebViewActivity;

public class RewardsActivity extends BritishGasBaseActivity
{

	private String customerTitle = "";
	private String customerSurname = "";
	/**
	 * Evaluated when the activity object is constructed, before onCreateActivity runs.
	 */
	private String baseUrl = BritishGasApplication
			.getInstance().getBackEndServer().getBaseUrl().toString();
	/**
	 * Derived once at construction: a base URL B gives B/my-account.html#rewards.
	 */
	private final String rewardsUrl = baseUrl + "/my-account.html#rewards";
	private final String tag = "RewardsActivity";
    
    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState)
    {
        super.onCreateActivity(savedInstanceState);
        
        // Only the presence of extras is checked; none of their values are read here.
        if (getIntent().getExtras() == null)
        {
            finish();
            return ;
        }
        
        Cursor curs = AccountHelper.getAllAccountsCursor(this);
        // With no stored account row, title and surname stay empty strings and are still sent to
        // the web view.
        if (curs.moveToFirst()) 
        {
	    customerTitle = curs.getString(3);
            customerSurname = curs.getString(5);
        }
        curs.close();
    
        final Intent rewardWebViewIntent = new Intent(this, WebViewActivity.class);   
        rewardWebViewIntent.putExtra("MODULE_NAME", "Rewards");
        rewardWebViewIntent.putExtra("WebUrlString", rewardsUrl);
        rewardWebViewIntent.putExtra("CustomerTitle",
                        customerTitle);
        rewardWebViewIntent
                        .putExtra("CustomerSurname", customerSurname);
        startActivityForResult(rewardWebViewIntent, 1);
        
    }
    
    @Override
    protected final void onResumeActivity()
    {
        super.onResumeActivity();
        
        // Track the Rewards page
        OmnitureTracker.trackPage(this, getString(R.string.rewards_tile), getString(R.string.rewards_app_area)); 
    }
    
    // Override the method to receive the result from WebViewActivity
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);

    	// RESULT_RETURN_HOME is passed on to this activity's caller before closing. Any other code
    	// leaves this activity open. The request code is not checked.
    	if (RESULT_RETURN_HOME == resultCode)
        {
            setResult(RESULT_RETURN_HOME);
            finish();
        }

    }

}
