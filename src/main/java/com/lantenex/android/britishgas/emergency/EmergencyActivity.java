/*
 * Builds a list of emergency cells from the JSON string given to onResult, keeping each element of
 * its Emergency array as a string in emergencyItems so that a cell's tag, its array index, finds
 * the same element on click. Tapping an element with SubItems opens EmergencySubItemActivity with
 * the whole list and that index. Tapping any other element's button shows a call popup for its
 * Number, or a not-available or permission popup when CommonUtils.hasTelephony is false. The
 * login-page flag from the intent hides the footer slider and is forwarded to the sub-item screen.
 */
package com.lantenex.android.britishgas.emergency;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.DataLoadTask;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.ResultCallback;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Emergency activity to display the details regarding emergency
 */
public class EmergencyActivity extends BritishGasBaseActivity implements View.OnClickListener, ResultCallback {
    /**
     * Logging tag for logs to be identified.
     */
    private static final String logTag = EmergencyActivity.class.getSimpleName();

    /**
     * EMERGENCY key value constant.
     */
    private final String emergencyKey = "Emergency";
    /**
     * TITLE key value constant.
     */
    private final String titleKey = "Title";
    /**
     * NUMBER key value constant.
     */
    private final String numberKey = "Number";
    /**
     * CAPTION key value constant.
     */
    private final String captionKey = "Caption";

    /**
     * SUB_ITEMS key value constant.
     */
    private final String subItemsKey = "SubItems";
    /**
     * SUB_ITEMS_TITLE key value constant.
     */
    private final String subItemsTitleKey = "SubItemsTitle";
    /**
     * SUB_ITEMS_CAPTION key value constant.
     */
    private final String subItemsCaptionKey = "SubItemsCaption";

    /**
     * Holds the JSON structured emergency response items.
     */

    private static ArrayList<String> emergencyItems;

    /**
     * Flag for checking if the click corresponds to a view having sub item in
     * it.
     */
    private static boolean hasSubItems = false;

    /**
     * Flag to indicate if accessed from login page.
     */

    private boolean loginPage = false;

    /**
     * variable to hold the value of the one off repair needed title description
     */
    private String oneOffRepairsTitle;

    /**
     * Progress view shown while the content is loaded.
     */
    private View progressView;

    /**
     * Title, caption and number of the last item read from the JSON content.
     */
    private String itemTitle;
    private String itemCaption;
    private String itemNumber;

    /**
     * Sets the view from the XML with the help of DataLoadTask.
     */
    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        if (getIntent().hasExtra("login_page_tile_identifier")) {
            loginPage = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }

        // emergencyItems is static and shared by all instances, so it is replaced here, before any
        // cells exist, so that the indices used as tags start at 0 for this screen.
        emergencyItems = new ArrayList<String>();
        setContentView(R.layout.emergency);

