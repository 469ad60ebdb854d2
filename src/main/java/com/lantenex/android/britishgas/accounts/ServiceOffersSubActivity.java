/*
 * Detail screen for one service offer. It reads the offer title and its JSON text from the intent
 * extras that ServiceOffersActivity sets. It shows the title in the header and has
 * JsonLayoutParser build the content views from that JSON inside the padded main layout.
 */
package com.lantenex.android.britishgas.accounts;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.JsonLayoutParser;
import com.lantenex.android.britishgas.view.StandardView;

import org.json.JSONException;

public class ServiceOffersSubActivity extends BritishGasBaseActivity {

    private LinearLayout contentLayout;
    private String selectedItemTitle, contentItems;

    private StandardView standardView;

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // A missing extra leaves its field null. A null title is passed to setHeaderTitle as it
        // is, and null or empty content skips parsing, leaving the body without parsed content.
        if (getIntent().hasExtra("selected_item_title"))
            selectedItemTitle = getIntent().getStringExtra("selected_item_title");
        if (getIntent().hasExtra("content_items"))
            contentItems = getIntent().getStringExtra("content_items");
        setContentView(R.layout.service_offers_layout);
        standardView = (StandardView) findViewById(R.id.view);
        standardView.setHeaderTitle(selectedItemTitle);
        contentLayout = (LinearLayout) findViewById(R.id.mainContent);
        // setPadding takes raw pixels, so these 20s are not scaled for screen density.
        contentLayout.setPadding(20, 20, 20, 20);

        if (contentItems != null && contentItems.length() != 0) {
            try {
                JsonLayoutParser.parse(contentLayout, contentItems, this);
            } catch (JSONException e) {
                TestLog.error("", "Exception parsing service offers ");
            }
        }
    }
}
