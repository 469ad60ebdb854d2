/*
 * Lists service offers loaded as JSON. onCreateActivity starts a DataLoadTask with this activity
 * and the progress bar. onResult reads the ServiceOffersSection object and adds a message cell
 * with its title, then one tappable cell per offer with its title, description and an asset icon.
 * Each offer cell's tag holds its index in serviceOffers, which onClick uses to send that offer's
 * JSON and title to ServiceOffersSubActivity. When the screen is opened from the login page tile,
 * the footer slider is hidden.
 */
package com.lantenex.android.britishgas.accounts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.DataLoadTask;
import com.lantenex.android.britishgas.util.JsonLayoutParser;
import com.lantenex.android.britishgas.util.ResultCallback;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.lantenex.android.britishgas.view.cells.JsonContentHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceOffersActivity extends BritishGasBaseActivity implements OnClickListener, ResultCallback {

    private LinearLayout contentLayout;
    private View progressBar;
    private StandardView standardView;
    private final String sectionKey = "ServiceOffersSection", offersKey = "ServiceOffers", titleKey = "Title", descriptionKey = "Description",
            imageNameKey = "ImageName";
    /**
     * Set in onResult and read by onClick. It is null until the data has loaded, and stays null
     * when the section has no offers array.
     */
    private JSONArray serviceOffers = null;
    private boolean fromLoginPage = false;

    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.service_offers_layout);
        progressBar = findViewById(R.id.progressBar);
        standardView = (StandardView) findViewById(R.id.view);
        contentLayout = (LinearLayout) findViewById(R.id.mainContent);
        standardView.setHeaderTitleRes(R.string.service_offers_title);

        DataLoadTask jsonReader = new DataLoadTask(this, progressBar);
        // The loaded text comes back through onResult, because this activity is the ResultCallback
        // passed to the task.
        jsonReader.execute("");
        // A missing extra leaves the flag false; only a true value hides the footer slider below.
        if (getIntent().hasExtra("login_page_tile_identifier")) {
            fromLoginPage = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }
        if (fromLoginPage) {
            TestLog.debug("ServiceOffersActivity", " Login page : " + fromLoginPage);
            StandardView standardView = (StandardView) findViewById(R.id.view);
            standardView.hideFooterSlider();
        }
    }

    @Override
    public void onClick(View view) {
        JSONObject selectedJson = null;
        try {
            // The tag set in onResult is the offer's index, so tag 2 picks serviceOffers[2]. A tag
            // that does not parse, or an index the array lacks, is caught and logged and leaves
            // the screen unchanged.
            selectedJson = serviceOffers.getJSONObject(Integer.parseInt(view.getTag().toString()));
            String contentItems = selectedJson.toString();
            String title = JsonContentHelper.optString(selectedJson, "Title", "");

            if (contentItems != null && contentItems.length() > 0) {
                OmnitureTracker.trackPage(this, getString(R.string.service_offers_page_2_part) + " " + title, getString(R.string.book_an_engineer));
                Intent intent = new Intent(this, ServiceOffersSubActivity.class);
                intent.putExtra("content_items", contentItems);
                intent.putExtra("selected_item_title", title);
                // The offer's JSON text and title go to the sub screen under request code 2.
                startActivityForResult(intent, 2);

            } else {
                finish();
            }
        } catch (NumberFormatException e) {
            TestLog.debug("ServiceOffersActivity", " NumberFormatException while parsing json ");
        } catch (JSONException e) {
            TestLog.debug("ServiceOffersActivity", " JSONException while parsing json ");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Runs with the loaded text. Output that is not a JSON object, or a section or offer of the
     * wrong type, stops building at that point. Cells already added stay, and the stack trace is
     * printed only when the application reports testing.
     */
    @Override
    public final void onResult(String output) {
        View sectionView;
        ViewGroup layout = contentLayout;
        try {
            JSONObject jsonRoot = new JSONObject(output);
            if (jsonRoot.has(sectionKey)) {

                JSONObject jsonObject = jsonRoot.getJSONObject(sectionKey);
                // The section title falls back to the service_offers_message string; the offer
                // fields below fall back to empty strings.
                String title = JsonContentHelper.optString(jsonObject, titleKey, getString(R.string.service_offers_message));
                sectionView = CellViews.createMessageCell(layout, title);
                layout.addView(sectionView);
                if (jsonObject.has(offersKey)) {
                    JSONObject selectedObject;
                    // A page view is tracked only when the section contains an offers array.
                    OmnitureTracker.trackPage(this, getString(R.string.service_offers_page_1), getString(R.string.book_an_engineer));
                    serviceOffers = jsonObject.getJSONArray(offersKey);
                    for (int i = 0; i < serviceOffers.length(); i++) {
                        selectedObject = serviceOffers.getJSONObject(i);
                        String selectedTitle = JsonContentHelper.optString(selectedObject, titleKey, "");
                        String description = JsonContentHelper.optString(selectedObject, descriptionKey, "");
                        String imageName = JsonContentHelper.optString(selectedObject, imageNameKey, "");

                        // Icons are read from assets as appliance_icons/<ImageName>.png, so an
                        // ImageName of boiler gives appliance_icons/boiler.png.
                        Bitmap drawable = JsonLayoutParser.loadAssetBitmap(this, "appliance_icons" + "/" + imageName + ".png");
                        sectionView = CellViews.createFullCell(layout, 0, selectedTitle, description, null, null,
                                R.drawable.d4_4_2_list_element_arrow, null, null, drawable, false, 0, null);

                        // setTag stores an Integer, which onClick reads back through toString and
                        // parseInt.
                        sectionView.setTag(i);
                        c.a(sectionView, this);
                        layout.addView(sectionView);
                    }
                }

            }

        } catch (JSONException e) {
            if (BritishGasApplication.isTesting())
                e.printStackTrace();
        }

    }
}
