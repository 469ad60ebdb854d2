/*
 * Offers to add a Nectar card at the end of registration. Each exit path (add, don't add, or the
 * back key) finishes with RESULT_RETURN_HOME, and only the add button shows a confirmation toast
 * first.
 */
package com.lantenex.android.britishgas.register;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;

public class RegisterNectarActivity extends BritishGasBaseActivity
{
    @Override
    public final void onCreateActivity(Bundle savedInstanceState)
    {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.register_nectar);
    }

    public void addNectarCardClicked(View view)
    {
        Toast.makeText(getApplicationContext(), "Nectar card added", Toast.LENGTH_LONG).show();

        finishWithResult();
    }

    public void dontAddNectarCardClicked(View view)
    {
        finishWithResult();
    }

    private void finishWithResult()
    {
        // Gives the caller the return-home code rather than the default cancelled result.
        setResult(RESULT_RETURN_HOME);

        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Overrides the default back behaviour so that back also reports RESULT_RETURN_HOME
        // instead of RESULT_CANCELED.
        finishWithResult();
    }
}
