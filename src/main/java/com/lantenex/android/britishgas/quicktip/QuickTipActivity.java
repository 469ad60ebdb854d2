/*
 * Shows a swipeable set of quick tips for one screen and, when the user goes back, sets a static
 * flag on that screen. onCreateActivity reads the QuickTipModule from the "quicktipKey" intent
 * extra and starts a DataLoadTask with this activity as its ResultCallback. onResult then sets the
 * layout and follows the JSON from "PrepaySmart" to "QuickTip" to the array named by the module's
 * string-resource tag. It hands the parsed tips to a QuickTipPagerAdapter. Both onResult and
 * onBackPressed switch on the module set in onCreateActivity.
 */
package com.lantenex.android.britishgas.quicktip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.explore.app.ExploreAppCustomViewPager;
import com.lantenex.android.britishgas.prepay.topup.PrepayAddPaymentCardActivity;
import com.lantenex.android.britishgas.prepay.topup.PrepayTopupActivity;
import com.lantenex.android.britishgas.prepay.topup.PrepayYourDefaultCardActivity;
import com.lantenex.android.britishgas.prepay.topup.SavedPaymentCardsActivity;
import com.lantenex.android.britishgas.prepay.topup.gift.GiftTopUpActivity;
import com.lantenex.android.britishgas.prepay.topup.gift.GiftTopUpDetailsActivity;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.DataLoadTask;
import com.lantenex.android.britishgas.util.ResultCallback;
import com.lantenex.android.britishgas.view.BubbleTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickTipActivity extends BritishGasBaseActivity implements
		ResultCallback {

	private ExploreAppCustomViewPager viewPager;
	private QuickTipPagerAdapter adapter;
	private QuickTipModule quickTipModule;
	private List<QuickTip> quickTips;
	BubbleTracker bubbleTracker;
	private View progressBar;

	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		// Kept before the super call, because Android only accepts window features requested
		// before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreateActivity(savedInstanceState);
		
		new DataLoadTask(this, progressBar).execute("");
		
		// Without the intent or the extra, the method returns here and quickTipModule stays unset.
		if (getIntent() == null || getIntent().getSerializableExtra("quicktipKey") == null) {
			return;
		}

		quickTipModule = (QuickTipModule) getIntent().getSerializableExtra("quicktipKey");

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		TestLog.debug("", " Back Pressed 1 ");
	
		// Flags the screen that opened the tips; MASTER_SWITCH and any other value set no flag.
		switch (quickTipModule) {

		case TOP_UP_MAIN:
			PrepayTopupActivity.quickTipVisible = true;
			break;
		case TOP_UP_DEFAULT_CARD:
			PrepayYourDefaultCardActivity.quickTipShown = true;
			break;
		case TOP_UP_SAVED_CARD:
			SavedPaymentCardsActivity.showQuickTip = true;
			break;
		case ADD_CARD_SCREEN:
			 PrepayAddPaymentCardActivity.quickTipDismissed = true;
			break;
		case GIFT_TOP_UP_FUEL_TYPE_SCREEN:
			GiftTopUpActivity.quickTipShown = true;
			break;
		case GIFT_TOP_UP_DETAILS_SCREEN:
			GiftTopUpDetailsActivity.quickTipShown = true;
			break;
		default:
			break;
		}
		setResult(2);
		finish();

	}

	/**
	 * Appends each object in the array stored under quickTipModule to the quickTips field and
	 * returns that same list. A missing key leaves the list as it was. A JSONException stops the
	 * loop but keeps the tips already added: a 3-element array whose second element lacks "Title"
	 * yields one tip. Stack traces print only when testing.
	 */
	private List<QuickTip> parseQuickTips(JSONObject quickTipJSON,
			String quickTipModule) {
		if (quickTipJSON.has(quickTipModule)) {
			try {
				JSONArray tipJSONArray = quickTipJSON
						.getJSONArray(quickTipModule);
				int tipJSONArrayLength = tipJSONArray.length();
				for (int i = 0; i < tipJSONArrayLength; i++) {
					JSONObject jsonObject = tipJSONArray.getJSONObject(i);
					TestLog.debug("", " Quick Tip json 2 : " + jsonObject.toString());
					QuickTip quickTip = new QuickTip();
					quickTip.setTitle(jsonObject.getString("Title"));
					quickTip.setImageUrl(jsonObject.getString("ImageUrl"));
					// add(i, ...) works as an append because onResult creates a fresh empty list
					// just before this call and i rises by one each pass.
					quickTips.add(i, quickTip);
				}
			} catch (JSONException exp) {
				if (BritishGasApplication.isTesting()) {
					exp.printStackTrace();
				}
			}
		}
		return quickTips;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the screen from the loaded JSON text, and looks up views here because the content
	 * view is first set in this method. If "PrepaySmart" or its "QuickTip" object is missing, no
	 * adapter is set. Malformed JSON is handled the same way.
	 */
	@Override
	public final void onResult(String result) {
		setContentView(R.layout.quick_tip_layout);
		progressBar = findViewById(R.id.progressBar);
		viewPager = (ExploreAppCustomViewPager) findViewById(R.id.subItemsViewPager);
		bubbleTracker = (BubbleTracker) findViewById(R.id.carouselBubbleTracker);
		TestLog.debug("", " Quick Tip json jsonContent : " + result);
		String quickTipModuleName = "";
		try {
			JSONObject jsonObj = new JSONObject(result);
			quickTips = new ArrayList<QuickTip>();
			if (jsonObj.has("PrepaySmart")) {
				JSONObject quickTipObject = jsonObj
						.getJSONObject("PrepaySmart");
				if (quickTipObject.has("QuickTip")) {
					quickTipObject = quickTipObject
							.getJSONObject("QuickTip");
					TestLog.debug("", " Quick Tip json 1 : " + quickTipObject.toString());
					// Maps the module to its screen's JSON key through string resources;
					// MASTER_SWITCH leaves the name at its initial value.
					switch (quickTipModule) {
					case TOP_UP_MAIN:
						quickTipModuleName = getString(R.string.quick_tip_topup_screen_tag);
						break;
					case TOP_UP_DEFAULT_CARD:
						quickTipModuleName = getString(R.string.quick_tip_default_screen_tag);
						break;
					case TOP_UP_SAVED_CARD:
						quickTipModuleName = getString(R.string.quick_tip_savedcard_screen_tag);
						break;
					case ADD_CARD_SCREEN:
						quickTipModuleName = getString(R.string.quick_tip_newcard_screen_tag);
						break;
					case GIFT_TOP_UP_FUEL_TYPE_SCREEN:
						quickTipModuleName = getString(R.string.quick_tip_gift_fueltype_screen_tag);
						break;
					case GIFT_TOP_UP_DETAILS_SCREEN:
						quickTipModuleName = getString(R.string.quick_tip_gift_details_screen_tag);
						break;
					default:
						break;
					}
					quickTips = parseQuickTips(quickTipObject,
							quickTipModuleName);
					adapter = new QuickTipPagerAdapter(this, quickTips,
							quickTipModule);
					viewPager.setAdapter(adapter);
					viewPager.setCurrentItem(0);
					// With one tip or none, the bubble tracker is hidden. With more, for example
					// four, the pager keeps all four pages built and the tracker shows four steps.
					if (quickTips.size() > 1) {
						viewPager.setOffscreenPageLimit(quickTips.size());
						viewPager
								.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
									@Override
									public void onPageSelected(int position) {
										// Bubble steps are numbered from 1, one per page
										bubbleTracker
												.setCurrentStep(position + 1);
									}

								});
						bubbleTracker.setVisibility(View.VISIBLE);
						bubbleTracker.setStepCount(quickTips.size());
					} else {
						bubbleTracker.setVisibility(View.GONE);
					}
				}
			}
		} catch (JSONException exp) {
			if (BritishGasApplication.isTesting()) {
				exp.printStackTrace();
			}
		}
	}
}
