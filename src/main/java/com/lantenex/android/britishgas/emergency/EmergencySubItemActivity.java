/*
 * Shows the sub items of one emergency element. The intent carries the whole emergency list as
 * JSON strings plus the tapped element's index as view_tag, and populateSubItems parses that
 * element's SubItems array into cells. Each sub item's JSON is kept in subItemJson at its index,
 * the same number used as the view or button tag, so onClick can find it and open a call popup for
 * its Number. The header and popup titles come from the oneOffRepairsTitle extra, while the
 * forwarded title/caption map drives tracking and the dynoRod header image.
 */
package com.lantenex.android.britishgas.emergency;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the sub items in the emergency contact.
 * 
 *
 */
public class EmergencySubItemActivity extends BritishGasBaseActivity implements View.OnClickListener {

    /**
     * A map holding the title caption details for each sub item.
     */

    private HashMap<String, String> extras = new HashMap<String, String>();

    /**
     * Holds JSON objects for displaying the emergency sub items.
     */
    private static ArrayList<String> subItemJson;

    /**
     * Holds the JSON structured emergency response items.
     */

    private ArrayList<String> emergencyItems;

    /**
     * The sub items title and caption for the title in the view and item title
     * and caption respectively.
     */

    private String subItemsTitle = null, subItemsCaption = null, itemTitle = null, itemCaption = null;

    /**
     * The tag on the view when clicked which will determine the corresponding
     * sub items to be displayed
     */
    private String viewTag;

    /**
     * Number of the last sub item read, null when it has none.
     */

    private String itemNumber;

    /**
     * Title key value constant.
     */
    private final String titleKey = "Title";

    /**
     * Number key value constant.
     */
    private final String numberKey = "Number";

    /**
     * Caption key value constant.
     */
    private final String captionKey = "Caption";

    /**
     * Subs items key value constant.
     */
    private final String subItemsKey = "SubItems";

    /**
     * Flag to indicate if accessed from login page.
     */
    private boolean loginPage = false;

    /**
     * The title tile of the page.
     */
    private String oneOffRepairsTitle;

    /**
     * Sets the view from the XML and gets the JSON object with SubItems tag
     * from the JSON file.
     */
    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        // subItemJson is static, so it is reset here, before population, to keep indices from an
        // earlier instance out of this screen.
        super.onCreateActivity(savedInstanceState);
        extras.clear();
        emergencyItems = new ArrayList<String>();
        subItemJson = new ArrayList<String>();

        if (getIntent().hasExtra("login_page_tile_identifier")) {
            loginPage = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }
        setContentView(R.layout.emergency_list);
        if (getIntent().hasExtra("view_tag")) {
            viewTag = getIntent().getStringExtra("view_tag");
            TestLog.debug("EmergencySubItemActivity", " ***** View Tag ****** " + viewTag);
        }
        if (getIntent().hasExtra("hashmap")) {
            // The map from EmergencyActivity holds SubItemsTitle and SubItemsCaption; either may
            // be absent if the parent lacked Title or Caption.
            extras = (HashMap<String, String>) getIntent().getSerializableExtra("hashmap");
            subItemsTitle = extras.get("SubItemsTitle");
            subItemsCaption = extras.get("SubItemsCaption");
        }
        if (getIntent().hasExtra("sub_item_object")) {
            emergencyItems = getIntent().getStringArrayListExtra("sub_item_object");
        }
        if (getIntent().hasExtra("oneOffRepairsTitle")) {
            oneOffRepairsTitle = getIntent().getStringExtra("oneOffRepairsTitle");
        }
        if (loginPage) {
            TestLog.debug("EmergencySubItemActivity", " Login page : " + loginPage);
            final StandardView standardView = (StandardView) findViewById(R.id.view);
            standardView.hideFooterSlider(); // Hide footer slider.
        }

        final TextView title = (TextView) findViewById(R.id.titleTextView);
        // The header shows the forwarded one-off repairs title, not the tapped item's own title.
        title.setText(oneOffRepairsTitle);
		
        // When the parent title equals the dynoRod string, the text title is hidden and the
        // dyno_title image is shown instead.
        if (subItemsTitle != null && subItemsTitle.equals(getString(R.string.dynoRod))) {
            title.setVisibility(View.GONE);
            ImageView dynoIcon=(ImageView)findViewById(R.id.dyno_title);
            dynoIcon.setVisibility(View.VISIBLE);
        }

