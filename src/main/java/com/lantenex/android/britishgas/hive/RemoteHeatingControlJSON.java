/*
 * Loads JSON content through a DataLoadTask and builds the screen from the array under
 * HiveActiveHeating_New when the text arrives in onResult. For each object in that array, the
 * header title is set, with a string resource as fallback, and the object is passed to
 * JsonLayoutParser, which adds views into mainContent. A boolean extra from the launching intent
 * hides the footer slider.
 */
package com.lantenex.android.britishgas.hive;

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
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteHeatingControlJSON extends BritishGasBaseActivity implements ResultCallback {

    /**
     * Key of the array in the response; when it is absent, onResult draws nothing.
     */
    private final String contentKey = "HiveActiveHeating_New";
    /**
     * Per-record key for the header title. A missing key falls back to the
     * remote_heating_control_title string through the default passed to optString.
     */
    private final String titleKey = "Title";

    private StandardView standardView;
    private LinearLayout mainContent;
    private View progressBar;
    private boolean loginPageFlag = false;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // The flag stays false unless the launching intent carries the extra.
        if (getIntent().hasExtra("login_page_tile_identifier")) {
            this.loginPageFlag = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }

        setContentView(R.layout.remote_heating_json);
        if (this.loginPageFlag) {
            TestLog.debug("RemoteHeatingControlJSON", " Login page : " + this.loginPageFlag);
            StandardView standard = (StandardView) findViewById(R.id.view);
            standard.hideFooterSlider();
        }

        progressBar = findViewById(R.id.progressBar);
        standardView = (StandardView) findViewById(R.id.view);
        mainContent = (LinearLayout) findViewById(R.id.mainContent);
        // The task is given this activity, which is the ResultCallback, and the progress bar. It
        // is run with an empty string argument.
        DataLoadTask dataLoadTask = new DataLoadTask(this, progressBar);
        dataLoadTask.execute("");
    }

    @Override
    public final void trackScreen() {
        super.trackScreen();
        OmnitureTracker.trackPage(this, getString(R.string.remote_heating_control_page_name),
                getString(R.string.remote_heating_control));
    }

    @Override
    public final void onResult(String responseObject) {
        LinearLayout mainContent = (LinearLayout) findViewById(R.id.mainContent);
        // Clearing first means a repeated result replaces the content instead of adding to it.
        mainContent.removeAllViews();
        try {
            JSONObject jsonObject = new JSONObject(responseObject);
            if (jsonObject.has(contentKey)) {
                JSONArray jsonArray = jsonObject.getJSONArray(contentKey);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject rec = jsonArray.getJSONObject(i);
                    if (rec.toString() != null || rec.toString().length() != 0) {
                        String title = JsonContentHelper.optString(rec, titleKey, getString(R.string.remote_heating_control_title));
                        // Each record overwrites the header title, so the last record's title is
                        // the one shown. With two records titled A and B, the header ends as B and
                        // both are laid out in order.
                        standardView.setHeaderTitle(title);
                        JsonLayoutParser.parse(mainContent, rec.toString(), this);
                    }
                }
            }
        } catch (JSONException e) {
            // Bad JSON stops the loop. Views already added by earlier records stay, and the error
            // is printed only in testing mode.
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
    }
}
