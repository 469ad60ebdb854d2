/*
 * Shows the forgot-password screen: after the base activity's creation step it sets the
 * forgot_password layout as content and adds no logic of its own.
 */
package com.lantenex.android.britishgas.accounts;

import android.os.Bundle;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;

public class ForgotPasswordActivity extends BritishGasBaseActivity {
    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.forgot_password);
    }
}