        // This must run after the intent is read, as it needs viewTag and emergencyItems.
        populateSubItems();
    }

    @Override
    public final void trackScreen() {
        // Only a parent title equal to the electrical emergencies string, ignoring case, is
        // tracked as a page.
        if (subItemsTitle.equalsIgnoreCase(getString(R.string.electrical_emergencies))) {
            OmnitureTracker.trackPage(this, getString(R.string.emergency_electrical_list),
                    getString(R.string.in_an_emergency));
        }
    }

    /**
     * Populates the view with the data in the JSON String array.
     * 
     */

    private void populateSubItems() {
        final ViewGroup layout = (ViewGroup) findViewById(R.id.list);
        String number = "";
        int resourceId;

        // viewTag is the parent's index as text; for "1", emergencyItems index 1 is parsed. An
        // element without SubItems produces no cells.
        final String json = emergencyItems.get(Integer.parseInt(viewTag));
        try {
            final JSONObject obj = new JSONObject(json);
            if (obj.has(subItemsKey)) {
                final JSONArray array = obj.getJSONArray(subItemsKey);

                for (int j = 0; j < array.length(); j++) {
                    final JSONObject subItemObj = array.getJSONObject(j);
                    // Index j here matches the tag set below, which is how onClick maps a tap back
                    // to this object.
                    subItemJson.add(j, subItemObj.toString());

                    itemTitle = JsonContentHelper.optString(subItemObj, titleKey, "");
                    number = JsonContentHelper.optString(subItemObj, numberKey, "");
                    itemCaption = JsonContentHelper.optString(subItemObj, captionKey, "");
                    // A null or whitespace-only number yields the arrow drawable and a null
                    // itemNumber; any other number yields drawable 0 and is shown on the cell.
                    resourceId = number != null && !number.trim().equalsIgnoreCase("") ? 0
                            : R.drawable.d4_4_2_list_element_arrow;
                    itemNumber = number != null && !number.trim().equalsIgnoreCase("") ? number : null;
                    final View view = CellViews.createCellWithButton(layout, itemTitle, null, itemCaption, resourceId,
                            itemNumber);
                    // Cells without a number are tagged on the whole view, and numbered cells on
                    // their standardButton; either way the tag is j, for example 0 for the first
                    // sub item.
                    if (itemNumber == null) {
                        view.setTag(j);
                        c.a(view, EmergencySubItemActivity.this);
                    } else {
                        final Button button = (Button) view.findViewById(R.id.standardButton);
                        button.setTag(j);
                        c.a(button, EmergencySubItemActivity.this);
                    }
                    layout.addView(view);
                }

            }
        } catch (final JSONException e) {
            // A parse failure keeps cells already added; the stack trace is printed only when
            // BritishGasApplication.isTesting() is true.
            if (BritishGasApplication.isTesting()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onClick method to dial the number selected.
     */
    @Override
    public void onClick(final View clickedView) {

        if (CommonUtils.hasTelephony(this)) {
            // The tracking id uses the parent title from the forwarded map, not the tapped sub
            // item's title.
            final String trackingId = getString(R.string.emergency_dash) + " " + subItemsTitle + " "
                    + getString(R.string.emergency_dash_dialog);
            OmnitureTracker.trackLink(EmergencySubItemActivity.this, trackingId, getString(R.string.in_an_emergency),
                    trackingId, PropertiesHelper.getBooleanProperty(Values.LOGGED_IN, false));

            String cap = "";
            String num = "";

            // The tag's toString gives back index j, so a tap on the third sub item reads
            // subItemJson index 2. Caption and number default to empty when their keys are missing
            // or parsing fails.
            final String json = subItemJson.get(Integer.parseInt(clickedView.getTag().toString()));

            try {
                final JSONObject obj = new JSONObject(json);
                final String itemTitleLocal = obj.has(titleKey) ? obj.getString(titleKey) : "";
                cap = obj.has(captionKey) ? obj.getString(captionKey) : "";
                num = obj.has(numberKey) ? obj.getString(numberKey) : "";

            } catch (final JSONException e) {
                // NOP
            }

            final String uri = "tel:" + num;
            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
            // The popup title is the forwarded one-off repairs title, paired with the sub item's
            // caption and number.
            PopupDialogs.showCallPopup(EmergencySubItemActivity.this, oneOffRepairsTitle, cap, num, intent);

        } else { // Not supporting Call feature
            // Without telephony, the same version split as the other emergency screens applies: a
            // not-available popup before Marshmallow, and the call permission overlay after.
            if (CommonUtils.isPreMarshmallow()) {
                PopupDialogs.showSimplePopup(this, getString(R.string.contact_us_message_details_title),
                        getString(R.string.call_not_available), getString(R.string.popup_ok_button));
            } else {
                PopupDialogs.showPermissionPopup(getString(R.string.permission_info_overlay_title), this,
                        getString(R.string.permission_info_overlay_message_call));
            }
        }
    }
}
