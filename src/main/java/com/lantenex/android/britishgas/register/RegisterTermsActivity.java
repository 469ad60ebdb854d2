/*
 * Shows either the terms and conditions or the paperless billing text during registration, chosen
 * by the ContentType intent extra. onCreateActivity starts a DataLoadTask with this activity
 * passed as its ResultCallback. onResult parses the returned JSON, picks its Registration section
 * and renders the chosen entry into mainContent with JsonLayoutParser.
 */
package com.lantenex.android.britishgas.register;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.DataLoadTask;
import com.lantenex.android.britishgas.util.JsonLayoutParser;
import com.lantenex.android.britishgas.util.ResultCallback;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTermsActivity extends BritishGasBaseActivity implements ResultCallback {
    private final String registrationSectionKey = "Registration";
    /**
     * Stays null when the payload does not parse or has no Registration object.
     */
    private JSONObject contentJson = null;
    private View progressBar;

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.register_terms);
        progressBar = findViewById(R.id.progressBar);
        new DataLoadTask(this, progressBar).execute("");
    }

    @Override
    public final void onResult(String result) {

        try {
            // On a JSON error only test builds print the trace; contentJson stays null, and
            // nothing is rendered below.
            this.contentJson = new JSONObject(result).getJSONObject(registrationSectionKey);
        } catch (JSONException e) {
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }

        LinearLayout mainContent = (LinearLayout) findViewById(R.id.mainContent);
        String contentKey = getIntent().getStringExtra("ContentType");
        
        // A missing or unrecognised ContentType closes the screen without rendering anything.
        if (contentKey == null) {
            finish();
        } else {
            if (contentKey.equals("TermsAndConditions")) {
                OmnitureTracker.trackPage(this, getString(R.string.registration_terms_conditions),
                        getString(R.string.registration_area));
                // Renders only when the section loaded and contains this key; otherwise the page
                // is tracked but nothing is parsed into mainContent.
                if (this.contentJson != null && this.contentJson.has("TermsAndConditions")) {
                    try {
                        String content = JsonContentHelper.optString(this.contentJson, "TermsAndConditions", "");
                        if (content == null || content.length() == 0) {
                            finish();
                        }

                        JsonLayoutParser.parse(mainContent, content, this);
                    } catch (JSONException e) {
                        TestLog.error("RegisterTermsActivity", "Exception parsing T&C JSON");
                    }
                }
            } else if (contentKey.equals("PaperlessBilling")) {
                OmnitureTracker.trackPage(this, getString(R.string.registration_paperless_billing),
                        getString(R.string.registration_area));
                if (this.contentJson != null && this.contentJson.has("PaperlessBilling")) {
                    try {
                        String content = JsonContentHelper.optString(this.contentJson, "PaperlessBilling", "");
                        if (content == null || content.length() == 0) {
                            finish();
                        }

                        JsonLayoutParser.parse(mainContent, content, this);
                    } catch (JSONException e) {
                        TestLog.error("RegisterTermsActivity", "Exception parsing Paperless Billing JSON");
                    }
                }
            } else {
                finish();
            }
        }
    }
}
