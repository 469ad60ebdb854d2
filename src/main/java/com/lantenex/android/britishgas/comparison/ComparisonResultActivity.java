/*
 * Compares the account's usage with low, average and high households, shown as a dial and a
 * five-row table. onCreateActivity requires an account id, reads the contract id and status from
 * the intent, and loads contract records. A negative status shows an error popup, and with no
 * records it stops before any view is filled. From the first record it reads cursor columns by
 * fixed position into the dial and the rows. It then inflates one layout per row, alternating
 * styles and emphasising the user's own row. onResumeActivity animates the dial only if it was set
 * up, and the navigation button opens property details.
 */
package com.lantenex.android.britishgas.comparison;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.consumption.DialView;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.AddressHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

import java.util.ArrayList;
import java.util.List;

public class ComparisonResultActivity extends BritishGasBaseActivity implements OnClickListener {

    private DialView dialView;
    /**
     * -1 when the intent has no "contract.account.id" extra.
     */
    private int contractAccountId;
    private List<ComparisonRow> rows;
    private String youLabel;
    private final String TAG = ComparisonResultActivity.class.getSimpleName();
    private int statusCode;
    private String statusMessage;
    
    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        if (accountId <= 0) {
            TestLog.warning(TAG, "Missing Account Id");
            finish();
            return;
        }

        setContentView(R.layout.comparison_result);
        contractAccountId = getIntent().getIntExtra("contract.account.id", -1);
        // A missing "statusCode" defaults to 0, which raises no popup; only negative codes do.
        statusCode = getIntent().getIntExtra("statusCode", 0);
        statusMessage = getIntent().getStringExtra("statusMessage");

        Cursor c = AccountHelper.getContractRecordsCursor(this, contractAccountId);
        // Hands the cursor's lifecycle to the activity instead of closing it here.
        startManagingCursor(c);
        if (statusMessage == null || statusMessage.equalsIgnoreCase("")) {
            statusMessage = getString(R.string.property_details_task_alert_message_fail);
        }

