/*
 * Shows an offers page whose title and body arrive as intent extras under titleParamKey and
 * jsonParamKey. The body JSON is turned into views by JsonLayoutParser inside mainContent, which
 * is emptied first. The page view is tracked once per creation. The resume and pause overrides
 * only call through to the base class.
 */
package com.lantenex.android.britishgas.nectar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.util.JsonLayoutParser;
import com.lantenex.android.britishgas.view.StandardView;

import org.json.JSONException;

public class NectarVueOffersActivity extends BritishGasBaseActivity {
    /**
     * Callers must use these exact key strings when building the intent. Being protected and
     * static, they can be read from this package and from subclasses without an instance.
     */
    protected static String titleParamKey = "vue_offers_title_param";
    protected static String jsonParamKey = "vue_offers_jaon_param";
    private String title;
    private String jsonContent;
    private StandardView titleView;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        OmnitureTracker.trackPage(this,
                getString(R.string.nectar_summary_vue_offers_screen), getString(R.string.nectar_summary_area));

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, so the header title and the parser
        // input may be null.
        title = intent.getStringExtra(titleParamKey);
        jsonContent = intent.getStringExtra(jsonParamKey);

        setContentView(R.layout.exclusive_offers_sub_items);
        titleView = (StandardView) findViewById(R.id.view);
        titleView.setHeaderTitle(title);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainContent);
        // Clearing first makes the parser's views the only children of mainContent, whatever the
        // layout file placed there.
        mainLayout.removeAllViews();
        try {
            JsonLayoutParser.parse(mainLayout, jsonContent, this);
        } catch (JSONException e) {
            // On bad JSON the header title is still shown, and the stack trace is printed only in
            // testing builds.
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
    }

    @Override
    protected final void onPauseActivity() {
        super.onPauseActivity();
    }

}
