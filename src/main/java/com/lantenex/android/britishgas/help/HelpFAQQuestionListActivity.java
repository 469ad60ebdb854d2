/*
 * Shows the questions of one FAQ category as a titled list. The category arrives as a serialized
 * FAQChildren extra. Tapping a question opens HelpSubItemActivity with that question's sub-item
 * JSON and title. The caller's login flag hides the footer slider here and is forwarded unchanged
 * to the next screen. Without the FAQChildren extra, no adapter or click listener is set and the
 * list stays empty.
 */
package com.lantenex.android.britishgas.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.help.dto.FAQChildren;
import com.lantenex.android.britishgas.help.dto.FAQQuestion;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.StandardView;

public class HelpFAQQuestionListActivity extends BritishGasBaseActivity {

    private ListView listView;
    private ListAdapter adapter;
    private boolean loginPage = false;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.help_question_list);
        if (getIntent().hasExtra("login_page_tile_identifier")) {
            loginPage = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }

        listView = (ListView) findViewById(R.id.list);

        ViewGroup footer = (ViewGroup) findViewById(R.id.footer);
        // Raised in z-order so the list cannot draw over the footer.
        footer.bringToFront();
        
        if (loginPage) {
            TestLog.debug("", " Login page : " + loginPage);
            StandardView standardView = (StandardView) findViewById(R.id.view);
            standardView.hideFooterSlider();
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            View footerRow = footer.getChildAt(0);
            footerRow.setBackgroundColor(0xFFFFFFFF);
        }

        if (getIntent().hasExtra("FaqChildExtra")) {
            FAQChildren faqChildren = (FAQChildren) getIntent().getSerializableExtra("FaqChildExtra");
            // The adapter only reads each question's title to label its row; the full FAQQuestion
            // objects stay available for the click handler.
            adapter = new HelpSectionAdapter(this, faqChildren.getChildren());
            listView.setAdapter(adapter);
            TextView faqTitle = (TextView) findViewById(R.id.faqTitle);
            faqTitle.setText(faqChildren.getTitle());
            // The page is tracked only when the category has a title; its name is the
            // freq_question_2 string, a space, and that title.
            if (faqChildren.getTitle() != null) {
                OmnitureTracker.trackPage(this, getString(R.string.help_and_advice_freq_question_2) + " " + faqChildren.getTitle(), getString(R.string.help_and_advice));
            }
            com.appdynamics.eumagent.runtime.c.a(listView, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, final int index, long id) {
                    // The item is taken from the list's own adapter, so it is one of the
                    // category's FAQQuestion children; a null item ignores the tap.
                    final FAQQuestion question = (FAQQuestion) parent.getAdapter().getItem(index);
                    if (question != null) {
                        Intent subListItemIntent = new Intent(HelpFAQQuestionListActivity.this, HelpSubItemActivity.class);
                        // The sub-item JSON goes through as a string and is parsed into views by
                        // HelpSubItemActivity; the title is used there only for analytics.
                        subListItemIntent.putExtra("content_intent_param", question.getSubItemsJson());
                        subListItemIntent.putExtra("question_intent_param", question.getTitle());
                        subListItemIntent.putExtra("login_page_tile_identifier", loginPage);
                        startActivityForResult(subListItemIntent, 1);
                    }
                }
            });
        }
    }
}
