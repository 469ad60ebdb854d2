/*
 * Renders one help answer by parsing a JSON layout description into a LinearLayout. When
 * content_intent_param is present, that JSON is parsed right away in onCreateActivity and the page
 * is tracked under the question title. Otherwise, a meter_read_fuel_param of Gas or Electricity
 * starts LoadContentTask. The task parses the static FAQ data in the background, finds the
 * question with the matching fixed title, and parses its JSON on the UI thread. The login flag
 * only controls the footer slider.
 */
package com.lantenex.android.britishgas.help;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.help.dto.FAQCategory;
import com.lantenex.android.britishgas.help.dto.FAQQuestion;
import com.lantenex.android.britishgas.helpjson.HelpJsonParser;
import com.lantenex.android.britishgas.helpjson.HelpParser;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.JsonLayoutParser;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class HelpSubItemActivity extends BritishGasBaseActivity {

    private LinearLayout contentLayout;
    /**
     * Empty by default, so with no question extra the tracked page name is the freq_question_3
     * string followed by a single space.
     */
    private String questionTitle = "";
    private boolean loginPage = false;

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.help_subitems_layout);
        if (getIntent().hasExtra("login_page_tile_identifier")) {
            loginPage = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }
        if (loginPage) {
            TestLog.debug("", " Login page : " + loginPage);
            StandardView standardView = (StandardView) findViewById(R.id.view);
            standardView.hideFooterSlider();
        }

        contentLayout = (LinearLayout) findViewById(R.id.mainContent);

        if (getIntent().hasExtra("question_intent_param")) {
            questionTitle = getIntent().getStringExtra("question_intent_param");
        }

        if (getIntent().hasExtra("content_intent_param")) {

            String content = getIntent().getStringExtra("content_intent_param");
            try {
                // Tracking comes before parsing, so the page is recorded even when the JSON is
                // invalid.
                OmnitureTracker.trackPage(this, getString(R.string.help_and_advice_freq_question_3) + " " + questionTitle, getString(R.string.help_and_advice));
                JsonLayoutParser.parse(contentLayout, content, this);
            } catch (JSONException e) {
                TestLog.error("", "Exception parsing Help and Advice JSON");
            }
        } else if (getIntent().hasExtra("meter_read_fuel_param")) {
            String fueltype = getIntent().getStringExtra("meter_read_fuel_param");
            // Any other fuel value starts no task and leaves the content empty; in this branch the
            // footer container is hidden in every case.
            if ("Gas".equals(fueltype)) {
                new LoadContentTask().execute("Reading gas meters");
            } else if ("Electricity".equals(fueltype)) {
                new LoadContentTask().execute("Reading electricity meters");
            }

            View footer = findViewById(R.id.footerContainer);
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a question title as its only parameter and yields that question's sub-item JSON, or
     * null when no question matches.
     */
    private final class LoadContentTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... params) {
            return findContentForQuestion(params);
        }

        private String findContentForQuestion(final String... params) {
            HelpParser parser;
            parser = HelpJsonParser.getInstance();
            // Starts as an empty list, so if parsing throws, the loops below run zero times and
            // the method returns null.
            List<FAQCategory> categories = Collections.emptyList();
            try {
                categories = parser.parseFaqs(JsonContentHelper.readStaticContent(HelpSubItemActivity.this));
            } catch (JSONException e) {
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }
            for (FAQCategory category : categories) {
                final List<FAQQuestion> questionList = category.getChildren();
                for (FAQQuestion question : questionList) {
                    // Matching ignores case and returns on the first hit, walking categories in
                    // order. For example, "Reading gas meters" matches a question titled "READING
                    // GAS METERS". A null question title never matches.
                    if (params[0].equalsIgnoreCase(question.getTitle())) {
                        return question.getSubItemsJson();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // A null result, from no match or a failed parse, leaves the layout untouched.
            if (result != null) {
                try {
                    JsonLayoutParser.parse(contentLayout, result, HelpSubItemActivity.this);
                } catch (JSONException e) {
                    TestLog.error("", "Exception parsing Help and Advice JSON");
                }
            }
        }
    }
}