        // The footer slider is hidden only when the screen was opened from the login page tile.
        if (loginPage) {
            TestLog.debug(logTag, " Login page : " + loginPage);
            final StandardView standardView = (StandardView) findViewById(R.id.view);
            standardView.hideFooterSlider(); // Hide footer slider.
        }
        progressView = findViewById(R.id.progressBar);
        new DataLoadTask(this, progressView).execute("");
        trackLaunch();
    }

    private void trackLaunch() {
        // Tracks a shortcut launch only when the shortcut_identifier extra is present and true;
        // otherwise nothing is recorded.
        if (getIntent().hasExtra("shortcut_identifier")) {
            final boolean shortcut_identifier = getIntent().getBooleanExtra("shortcut_identifier", false);
            if (shortcut_identifier) {
                OmnitureTracker.trackLabel(this, getString(R.string.analytics_shortcut_inanemergency));
            }
        }
    }

    /**
     * onClick method to provide call.
     */
    @Override
    public void onClick(final View v) {
        // The tag is the Integer index set in onResult, so toString then parseInt recovers it; a
        // tag of 2 parses emergencyItems index 2. Title and Caption are copied under the
        // SubItemsTitle and SubItemsCaption keys, which both the sub-item screen and the call
        // popup below read back.
        final HashMap<String, String> extras = new HashMap<String, String>();
        extras.clear();
        String number = "";

        final String itemJson = emergencyItems.get(Integer.parseInt(v.getTag().toString()));

        try {
            final JSONObject obj = new JSONObject(itemJson);
            if (obj.has(titleKey)) {
                extras.put(subItemsTitleKey, obj.getString(titleKey));
            }
            if (obj.has(captionKey)) {
                extras.put(subItemsCaptionKey, obj.getString(captionKey));
            }

            if (obj.has(numberKey)) {
                number = obj.getString(numberKey);
            }
            // The static hasSubItems flag decides below whether the click opens the sub-item
            // screen or the call popup.
            if (obj.has(subItemsKey)) {
                hasSubItems = true;
            } else {
                hasSubItems = false;
            }

        } catch (final JSONException e) {

        }
        if (hasSubItems) {
            final Intent intent = new Intent(this, EmergencySubItemActivity.class);
            intent.putExtra("sub_item_object", emergencyItems);
            intent.putExtra("hashmap", extras);
            intent.putExtra("view_tag", v.getTag().toString());
            intent.putExtra("login_page_tile_identifier", loginPage);
            // The one-off repairs title is forwarded only when onResult found a matching item; the
            // sub-item screen uses it as its header and as its call popup title.
            if (null != oneOffRepairsTitle && oneOffRepairsTitle.length() > 0) {
                intent.putExtra("oneOffRepairsTitle", oneOffRepairsTitle);
            }
            startActivityForResult(intent, 2);

        } else {

            if (CommonUtils.hasTelephony(this)) {
                // The tracking id joins the dash string, the item title and the dialog string with
                // spaces.
                final String trackingId = getString(R.string.emergency_dash) + " " + extras.get("SubItemsTitle")
                        + " " + getString(R.string.emergency_dash_dialog);
                OmnitureTracker.trackLink(this, trackingId, getString(R.string.in_an_emergency), trackingId, PropertiesHelper.getBooleanProperty(Values.LOGGED_IN, false));
                final String uri = "tel:" + number;
                final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                PopupDialogs.showCallPopup(this, Html.fromHtml(extras.get("SubItemsTitle")),
                        extras.get("SubItemsCaption"), number, intent);
            } else {
                // Without telephony, pre-Marshmallow devices get a plain call-not-available popup,
                // while newer ones get the permission overlay with the call message.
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

    @Override
    public final void onResult(final String result) {
        // Element i of the Emergency array is stored at index i and becomes one cell, and missing
        // keys read as empty strings through JsonContentHelper.optString. A result without the
        // Emergency key adds nothing, and a JSONException ends the loop while keeping cells
        // already added.
        TestLog.debug(logTag, " JSON Content : " + result);

        final ViewGroup layout = (ViewGroup) findViewById(R.id.list);

        try {
            final JSONObject obj = new JSONObject(result);
            if (obj.has(emergencyKey)) {
                final JSONArray array = obj.getJSONArray(emergencyKey);
                for (int i = 0, size = array.length(); i < size; i++) {
                    final JSONObject emergencyObj = array.getJSONObject(i);
                    emergencyItems.add(i, emergencyObj.toString());

                    itemTitle = JsonContentHelper.optString(emergencyObj, titleKey, "");
                    // Matching ignores case, so ONE OFF REPAIRS also counts; if several elements
                    // match, the last one is kept.
                    if (itemTitle.equalsIgnoreCase("One off repairs")) {
                        oneOffRepairsTitle = itemTitle;
                    }
                    String number = JsonContentHelper.optString(emergencyObj, numberKey, "");
                    itemCaption = JsonContentHelper.optString(emergencyObj, captionKey, "");
                    // A blank or whitespace-only number becomes null, so the cell is created
                    // without a call number.
                    if (number == null || number.trim().equalsIgnoreCase("")) {
                        number = null;
                    }
                    itemNumber = number;

                    // Elements with SubItems get an arrow cell whose whole view carries the index
                    // tag; for [A, B with SubItems], B's cell carries tag 1. Other elements get a
                    // cell showing their number, and the tag sits on its standardButton instead.
                    if (emergencyObj.has(subItemsKey)) {
                        final View view = CellViews.createCellWithButton(layout, itemTitle, null, itemCaption,
                                R.drawable.d4_4_2_list_element_arrow, null);
                        view.setTag(i);
                        c.a(view, EmergencyActivity.this);
                        layout.addView(view);

                    } else {
                        final View view = CellViews.createCellWithButton(layout, itemTitle, null, itemCaption, 0,
                                itemNumber);
                        final Button button = (Button) view.findViewById(R.id.standardButton);
                        button.setTag(i);
                        c.a(button, EmergencyActivity.this);
                        layout.addView(view);
                    }
                }
            }
        } catch (final JSONException e) {
        }
    }
}
