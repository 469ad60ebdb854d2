/*
 * Information screen that shows the smart_meter_read_info layout and closes itself when any view
 * wired to its click handler is clicked.
 */
package com.lantenex.android.britishgas.accounts;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;

public class SmartMeterInfoActivity extends BritishGasBaseActivity implements OnClickListener {
    private static final String logTag = "SmartMeterInfoActivity";

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.smart_meter_read_info);
    }

    @Override
    public void onClick(View view) {
        // Any click finishes the activity, returning to the screen beneath it.
        finish();
    }
}
