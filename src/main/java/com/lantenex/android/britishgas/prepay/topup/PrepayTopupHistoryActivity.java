/*
 * Shows prepay top-up history for gas, electricity or both, as tabs tied to a swipeable pager of
 * history fragments. onCreateActivity checks the account parameters and builds one or two tabs
 * from the ids passed in and the account's type. It then creates a matching fragment per tab and
 * hands them, with the ids and SCN numbers, to the pager adapter. The tabs carry empty content,
 * the pager shows the pages, and onPageSelected and onTabChanged keep the two in step. selectedTab
 * and unselectedTab, set by updateSelectedTabs, drive refreshTabStyles, which colours both tabs
 * and shrinks their height once.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.prepay.topup.adapter.TopUpScnPagerAdapter;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PrepayTopupHistoryActivity  extends BritishGasBaseActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

	private ViewPager viewPager;
	private TopUpScnPagerAdapter pagerAdapter;
	private TabHost tabHost;
	/**
	 * Tab records keyed by their label, added alongside each tab.
	 */
	private HashMap<String, TabInfo> tabsByTag = new HashMap<String, TabInfo>();
	private static final String LOG_TAG = PrepayTopupHistoryActivity.class.getSimpleName();
	private String electricityLabel;
	private String gasLabel;
	/**
	 * Each SCN number stays empty unless its intent extra is present.
	 */
	private String gasScnNumber = "";
	private String elecScnNumber = "";
	private int gasAccountId = 0;
	private int elecAccountId = 0;
	/**
	 * Never changed here; passed to the pager adapter as 0.
	 */
	private int startPage = 0;
	private boolean isGasAccount = false;
	/**
	 * Index of the current tab and of the other one; only 0 and 1 are ever assigned.
	 */
	private int selectedTab;
	private int unselectedTab;
	/**
	 * Number of tabs actually added; it decides how many fragments are created and whether the
	 * unselected tab is styled.
	 */
	private int tabCount;
	/**
	 * Set after the first styling pass, so the height reduction happens once.
	 */
	private boolean tabHeightsScaled = false;
	
	@Override
	protected final void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);	
		
		// accountId comes from the base activity; 0 means no account was supplied, and the screen
		// closes at once.
		if (accountId == 0) {
			TestLog.error(LOG_TAG, "Missing Account Parameter");
			finish();
			return;
		}
		
		// Missing id extras read as -1; the screen needs at least one non-negative id to continue.
		gasAccountId = getIntent().getIntExtra("gas.account.id.param", -1);
		TestLog.debug(LOG_TAG, " gasAccountId: " + gasAccountId);
		elecAccountId = getIntent().getIntExtra("elec.account.id.param", -1);
		TestLog.debug(LOG_TAG, " elecAccountId: " + elecAccountId);
		
		if (gasAccountId < 0 && elecAccountId < 0) {
			TestLog.error(LOG_TAG, "Missing Account Parameters");
			this.finish();
			return;
		}
		if (getIntent().getStringExtra("gas.scn.number.param") != null) {
			gasScnNumber = getIntent().getStringExtra("gas.scn.number.param");
			TestLog.debug(LOG_TAG, " gasScn : " + gasScnNumber);
		}
		if (getIntent().getStringExtra("elec.scn.number.param") != null) {
			elecScnNumber = getIntent().getStringExtra("elec.scn.number.param");
			TestLog.debug(LOG_TAG, " elecScn : " + elecScnNumber);
		}
		TestLog.debug(LOG_TAG, " Account Id in Top up activity : " + accountId);
		gasLabel = this.getString(R.string.account_type_gas);
		electricityLabel = this.getString(R.string.account_type_electricity);					
		Cursors.AccountType accountTypes = AccountHelper.getAccountType(this, accountId);
		// True when the account's energy type matches the gas label, ignoring case; it later picks
		// the single fragment and the starting tab.
		if (AccountHelper.getAccountType(this, accountId).getEnergyType().equalsIgnoreCase(gasLabel)) {
			isGasAccount = true;
		} else {
			isGasAccount = false;
		}
		this.setContentView(R.layout.ppmate_topup_history_tab_screen);					
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();			
		TestLog.debug(LOG_TAG, " Unselected scn : " + elecScnNumber);
		
		// When both ids are positive, both tabs are built whatever the account type; otherwise the
		// account type decides. Tag Tab1 is always gas and Tab2 always electricity.
		if (elecAccountId > 0 && gasAccountId > 0) {
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab1").setIndicator(gasLabel);
			TabInfo tabInfo = new TabInfo(gasLabel);
			addTabWithContent(this, tabHost, tabSpec);
			tabsByTag.put(tabInfo.tag, tabInfo);
			TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Tab2").setIndicator(electricityLabel);
			TabInfo tabInfo1 = new TabInfo(electricityLabel);
			addTabWithContent(this, tabHost, tabSpec1);
			tabsByTag.put(tabInfo1.tag, tabInfo1);
		}else{
			switch (accountTypes) {
	
			case GAS:
				TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab1").setIndicator(gasLabel);
				TabInfo tabInfo = new TabInfo(gasLabel);
				addTabWithContent(this, tabHost, tabSpec);
				tabsByTag.put(tabInfo.tag, tabInfo);
				break;
	
			case ELECTRICITY:
				TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Tab2").setIndicator(electricityLabel);
				TabInfo tabInfo2 = new TabInfo(electricityLabel);
				addTabWithContent(this, tabHost, tabSpec2);
				tabsByTag.put(tabInfo2.tag, tabInfo2);
				break;
	
			case COMBINED:
				TabHost.TabSpec tabSpec11 = tabHost.newTabSpec("Tab1").setIndicator(gasLabel);
				TabInfo tabInfo11 = new TabInfo(gasLabel);
				addTabWithContent(this, tabHost, tabSpec11);
				tabsByTag.put(tabInfo11.tag, tabInfo11);
					
				TabHost.TabSpec tabSpec22 = tabHost.newTabSpec("Tab2").setIndicator(electricityLabel);
				TabInfo tabInfo22 = new TabInfo(electricityLabel);
				addTabWithContent(this, tabHost, tabSpec22);
				tabsByTag.put(tabInfo22.tag, tabInfo22);
	
				break;
	
			// Any other account type adds no tab and finishes the activity.
			default:
				finish();
			}
		}
		
		TestLog.debug("", " Account type : " + AccountHelper.getAccountType(this, accountId).getEnergyType());
		tabCount = tabHost.getTabWidget().getChildCount();
		
		if (savedInstanceState != null) {
			// Restores the tag saved by onSaveInstanceState.
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		
		
		List<Fragment> fragments = new Vector<Fragment>();

		// Fragments follow tab order, gas first, so a pager position equals a tab index.
		if (tabCount > 1) {
			fragments.add(Fragment.instantiate(this, GasTopupHistoryFragment.class.getName()));
			fragments.add(Fragment.instantiate(this, ElecTopupHistoryFragment.class.getName()));
		} else {
			if (isGasAccount) {
				TestLog.debug("", " Gas account ");
				fragments.add(Fragment.instantiate(this, GasTopupHistoryFragment.class.getName()));
			} else {
				TestLog.debug("", " Electricity account ");
				fragments.add(Fragment.instantiate(this, ElecTopupHistoryFragment.class.getName()));
			}
		}
		pagerAdapter = new TopUpScnPagerAdapter(super.getSupportFragmentManager(), fragments, startPage, gasAccountId, gasScnNumber, elecAccountId, elecScnNumber);
		viewPager = (ViewPager) super.findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);
	
		// The starting tab follows the account's own type: 0 for gas, 1 for electricity.
		if (isGasAccount) {
			TestLog.debug("", " Gas account ");
			tabHost.setCurrentTab(0);
			viewPager.setCurrentItem(0);
		} else {
			TestLog.debug("", " Electricity account ");
			tabHost.setCurrentTab(1);
			viewPager.setCurrentItem(1);
		}
		// Styling is applied directly here because the tab listener is registered only afterwards,
		// so the selection calls above never reach onTabChanged.
		updateSelectedTabs();
		refreshTabStyles();		
		tabHost.setOnTabChangedListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the current tag, Tab1 or Tab2, for onCreateActivity to restore.
		outState.putString("tab", tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	private static void addTabWithContent(PrepayTopupHistoryActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
		// This static helper needs an enclosing instance to create the inner factory, hence
		// activity.new.
		tabSpec.setContent(activity.new EmptyTabContentFactory(activity));
		tabHost.addTab(tabSpec);
	}

	// Supplies an empty view as tab content; the pages are shown by the ViewPager
	final class EmptyTabContentFactory implements TabHost.TabContentFactory {

		private final Context context;

		public EmptyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public final View createTabContent(String tag) {
			// A zero-size placeholder, since the visible page comes from the pager.
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	private final class TabInfo {

		private String tag;

		TabInfo(String tag) {
			this.tag = tag;
		}
	}

	/**
	 * Empty; required by the pager listener interface, as is onPageScrolled.
	 */
	@Override
	public final void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public final void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	// Keeps the selected tab in step with the pager
	@Override
	public final void onPageSelected(int position) {
		tabHost.setCurrentTab(position);
	}

	private void refreshTabStyles() {
		TestLog.debug(LOG_TAG, " Selected position : " + selectedTab);
		TestLog.debug(LOG_TAG, " UnSelected position : " + unselectedTab);
		// Tabs 0 and 1 use different selected backgrounds.
		if (selectedTab == 0) {
			tabHost.getTabWidget().getChildAt(selectedTab).setBackgroundResource(R.drawable.meter_topup_tab_selector);
			
		} else if (selectedTab == 1) {
			tabHost.getTabWidget().getChildAt(selectedTab).setBackgroundResource(R.drawable.meter_top_up_right_selector);
		}
		// shrink the tab height
		ViewGroup.LayoutParams params = tabHost.getTabWidget().getChildAt(selectedTab).getLayoutParams();
		// The first call scales the height to 56 percent; for example, 100 px becomes 56 px.
		if (!tabHeightsScaled) {
			params.height = (int) (params.height * 0.56);
		}

		TextView tv = (TextView) tabHost.getTabWidget().getChildAt(selectedTab).findViewById(android.R.id.title);
		tv.setTextColor(Color.parseColor("#ffffff"));
		tv.setGravity(Gravity.CENTER);
		tv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		tv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;					

		// With a single tab there is no other tab to style, so unselectedTab is ignored.
		if (tabCount > 1) {
			tabHost.getTabWidget().getChildAt(unselectedTab).setBackgroundResource(R.drawable.meter_topup_tab_unselected_color);
			params = tabHost.getTabWidget().getChildAt(unselectedTab).getLayoutParams();
			if (!tabHeightsScaled) {
				params.height = (int) (params.height * 0.56);
			}

			tv = (TextView) tabHost.getTabWidget().getChildAt(unselectedTab).findViewById(android.R.id.title);
			tv.setTextColor(Color.parseColor("#028eec"));
			tv.setGravity(Gravity.CENTER);
			tv.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			tv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;				
		}
		tabHeightsScaled = true;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Indexes are updated from the new current tab before the pager moves and the styles are
		// redrawn; a swipe also arrives here through onPageSelected.
		updateSelectedTabs();				
		viewPager.setCurrentItem(selectedTab);
		refreshTabStyles();
	}
	
	private void updateSelectedTabs() {
		// Only indexes 0 and 1 change the fields; any other index keeps the previous values.
		if(tabHost.getCurrentTab() == 0) {
			selectedTab = 0;
			unselectedTab = 1;	
		} else if(tabHost.getCurrentTab() == 1) {
			selectedTab = 1;
			unselectedTab = 0;		
		}
	}
}
