/*
 * Shows one ways-to-collect entry as a detail screen. Three string extras drive it: the list of
 * entry JSON strings, the decimal index of the entry to show, and a flag. The chosen entry's JSON
 * is handed to JsonLayoutParser, which builds the content inside mainContent. The flag only
 * affects a debug log. The page is tracked under the level 3 screen name whichever screen opened
 * it.
 */
package com.lantenex.android.britishgas.nectar;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.NectarAccountUtils;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.JsonLayoutParser;

import java.util.ArrayList;

import org.json.JSONException;

public class NectarCollectSubItemOneActivity extends BritishGasBaseActivity {

    private LinearLayout mainContent;
    private ArrayList<String> subItems;
    private String viewTag;
    private String subItemTwoFlag;

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // Each extra is read only when present, so a missing one leaves its field null.
        if (getIntent().hasExtra("sub_item_2_intent_param")) {
            subItemTwoFlag = getIntent().getStringExtra("sub_item_2_intent_param");
        }
        if (getIntent().hasExtra("view_tag_intent_param")) {
            viewTag = getIntent().getStringExtra("view_tag_intent_param");
        }
        if (getIntent().hasExtra("sub_item_object")) {
            subItems = getIntent().getStringArrayListExtra("sub_item_object");
        }

        setContentView(R.layout.nectar_ways_to_collect_subitems);
        mainContent = (LinearLayout) findViewById(R.id.mainContent);
        TestLog.debug("NectarCollectSubItemLevel1Activity", " ****** viewItem ********* ");
        // Without view_tag_intent_param, no content is parsed and the screen shows only the bare
        // layout. The tag is the index the caller put on the tapped cell, e.g. "2" picks the third
        // string in the list.
        if (viewTag != null) {
            String viewItem = subItems.get(Integer.parseInt(viewTag));

            try {
                JsonLayoutParser.parse(mainContent, viewItem, this);
            } catch (JSONException e) {
                // A parse failure is only logged, and the screen continues to tracking.
                TestLog.error("",  "Exception parsing Ways to collect item JSON");
            }
       }

       // The first-level screen passes "false" here and the second-level screen passes "true"; a
       // missing extra leaves the value null.
       if (NectarAccountUtils.parseLoyalFlag(subItemTwoFlag)) {
            TestLog.debug("NectarCollectSubItemLevel1Activity",
                    " ***** isSubItem2 ******* " + subItemTwoFlag + " nectar_summary_screen_ways_to_collect_level_3 ");
        }

        // Omniture Reporting
        OmnitureTracker.trackPage(this, getString(R.string.nectar_summary_screen_ways_to_collect_level_3),
                getString(R.string.nectar_summary_area));
    }
}
