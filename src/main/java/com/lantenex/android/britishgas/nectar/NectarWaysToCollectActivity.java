/*
 * Top-level list of ways to collect points. The JSON comes from the json_content_param extra, or
 * otherwise from a DataLoadTask that is handed this activity as its ResultCallback.
 * loadWaysToCollect then reads the waysToCollectKey array inside the nectarKey object, stores each
 * entry's JSON string in items at its index, and adds one tappable cell tagged with that index.
 * onClick checks whether any of the tapped entry's SubItems has SubItems of its own. If so it
 * opens the second-level list, otherwise the detail screen, passing the whole items list and the
 * tag either way.
 */
package com.lantenex.android.britishgas.nectar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.DataLoadTask;
import com.lantenex.android.britishgas.util.ResultCallback;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ways to get nectar activity class for first level
 *
 */
public class NectarWaysToCollectActivity extends BritishGasBaseActivity implements View.OnClickListener, ResultCallback {

    /**
     * Progress bar
     */
    private View progressBar;
    /**
     * Nectar key
     */
    private final String nectarKey = "Nectar";

    /**
     * Ways to collect key
     */
    private final String waysToCollectKey = "WaysToCollectPoints";

    /**
     * Title key
     */
    private final String titleKey = "Title";

    /**
     * Sub items key
     */
    private final String subItemsKey = "SubItems";

    /**
     * Current json item
     */
    private static JSONObject currentItem;

    /**
     * Stores array of ways to collect
     */
    private static JSONArray waysToCollectArray;

    /**
     * Static, so all instances share it. Each onCreateActivity replaces it with an empty list
     * before any cells are built, and onClick indexes it by cell tag.
     */
    private static ArrayList<String> items;

    /**
     * Cleared and then set by onClick from the tapped entry. Being static, it persists between
     * clicks and instances.
     */
    private static boolean hasSubItems;

    private String jsonContent = "";

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // Replaced before loading so indexes 0 to n-1 line up with the tags of the cells built
        // next.
        items = new ArrayList<String>();
        // Set content view
        setContentView(R.layout.nectar_ways_to_collect);

        progressBar = findViewById(R.id.progressBar);

        // A null extra means no JSON was passed, so a DataLoadTask is started with the progress
        // bar and this activity as its callback.
        if (getIntent().getStringExtra("json_content_param") != null) {
            jsonContent = getIntent().getStringExtra("json_content_param");
            loadWaysToCollect(jsonContent);
        } else {
            DataLoadTask loader = new DataLoadTask(this, progressBar);
            loader.execute("");
        }
    }

    /**
     * Tracks the page first, so the level 1 view is recorded even when parsing fails.
     */
    private void loadWaysToCollect(final String result) {
        // Omniture Reporting
        OmnitureTracker.trackPage(this, getResources().getString(R.string.nectar_summary_screen_ways_to_collect_level_1),
                getResources().getString(R.string.nectar_summary_area));

        // Finding the Parent View for the list
        ViewGroup mainView = (ViewGroup) findViewById(R.id.list);

        try {

            // A missing key at either level adds no cells and raises no error. Only malformed JSON
            // or wrongly typed values reach the catch.
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has(nectarKey)) {
                jsonObject = jsonObject.getJSONObject(nectarKey);
                if (jsonObject.has(waysToCollectKey)) {
                    waysToCollectArray = jsonObject.getJSONArray(waysToCollectKey);
                    for (int i = 0; i < waysToCollectArray.length(); i++) {
                        currentItem = waysToCollectArray.getJSONObject(i);
                        // On every pass i equals the size of items, so add(i, …) appends, and the
                        // tag i set below indexes items.
                        items.add(i, currentItem.toString());
                        // Title of the list cell
                        String title = JsonContentHelper.optString(currentItem, titleKey, "");
                        View waysToCollect = CellViews.createCellWithButton(mainView, title,
                                null, null, R.drawable.d4_4_2_list_element_arrow, null);
                        waysToCollect.setTag(i);
                        InstrumentationCallbacks.setOnClickListenerCalled(waysToCollect, this);
                        mainView.addView(waysToCollect);
                    }
                }
            }

        } catch (JSONException e) {
            // Cells built before a failing entry stay on screen, and nothing is logged.
            return;
        }

    }

    @Override
    public void onClick(final View view) {

        TestLog.debug("NectarWaysToCollectActivity", " Get view tag : " + view.getTag().toString());
        TestLog.debug("NectarWaysToCollectActivity", " Array Length : " + items.size());
        // The tag is the Integer index set in loadWaysToCollect, turned into text and parsed back
        // here.
        String viewItem = items.get(Integer.parseInt(view.getTag().toString()));
        // Reset first, because the static value could otherwise carry a result from an earlier
        // click on any instance.
        hasSubItems = false;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(viewItem);
            if (jsonObject.has(subItemsKey)) {
                final JSONArray subItemsArray = jsonObject.getJSONArray(subItemsKey);
                // The first sub-item with its own SubItems sets hasSubItems and ends the scan. With
                // no SubItems, or an empty array, it stays false.
                for (int k = 0; k < subItemsArray.length(); k++) {

                    JSONObject subItem = subItemsArray.getJSONObject(k);

                    if (subItem.has(subItemsKey)) {
                        TestLog.debug("NectarWaysToCollectActivity", " View Tag has Subitems : " + view.getTag().toString());
                        hasSubItems = true;
                        break;
                    } else {
                        TestLog.debug("NectarWaysToCollectActivity", " View Tag does not have Subitems : " + view.getTag().toString());
                        hasSubItems = false;
                    }
                }
            }

        } catch (final JSONException jsonException) {
            if (BritishGasApplication.isTesting()) {
                jsonException.printStackTrace();
            }
        }

        // Example: an entry with SubItems [{Title:A},{Title:B,SubItems:[…]}] opens the
        // second-level list. An entry whose SubItems have no nested SubItems, or that has no
        // SubItems at all, opens the detail screen directly with flag "false".
        if (hasSubItems) {
            Intent subItemLevel2 = new Intent(this, NectarCollectSubItemTwoActivity.class);
            // Both targets receive the full items list and read the entry at the tag's index
            // themselves.
            subItemLevel2.putExtra("sub_item_object", items);
            subItemLevel2.putExtra("view_tag", view.getTag().toString());
            startActivityForResult(subItemLevel2, 2);
        } else {
            Intent subItemLevel1 = new Intent(this, NectarCollectSubItemOneActivity.class);
            subItemLevel1.putExtra("view_tag_intent_param", view.getTag().toString());
            subItemLevel1.putExtra("sub_item_2_intent_param", "false");
            subItemLevel1.putExtra("sub_item_object", items);
            startActivityForResult(subItemLevel1, 2);
        }
    }

    @Override
    public final void onResult(final String result) {
        // Feeds the loaded string into the same path as the intent extra. loadWaysToCollect adds
        // views, so this must run on the UI thread.
        loadWaysToCollect(result);
    }

}
