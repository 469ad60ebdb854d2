/*
 * Confirms a completed direct debit change by showing the new monthly payment and then returns
 * control to the caller. A message from the intent is shown if one is present, otherwise a label
 * plus a payment count. Both buttons close with RESULT_FIRST_USER, and a RESULT_RETURN_HOME from a
 * child activity is passed back up.
 */
package com.lantenex.android.britishgas.dd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;

/**
 * Direct Debit Confirmation Activity.
 */
public class DirectDebitConfirmationActivity extends BritishGasBaseActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.direct_debit_confirmation);
        Intent intent = getIntent();

        String newPaymentMessage = intent.getStringExtra("newPaymentMessage");
        // Defaults to 0 when the extra is absent, which is what the fallback text then shows.
        int newPayments = intent.getIntExtra("newPaymentExtra", 0);

        // A non-empty message wins; otherwise the text is the confirmation label with the count
        // appended, for example the label followed by 0.
        if (null != newPaymentMessage && newPaymentMessage.length() > 0) {
            TextView textView = (TextView)findViewById(R.id.newMonthlyPayments);
            textView.setText(newPaymentMessage);
        } else {
            TextView textView = (TextView)findViewById(R.id.newMonthlyPayments);
            textView.setText(getString(R.string.dd_confirmation_new_payments) + newPayments);
        }

        // The base view's navigation button is reused as a visible Done button.
        Button done = getStandardView().getNavigationButton();
        done.setText(R.string.done);
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Done and the account summary button both finish with RESULT_FIRST_USER, so the
                // caller cannot tell which one was pressed.
                DirectDebitConfirmationActivity.this.setResult(RESULT_FIRST_USER);
                DirectDebitConfirmationActivity.this.finish();
            }
        });

        Button accountKeyFacts = (Button)findViewById(R.id.accountSummaryBtn);
        accountKeyFacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DirectDebitConfirmationActivity.this.setResult(RESULT_FIRST_USER);
                DirectDebitConfirmationActivity.this.finish();
            }
        });

    }

    /**
     * On Activity result callback method.
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing RESULT_RETURN_HOME on and finishing lets each activity in the chain close in
        // turn on the way back home.
        if (resultCode == RESULT_RETURN_HOME) {
            setResult(RESULT_RETURN_HOME);
            finish();
        }
    }



}
