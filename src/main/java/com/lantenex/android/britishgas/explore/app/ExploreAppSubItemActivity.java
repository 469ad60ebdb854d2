/*
 * Shows one Explore the App topic as a swipeable carousel. onCreateActivity reads the topic's JSON
 * from the content_items extra, turns each SubItems entry into an ExploreAppSubItem and hands the
 * list to ExploreAppPagerAdapter. A page-change listener then moves the bubble tracker, tracks the
 * page and shows the login button only on the last page. Pressing that button sets result code
 * 1001 and finishes, which ExploreAppActivity takes as its signal to finish too.
 */
package com.lantenex.android.britishgas.explore.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.BubbleTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreAppSubItemActivity extends BritishGasBaseActivity {

    private List<ExploreAppSubItem> subItems;
    private ExploreAppPagerAdapter adapter;
    private ExploreAppCustomViewPager pager;
    private String contentJson;
    private Context context;
    private BubbleTracker bubbleTracker;
    private Button loginButton;

    private final String subItemsKey = "SubItems";
    private final String titleKey = "Title";
    private final String subtitleKey = "Subtitle";
    private final String imageUrlKey = "ImageUrl";


    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        context = this;

        if (getIntent().hasExtra("content_items")) {
            contentJson = getIntent().getStringExtra("content_items");
        }

        setContentView(R.layout.explore_app_subitems_layout);
        pager = (ExploreAppCustomViewPager) findViewById(R.id.subItemsViewPager);
        bubbleTracker = (BubbleTracker) findViewById(R.id.carouselBubbleTracker);
        loginButton = (Button) findViewById(R.id.loginButtonId);

        com.appdynamics.eumagent.runtime.c.a(loginButton, new LoginClickListener());

        loginButton.setVisibility(View.GONE);

        TestLog.debug (ExploreAppSubItemActivity.this.getClass().getSimpleName(), " ****** Content ********* : "+ contentJson);

        // Without content, the screen stays as inflated: no adapter, a hidden login button and the
        // tracker in its layout state.
        if (contentJson == null || contentJson.length() == 0) {
            return;
        }

        TestLog.debug (ExploreAppSubItemActivity.this.getClass().getSimpleName(), " Content : "+ contentJson);

        try {
            JSONObject contentObject = new JSONObject(contentJson);
            subItems = new ArrayList<>();

            // A missing SubItems key leaves the list empty, so the pager gets an adapter with no
            // pages.
            if (contentObject.has(subItemsKey)) {

                final JSONArray jsonArray  = contentObject.getJSONArray(subItemsKey);
                int length = jsonArray.length();
                for (int i=0;i < length; i++) {

                    /* Get the json array object at the index */
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    /* Create the subItem list Item */
                    ExploreAppSubItem subItem = new ExploreAppSubItem();
                    // Any entry lacking Title, Subtitle or ImageUrl throws and skips all the setup
                    // below. No adapter is set and the login button stays hidden.
                    subItem.setTitle(jsonObject.getString(titleKey));
                    subItem.setSubtitle(jsonObject.getString(subtitleKey));
                    subItem.setImageUrl(jsonObject.getString(imageUrlKey));

                    /* Assign the current subItem object to the correct index in the subItems list */
                    subItems.add(i, subItem);
                }

            }

            /* Initialise and populate the view pager */
            adapter = new ExploreAppPagerAdapter(this, subItems);
            pager.setAdapter(adapter);
            pager.setCurrentItem(0);



            //Track the current 1st view in every navigation within sub items.
            if (!subItems.isEmpty()) {
                // The listener is attached only after setCurrentItem(0), so the first page is
                // tracked here rather than in onPageSelected.
                OmnitureTracker.trackPage(context,context.getString( R.string.explore_app_subitem)+" "+subItems.get(0).getTitle(),getString(R.string.prepay_smart_app_area));
            }

            // A limit equal to the page count keeps every page alive once it is built, so swiping
            // back does not recreate carousel views or reload their images. For four items the
            // limit is four.
            pager.setOffscreenPageLimit(subItems.size());
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The indicator step follows the page position. For example, position 4 gives
                    // 4 + 1 = step 5.
                    if (bubbleTracker != null) {
                        bubbleTracker.setCurrentStep(position+1);
                    }

                    // Only the final page shows the login button. With three items, position 2 is
                    // the last page and reveals it, while positions 0 and 1 hide it.
                    if (position+1 == subItems.size()) {
                        loginButton.setVisibility(View.VISIBLE);
                    } else {
                        loginButton.setVisibility(View.GONE);
                    }

                    OmnitureTracker.trackPage(context,context.getString( R.string.explore_app_subitem)+" "+subItems.get(position).getTitle(),getString(R.string.prepay_smart_app_area));
                }
            });

            // Configure bubble tracker
            if (subItems.size() > 1) {
                bubbleTracker.setVisibility(View.VISIBLE);
                bubbleTracker.setStepCount(subItems.size());
            } else {
                // With one page or none, no page change can occur, so onPageSelected never reveals
                // the login button and it is shown here at once. The tracker is made INVISIBLE,
                // which keeps its layout space.
                loginButton.setVisibility(View.VISIBLE);
                bubbleTracker.setVisibility(View.INVISIBLE);
            }

        } catch (JSONException e) {
            if (BritishGasApplication.isTesting()) {
                //noinspection CallToPrintStackTrace
                e.printStackTrace();
            }
        }
    }

    /* Login button click */
    private final class LoginClickListener implements View.OnClickListener {

        public final void onClick(View v) {

            final int id = v.getId();

            // The listener is attached only to the login button, but it still checks the id before
            // finishing with result code 1001.
            if (id == R.id.loginButtonId) {
                setResult(1001);
                finish();
            }
        }
    }
}