        // With no records it returns before dialView is set, and onResumeActivity uses that null
        // to skip the animation. With records, the error popup is shown but the page still
        // renders.
        if (statusCode < 0) {
            if (c.getCount() == 0) {
                PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic), this,
                        statusMessage, null, this, false);
                return;
            } else {
                PopupDialogs.showPopup(getString(R.string.popup_error_title_generic), this, statusMessage);
            }
        }

        if (c.moveToFirst()) {
            dialView = (DialView) findViewById(R.id.dial1);

            String kWh = getString(R.string.comparison_result_kwh);
            youLabel = getString(R.string.comparison_result_you);
            String lowLabel = getString(R.string.comparison_result_low);
            String averageLabel = getString(R.string.comparison_result_average);
            String highLabel = getString(R.string.comparison_result_high);

            Button navigationButton = (Button) findViewById(R.id.navigationButton);
            com.appdynamics.eumagent.runtime.c.a(navigationButton, this);

            // The city is the notes field of the selected account's address, not of the account
            // passed in the intent.
            String city = AddressHelper.getAddressByAccount(AccountHelper.getSelectedAccountId()).getNotes();
            Cursors.AccountType accountType = AccountHelper.getAccountTypeByRowId(this, contractAccountId);

            String firstPart = "Comparing your " + accountType.getName() + " usage with all households in ";
            String secondPart = " over 3 full months from your last bill";
            // comparingWhichStrg is never displayed; it only serves to measure the span offsets
            // below.
            String comparingWhichStrg = firstPart + city + secondPart;

            String comparingReportStr = String.format(getString(R.string.comparison_result_report_string), accountType.getName().toLowerCase(), city);

            TextView comparingText = (TextView) findViewById(R.id.comparing);
            comparingText.setText(comparingReportStr, TextView.BufferType.SPANNABLE);
            Spannable sp = (Spannable) comparingText.getText();
            // The end is the full length minus secondPart, so the span covers firstPart.length()
            // up to firstPart.length() plus city.length(). Both spans use those offsets on
            // comparingReportStr, so the resource's format decides which characters turn bold and
            // coloured.
            sp.setSpan(new StyleSpan(Typeface.BOLD), firstPart.length(), comparingWhichStrg.length() - secondPart.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(0xFF197AAE), firstPart.length(), comparingWhichStrg.length() - secondPart.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Cursor columns are read by fixed position, so changing the query's column order
            // changes every value below.
            double minValue = c.getDouble(10);
            double maxValue = c.getDouble(7);
            double averageValue = c.getDouble(4);
            double youValue = c.getDouble(13);
            double youCost = c.getDouble(15);
            double youCO2 = c.getDouble(14);

            // The max is set before the min, and the cost before the target value. targetToAnimate
            // runs later from onResumeActivity.
            dialView.setMaxValue(maxValue);
            dialView.setMinValue(minValue);
            dialView.setTargetCost(youCost);
            dialView.setTargetValue(youValue);

            rows = new ArrayList<ComparisonRow>();

            ComparisonRow first = new ComparisonRow("", getString(R.string.comparison_result_cost_in),
                    getString(R.string.comparison_result_co2), kWh);
            rows.add(first);
            // Casting to int truncates, so 123.9 shows as "123".
            int lowCost = (int) c.getDouble(12);
            int nationalLowCo2 = (int) c.getDouble(11);

            ComparisonRow second = new ComparisonRow(lowLabel, Integer.toString(lowCost),
                    Integer.toString(nationalLowCo2), Integer.toString((int) minValue));
            rows.add(second);

            ComparisonRow you = new ComparisonRow(youLabel, Integer.toString((int) youCost),
                    Integer.toString((int) youCO2), Integer.toString((int) youValue));
            double youAverageCost = c.getDouble(6);
            double youAverageCo2 = c.getDouble(5);
            ComparisonRow youAverage = new ComparisonRow(averageLabel, String.valueOf((int) youAverageCost),
                    String.valueOf((int) youAverageCo2), String.valueOf((int) averageValue));

            // Keeps the middle rows in ascending usage: you at 2500 against an average of 3100
            // puts your row first, and equal values also put yours first.
            if (youValue <= averageValue) {

                rows.add(you);
                rows.add(youAverage);
            } else {

                rows.add(youAverage);
                rows.add(you);
            }

            double nationalHighCost = c.getDouble(9);
            double nationalHighCO2 = c.getDouble(8);
            ComparisonRow highest = new ComparisonRow(highLabel, String.valueOf((int) nationalHighCost),
                    String.valueOf((int) nationalHighCO2), String.valueOf((int) maxValue));
            rows.add(highest);

            LinearLayout table = (LinearLayout) findViewById(R.id.table);

            // With the five rows built above, indexes map to layouts as 0 first, 1 table_row, 2
            // alternative, 3 table_row, 4 alternative_last. An even row count would end on
            // table_row_last instead.
            for (int i = 0; i < rows.size(); i++) {
                ComparisonRow r = rows.get(i);

                int l = R.layout.table_row;
                if (i == 0) {
                    l = R.layout.table_row_first;
                } else if (i % 2 == 1) {
                    if (rows.size() - 1 == i) {
                        l = R.layout.table_row_last;
                    } else {
                        l = R.layout.table_row;
                    }
                } else {
                    if (rows.size() - 1 == i) {
                        l = R.layout.table_row_alternative_last;
                    } else {
                        l = R.layout.table_row_alternative;
                    }
                }
                View v = getLayoutInflater().inflate(l, table, false);

                String name = r.getFirst();
                TextView one = (TextView) v.findViewById(R.id.one);
                one.setText(name);
                TextView two = (TextView) v.findViewById(R.id.two);
                two.setText(r.getSecond());
                TextView three = (TextView) v.findViewById(R.id.three);
                three.setText(r.getThird());
                TextView four = (TextView) v.findViewById(R.id.four);
                four.setText(r.getFourth());

                // Matched by label text, so any row whose label equals youLabel ignoring case is
                // emphasised.
                if (name.equalsIgnoreCase(youLabel)) {
                    // Before Marshmallow the one-argument getColor is used, because the form
                    // taking a theme exists only from API 23.
                    if (CommonUtils.isPreMarshmallow()) {
                        one.setTextColor(getResources().getColor(R.color.FontEmphasis));
                        two.setTextColor(getResources().getColor(R.color.FontEmphasis));
                        three.setTextColor(getResources().getColor(R.color.FontEmphasis));
                        four.setTextColor(getResources().getColor(R.color.FontEmphasis));
                    } else {
                        one.setTextColor(getResources().getColor(R.color.FontEmphasis, null));
                        two.setTextColor(getResources().getColor(R.color.FontEmphasis, null));
                        three.setTextColor(getResources().getColor(R.color.FontEmphasis, null));
                        four.setTextColor(getResources().getColor(R.color.FontEmphasis, null));
                    }
                }

                table.addView(v);
            }
        }
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
        OmnitureTracker.trackPage(this, getString(R.string.consumption_hub_usage_comparison), getString(R.string.my_usage));
        // Null when onCreateActivity returned early or the cursor had no first row.
        if (dialView == null) {
            return;
        }
        // Posting defers the animation to the view's message queue instead of running it inside
        // onResume.
        dialView.post(new Runnable() {
            public void run() {
                dialView.targetToAnimate();
            }
        });
    }

    @Override
    public void onClick(final View view) {
        // Passes both ids on, so the details page works on the same contract.
        Intent intent = new Intent(this, PropertyDetailsActivity.class);
        intent.putExtra("contract.account.id", contractAccountId);
        intent.putExtra("account.id", accountId);
        startActivityForResult(intent, 1);
    }

    /**
     * Four display strings for one table row, in the header's column order: label, cost, CO2 and
     * kWh.
     */
    final class ComparisonRow {
        private String first;
        private String second;
        private String third;
        private String fourth;

        public ComparisonRow(final String first, final String second, final String third, final String fourth) {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
        }

        public final String getFirst() {
            return first;
        }

        public final String getSecond() {
            return second;
        }

        public final String getThird() {
            return third;
        }

        public final String getFourth() {
            return fourth;
        }

    }
}
