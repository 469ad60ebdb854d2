package com.lantenex.android.britishgas;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Confirmation page shown after a request was accepted. Extras: "prompt" (heading), "message",
 * "reference" and "account_no"; each one that is missing or empty is left out.
 */
public class SuccessActivity extends BritishGasBaseActivity {

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        addLine(content, null, getIntent().getStringExtra("prompt"), 20);
        addLine(content, null, getIntent().getStringExtra("message"), 16);
        addLine(content, "Reference: ", getIntent().getStringExtra("reference"), 16);
        addLine(content, "Account number: ", getIntent().getStringExtra("account_no"), 16);

        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }

    /**
     * Adds a text line "label + value" unless the value is empty.
     */
    private void addLine(final LinearLayout parent, final String label, final String value,
            final int textSize) {
        if (value == null || value.length() == 0) {
            return;
        }
        final TextView line = new TextView(this);
        line.setText(label == null ? value : label + value);
        line.setTextSize(textSize);
        line.setPadding(0, 0, 0, (int) (8 * getResources().getDisplayMetrics().density));
        parent.addView(line, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
