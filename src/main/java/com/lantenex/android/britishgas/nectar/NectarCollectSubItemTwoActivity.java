/*
 * Second-level list. From the JSON strings passed in sub_item_object it takes the entry at index
 * view_tag and adds one tappable cell for each element of that entry's SubItems array. Tapping a
 * cell opens NectarCollectSubItemOneActivity for that element. Each element's JSON is cached at
 * its array index, and each cell's tag is that same index, so the tag the detail screen receives
 * indexes the cached list, not the incoming one.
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
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NectarCollectSubItemTwoActivity extends BritishGasBaseActivity implements View.OnClickListener {

    private ArrayList<String> subItems;
    /**
     * Per instance, so each screen keeps its own items. Each onCreateActivity replaces it, and
     * onClick hands this list, not subItems, to the detail screen.
     */
    private ArrayList<String> subItemsCache;
    private String viewTag;

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        subItems = new ArrayList<String>();
        subItemsCache = new ArrayList<String>();
        // Omniture Reporting
        OmnitureTracker.trackPage(this, getString(R.string.nectar_summary_screen_ways_to_collect_level_2),
                    getString(R.string.nectar_summary_area));

        // The layout must be set before populateSubItems runs, because that method looks up
        // R.id.list in it.
        setContentView(R.layout.nectar_ways_to_collect);

        if (getIntent().hasExtra("view_tag")) {
            viewTag = getIntent().getStringExtra("view_tag");
            TestLog.debug("NectarCollectSubItemLevel2Activity", " ***** View Tag ****** " + viewTag);
        }
        if (getIntent().hasExtra("sub_item_object")) {
            subItems = getIntent().getStringArrayListExtra("sub_item_object");
        }
        // Runs only after viewTag and subItems have been read from the intent, since it indexes
        // one with the other.
        populateSubItems();
    }

    private void populateSubItems() {
        TestLog.debug("NectarCollectSubItemLevel2Activity", " ******* populateWaysToCollectSubItemsContents ********* ");
        ViewGroup mainView = (ViewGroup) findViewById(R.id.list);
        // view_tag is the decimal index the first-level screen set as the tapped cell's tag, e.g.
        // "1" selects the second entry.
        String viewItem = subItems.get(Integer.parseInt(viewTag));

        JSONObject waysToCollectSubItem;
        try {
            waysToCollectSubItem = new JSONObject(viewItem);
            // An entry without SubItems adds no cells, leaving the list empty.
            if (waysToCollectSubItem.has("SubItems")) {
                final JSONArray subItemsArray = waysToCollectSubItem.getJSONArray("SubItems");

                for (int k = 0; k < subItemsArray.length(); k++) {
                    JSONObject subItem = subItemsArray.getJSONObject(k);
                    // subItemsCache gains one element per pass, so add(k, …) appends and cache
                    // index k matches the tag k set on the cell below.
                    subItemsCache.add(k, subItem.toString());
                    // getString throws when Title is missing, which ends the loop in the catch
                    // below.
                    String title = subItem.getString("Title");
                    View subItemCell = CellViews.createCellWithButton(mainView, title,
                            null, null, R.drawable.d4_4_2_list_element_arrow, null);
                    subItemCell.setTag(k);
                    // Registering through InstrumentationCallbacks sets this activity as the
                    // cell's click listener.
                    InstrumentationCallbacks.setOnClickListenerCalled(subItemCell, this);
                    mainView.addView(subItemCell);
                }
            }
        } catch (JSONException jsonException) {
            // A bad element stops the loop, but cells already added stay on screen. The stack
            // trace is printed only in testing builds.
            if (BritishGasApplication.isTesting()) {
                jsonException.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Sends the cell's tag as the index into the cached SubItems strings, with the flag set to
        // "true". Request code 2 is the same code the first-level screen uses.
        Intent subItemLevel3 = new Intent(this, NectarCollectSubItemOneActivity.class);
        subItemLevel3.putExtra("view_tag_intent_param", view.getTag().toString());
        subItemLevel3.putExtra("sub_item_2_intent_param", "true");
        subItemLevel3.putExtra("sub_item_object", subItemsCache);
        startActivityForResult(subItemLevel3, 2);
    }
}
