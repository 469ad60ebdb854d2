/*
 * Shows direct debit calculations built from JSON. onCreateActivity starts a DataLoadTask with
 * this activity and the progress bar, then reads the end date, end amount and account id from the
 * launching intent. When the data arrives, onResult rebuilds the main content area by passing each
 * object of the DirectDebit_New array to JsonLayoutParser together with those three values.
 */
package com.lantenex.android.britishgas.dd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.util.DataLoadTask;
import com.lantenex.android.britishgas.util.JsonLayoutParser;
import com.lantenex.android.britishgas.util.ResultCallback;
import com.lantenex.android.britishgas.testing.TestLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculationsActivity extends BritishGasBaseActivity implements ResultCallback {
    private int accountId;
    private String endDate;
    private String endAmount;
    private View progressView;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.direct_debit_calculations);
        progressView = findViewById(R.id.progressBar);
        DataLoadTask dataLoadTask = new DataLoadTask(this, progressView);
        dataLoadTask.execute("");
        Intent intent = getIntent();
        endDate = intent.getStringExtra("endDate");
        endAmount = intent.getStringExtra("endAmount");
        // A missing account_id extra yields 0, and missing string extras yield null.
        accountId = intent.getIntExtra("account_id", 0);
    }

    @Override
    public final void onResult(String result) {
        TestLog.debug("CalculationsActivity", " JSON Content : " + String.valueOf(result));
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainContent);
        // Clearing first means each result replaces, rather than appends to, the previous layout.
        mainLayout.removeAllViews();
        try {
            JSONObject fullResponseObj = new JSONObject(result);
            // A response without DirectDebit_New leaves the content area empty.
            if (fullResponseObj.has("DirectDebit_New")) {
                JSONArray calculationJsonArray = fullResponseObj
                        .getJSONArray("DirectDebit_New");
                int callJsonArraySize = calculationJsonArray.length();
                for (int i = 0; i < callJsonArraySize; i++) {
                    JSONObject calculationObj = calculationJsonArray.getJSONObject(i);
                    String jsonContent = calculationObj.toString();
                    JsonLayoutParser.parse(mainLayout, jsonContent,
                            CalculationsActivity.this, accountId, endDate, endAmount);
                }
            }
        } catch (JSONException e) {
            // A parse failure prints the stack trace only when isTesting reports true, and leaves
            // any views already added for earlier items in place.
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
            return;
        }
    }
}
