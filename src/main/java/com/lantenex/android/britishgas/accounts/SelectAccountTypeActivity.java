/*
 * Activity that leaves its creation step to the base class without setting a layout of its own,
 * and declares itself a View.OnClickListener.
 */
package com.lantenex.android.britishgas.accounts;

import android.os.Bundle;
import android.view.View;

import com.lantenex.android.britishgas.BritishGasBaseActivity;

public class SelectAccountTypeActivity extends BritishGasBaseActivity implements View.OnClickListener {

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        
    }

}
