/*
 * Shows the Explore the App menu: a header and one tappable row per topic, built from a JSON
 * string that onResult receives after the activity hands itself and its progress bar to a
 * DataLoadTask. onResult keeps the parsed Items array in a field and tags each row with its index.
 * onClick uses that index to fetch the item's JSON and passes it as the content_items extra to
 * ExploreAppSubItemActivity. When that screen returns result code 1001, which its login button
 * sets, this activity finishes as well, so both screens close together.
 */
package com.lantenex.android.britishgas.explore.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.DataLoadTask;
import com.lantenex.android.britishgas.util.ResultCallback;
import com.lantenex.android.britishgas.view.cells.CellViews;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreAppActivity extends BritishGasBaseActivity implements
        View.OnClickListener, ResultCallback {

    private LinearLayout contentLayout;
    private View progressBar;
    private JSONArray items;

    /**
     * Keys of the expected JSON shape: PrepaySmart contains ExploreTheApp, which holds HeaderTitle
     * and an Items array whose entries each carry a Title.
     */
    private final String prepaySmartKey = "PrepaySmart";
    private final String exploreTheAppKey = "ExploreTheApp";
    private final String headerTitleKey = "HeaderTitle";
    private final String itemsKey = "Items";
    private final String titleKey = "Title";

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.explore_app_layout);

        progressBar =findViewById(R.id.progressBar);
        contentLayout = (LinearLayout) findViewById(R.id.mainContent);
        new DataLoadTask(this,progressBar).execute("");

    }

    @Override
    protected final void onStartActivity() {
        super.onStartActivity();
        // Tracks the shortcut label only when the launching intent carries shortcut_identifier set
        // to true. A missing extra or a false value skips tracking.
        if (getIntent().hasExtra("shortcut_identifier")
                && getIntent().getBooleanExtra("shortcut_identifier", false)) {
            OmnitureTracker.trackLabel(this,getString(R.string.analytics_shortcut_exploretheapp));
        }
    }

    @Override
    public final void onResult(final String jsonResultAsString) {
        final ViewGroup parent = contentLayout;
        OmnitureTracker.trackPage(this,getString( R.string.explore_app_screen_1),getString(R.string.prepay_smart_app_area));
        try {
            final JSONObject jsonObject = new JSONObject(
                    jsonResultAsString);
            // A missing PrepaySmart or ExploreTheApp key leaves the screen with no rows and no
            // error. A missing HeaderTitle, Items or Title throws and ends parsing.
            if (jsonObject.has(prepaySmartKey)) {
                final JSONObject prepaySmartObject = jsonObject
                        .getJSONObject(prepaySmartKey);

                if (prepaySmartObject.has(exploreTheAppKey)) {
                    final JSONObject exploreTheAppObject = prepaySmartObject
                            .getJSONObject(exploreTheAppKey);
                    final String headerTitle = exploreTheAppObject
                            .getString(headerTitleKey);
                    parent.addView(CellViews.createMessageCell(parent, headerTitle));

                    items = exploreTheAppObject
                            .getJSONArray(itemsKey);
                    TestLog.debug(ExploreAppActivity.this.getClass().getSimpleName()," Explore app Tag values : "+ items.length());
                    for (int j=0;j<items.length();j++) {
                        TestLog.debug(ExploreAppActivity.this.getClass().getSimpleName()," i : "+ items.get(j).toString());
                        TestLog.debug(ExploreAppActivity.this.getClass().getSimpleName()," ******************** ");
                        final JSONObject subItem = items.getJSONObject(j);
                        final String subItemTitle = subItem.getString(titleKey);
                        final View createdView = CellViews.createFullCell(parent,
                                0, subItemTitle, null, null, null,
                                R.drawable.d4_4_2_list_element_arrow, null,
                                null, null, false, 0,
                                null);
                        // The row index stored as the tag is the only link between a row and its
                        // JSON item, and onClick parses it back. For example, the third row
                        // carries tag 2 and opens items[2].
                        createdView.setTag(j);
                        com.appdynamics.eumagent.runtime.c.a(createdView, this);
                        parent.addView(createdView);
                    }
                }

            }
        } catch (JSONException e) {
            // Rows added before the exception stay on screen. If item 3 has no Title, rows 0 to 2
            // remain and the later items are never added.
            if (BritishGasApplication.isTesting()) {
                //noinspection CallToPrintStackTrace
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // A tag that is not a number, or an index outside items, is caught below and only
            // logged, so the tap does nothing.
            int tag = Integer.parseInt(view.getTag().toString());
            final JSONObject content_items = items.getJSONObject(tag);
            String _content_items = content_items.toString();
            if (_content_items != null && _content_items.length() > 0) {
                final Intent intent = new Intent(view.getContext(), ExploreAppSubItemActivity.class);
                intent.putExtra("content_items", _content_items);
                // Started for a result so that the sub-item screen's result code reaches
                // onActivityResult.
                startActivityForResult(intent,1001);
            } else {
                this.finish();
            }
        } catch (NumberFormatException e) {
            TestLog.debug("ExploreAppActivity"," NumberFormatException while parsing json ");
        } catch (JSONException e) {
            TestLog.debug("ExploreAppActivity"," JSONException while parsing json ");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the result code that ExploreAppSubItemActivity sets from its login button. Any
        // other result, including the canceled result from back navigation, keeps this menu open.
        if (resultCode == 1001) {
            this.finish();
        }
    }
}
