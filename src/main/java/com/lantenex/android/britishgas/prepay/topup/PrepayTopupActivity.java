/*
 * Builds the prepay top-up screen, which shows a gas tab, an electricity tab or both, each backed
 * by a ViewPager fragment, once a chain of bound-service calls has finished. onCreateActivity
 * works out which account is gas and which is electricity. AccountsPrefetchTask then logs in and
 * binds the smart card service, and each connection callback starts a progress task whose result
 * binds the next service: smart card details, vend transactions (run twice when there are two
 * prepay accounts), then card tokens, whose callback builds the tabs. A 401 or a -9000 result code
 * sets one of three auth-failed flags and binds the token refresh service, and a successful
 * refresh reruns only the flagged step. The tasks and callbacks share the activity's token, flag
 * and account fields, and restoreTokens reloads the tokens from encrypted preferences before the
 * smart card, vend and refresh calls.
 */
package com.lantenex.android.britishgas.prepay.topup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.prepay.topup.adapter.TopUpAccountPagerAdapter;
import com.lantenex.android.britishgas.prepay.topup.async.GetCardTokenAsyncTask;
import com.lantenex.android.britishgas.prepay.topup.dto.GetCardDetailsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.dto.GetSmartCardDetailsDto;
import com.lantenex.android.britishgas.prepay.topup.dto.VendTransactionsSessionDto;
import com.lantenex.android.britishgas.prepay.topup.helper.CardDetailsCallback;
import com.lantenex.android.britishgas.prepay.topup.helper.PrepayManageTopupCardHelper;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.service.NetworkChecker;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.session.SessionManager;
import com.lantenex.android.britishgas.service.session.OamSessionManager;
import com.lantenex.android.britishgas.svc.CardDetailsSvc;
import com.lantenex.android.britishgas.svc.SmartCardDetailsSvc;
import com.lantenex.android.britishgas.svc.TokenSvc;
import com.lantenex.android.britishgas.svc.VendTransactionsSvc;
import com.lantenex.android.britishgas.svc.impl.PrepayCardTokenSvcImpl;
import com.lantenex.android.britishgas.svc.impl.PrepayGetSmartCardsDetailsSvcImpl;
import com.lantenex.android.britishgas.svc.impl.PrepayVendTransactionsSvcImpl;
import com.lantenex.android.britishgas.svc.impl.UAAOauthRefreshTokenSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CryptoHelper;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Implements both listeners so the pager and the tab bar follow each other: a swipe selects the
 * matching tab, and a tab tap moves the pager.
 */
public class PrepayTopupActivity extends BritishGasBaseActivity implements
		ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	String[] accountNumbers;
	private SharedPreferences prefs;
	private CryptoHelper keyStoreHelper;
	private String accessToken;
	private String refreshToken;
	VendTransactionsLoader vendTransactionsTask;
	private TabHost tabHost;
	private HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
	private String selectedAccountNumber = "";
	/**
	 * Account numbers default to empty strings so setupTabs can test
	 * nonSelectedAccountNumber.length() without a null check; a non-empty unselected number means
	 * both fuels get a tab.
	 */
	private String nonSelectedAccountNumber = "";
	private String gasAccountNumber = "";
	private String electricityAccountNumber = "";
	private String gasSmartCardNumber;
	private String electricitySmartCardNumber;
	/**
	 * An id of 0 means no account was supplied for that fuel; onCreateActivity fills these from
	 * accountId and the "non_selected_account_id" extra.
	 */
	private int gasAccountId = 0;
	private int electricityAccountId = 0;
	private int nonSelectedAccountId = 0;
	private String pendingTag = null;
	/**
	 * Set in onCreateActivity from the contract account type; when only one tab exists it picks
	 * the fragment, and when no tab was saved it picks the opening tab.
	 */
	private boolean isGasAccount = false;
	/**
	 * Both indexes hold only 0 or 1 and are written only by updateSelectedTab; styleSelectedTab
	 * reads them to colour the two tabs.
	 */
	private int selectedTabIndex;
	private int otherTabIndex;
	private AccessTokenRefresher refreshTask;
	private GetCardDetailsSessionDto cardDetailsSession;
	private boolean refreshServiceBound;
	private CardDetailsSvc cardTokenService;
	SmartCardDetailsLoader smartCardTask;
	/**
	 * True when the card token callback returned no sessions or was cancelled.
	 */
	protected boolean noCardsFound;
	/**
	 * The three auth-failed flags (with vendAuthFailed and cardTokenAuthFailed) tell
	 * AccessTokenRefresher which request to rerun; every failure site sets its own flag and clears
	 * the other two, so only one step is retried.
	 */
	boolean smartCardAuthFailed = false;
	private VendTransactionsSvc vendService;
	private SmartCardDetailsSvc smartCardService;
	private SessionManager accountService;
	Bundle savedState;
	/**
	 * False while the first vend fetch (gas) is pending; handleVendResult sets it after that fetch
	 * so the rebound vend service fetches the electricity card next. Only used when there are
	 * exactly two prepay accounts.
	 */
	private boolean twoAccountsHandledFlag = false;
	boolean vendAuthFailed = false;
	boolean cardTokenAuthFailed = false;
	private boolean smartCardServiceBound;
	private boolean vendServiceBound;
	private boolean cardTokenServiceBound;
	private GetCardTokenAsyncTask cardTokenTask;
	private ViewPager viewPager;
	private TopUpAccountPagerAdapter pagerAdapter;
	/**
	 * Set by a RESULT_RELOAD result so the card details callback calls refreshAccountTabs instead
	 * of a first setupTabs.
	 */
	private boolean reauthRequested = false;
	private TokenSvc refreshService;
	int selectedAccountId;
	RelativeLayout tabBorder;
	private String gasTabLabel;
	private String electricityTabLabel;
	/**
	 * Static, so its value is shared by every instance of this screen and by any code reading it;
	 * setupTabs clears it when the quick-tip content value is "true".
	 */
	public static boolean quickTipVisible;
	private int tabCount;
	/**
	 * Guards the 0.56 height scaling so repeated styleSelectedTab calls on tab changes do not
	 * shrink the tabs again; setupTabs resets it whenever it rebuilds the tabs.
	 */
	private boolean tabHeightsScaled = false;
	private static final String logTag = "PrepayTopupActivity";

	/**
	 * Every tab gets the same empty content factory, because the visible page content lives in the
	 * ViewPager fragments, not in the TabHost.
	 */
	private static void addTab(PrepayTopupActivity activity, TabHost tabHost,
			TabHost.TabSpec tabSpec) {
		// TabViewFactory is an inner class, so it needs the outer instance through activity.new.
		tabSpec.setContent(activity.new TabViewFactory(activity));
		tabHost.addTab(tabSpec);
	}

	/**
	 * Mirrors a swipe onto the tab bar; the tab listener then moves the pager to the index it
	 * already shows, so the two listeners do not bounce between each other.
	 */
	@Override
	public final void onPageSelected(int position) {
		if (tabHost != null) {
			tabHost.setCurrentTab(position);
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	/**
	 * The selected tab gets the left or right selector by index and white text. With two tabs, the
	 * other tab gets the unselected background and blue text. The first call after the tabs are
	 * built multiplies each tab's layout height by 0.56; for example, 100 px becomes 56 px.
	 */
	private void styleSelectedTab() {
		if (selectedTabIndex == 0) {
			tabHost.getTabWidget()
					.getChildAt(selectedTabIndex)
					.setBackgroundResource(
							R.drawable.meter_topup_tab_selector);
		} else if (selectedTabIndex == 1) {
			tabHost.getTabWidget()
					.getChildAt(selectedTabIndex)
					.setBackgroundResource(
							R.drawable.meter_top_up_right_selector);
		}
		ViewGroup.LayoutParams params = tabHost.getTabWidget()
				.getChildAt(selectedTabIndex).getLayoutParams();
		if (!tabHeightsScaled) {
			params.height = (int) (params.height * .56);
		}
		TextView textView = (TextView) tabHost.getTabWidget().getChildAt(selectedTabIndex)
				.findViewById(android.R.id.title);
		textView.setTextColor(Color.parseColor("#ffffff"));
		textView.setGravity(Gravity.CENTER);
		textView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The other tab is only touched when two tabs exist, since with one tab
		// getChildAt(otherTabIndex) has no child to return.
		if (tabCount > 1) {
			tabHost.getTabWidget()
					.getChildAt(otherTabIndex)
					.setBackgroundResource(
							R.drawable.meter_topup_tab_unselected_color);
			ViewGroup.LayoutParams otherparams = tabHost.getTabWidget()
					.getChildAt(otherTabIndex).getLayoutParams();
			if (!tabHeightsScaled) {
				otherparams.height = (int) (otherparams.height * .56);
			}

			TextView otherTextView = (TextView) tabHost.getTabWidget()
					.getChildAt(otherTabIndex).findViewById(android.R.id.title);
			otherTextView.setTextColor(Color.parseColor("#028eec"));
			otherTextView.setGravity(Gravity.CENTER);
			otherTextView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			otherTextView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		// Set after the first pass, even with one tab, so that only the first styling after a
		// rebuild changes heights.
		tabHeightsScaled = true;
	}

	@Override
	public void onTabChanged(final String tag) {
		// The indexes must be updated before the pager is moved and the tabs are restyled, because
		// both steps read selectedTabIndex.
		updateSelectedTab();
		viewPager.setCurrentItem(selectedTabIndex);
		styleSelectedTab();
	}

	/**
	 * A current tab other than 0 or 1 leaves both indexes unchanged; setupTabs never builds more
	 * than two tabs.
	 */
	private void updateSelectedTab() {
		if (tabHost.getCurrentTab() == 0) {
			selectedTabIndex = 0;
			otherTabIndex = 1;
			return;
		}
		if (tabHost.getCurrentTab() == 1) {
			selectedTabIndex = 1;
			otherTabIndex = 0;
		}
	}

	private void setupTabs() {
		String smartCardNumberError = "";
		TestLog.debug("PrepayAccountPickerActivity",
				" scnErrorText : " + smartCardNumberError);
		if (smartCardNumberError.length() > 0) {
			PopupDialogs.showPopup(
					getString(R.string.popup_error_title_generic), PrepayTopupActivity.this,
					smartCardNumberError);
			return;
		}

		tabBorder = (RelativeLayout) findViewById(com.lantenex.android.britishgas.R.id.tab_border);
		this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
		this.tabHost.setup();
		// The listener is detached before clearAllTabs and the re-adds so those changes do not
		// call onTabChanged, which uses viewPager before it is set up on the first run; it is
		// attached again at the end.
		this.tabHost.setOnTabChangedListener(null);
		this.tabHost.clearAllTabs();
		// clearAllTabs throws away the old tab views, so the new ones must be scaled again by
		// styleSelectedTab.
		tabHeightsScaled = false;
		tabBorder.setVisibility(View.VISIBLE);
		TestLog.debug(logTag, " Unselected account : " + nonSelectedAccountNumber);
		// A non-empty unselected account number means the caller passed both fuels, so gas
		// ("Tab1") and electricity ("Tab2") tabs are both built, in that order.
		if (nonSelectedAccountNumber.length() > 0) {
			TabHost.TabSpec tab;
			TabInfo tabInfo;
			tab = this.tabHost.newTabSpec("Tab1").setIndicator(gasTabLabel);
			tabInfo = new TabInfo(gasTabLabel);
			addTab(this, this.tabHost, tab);
			tabs.put(tabInfo.title, tabInfo);

			tab = this.tabHost.newTabSpec("Tab2").setIndicator(
					electricityTabLabel);
			tabInfo = new TabInfo(electricityTabLabel);
			addTab(this, this.tabHost, tab);
			tabs.put(tabInfo.title, tabInfo);
		}

		else {

			// With a single account, its type decides the tabs: GAS builds "Tab1", ELECTRICITY
			// builds "Tab2", and COMBINED builds both.
			Cursors.AccountType accType = com.lantenex.android.britishgas.providers.AccountHelper
					.getAccountType(PrepayTopupActivity.this, accountId);
			switch (accType) {
			case GAS: {

				final TabHost.TabSpec gasTab = tabHost.newTabSpec("Tab1")
						.setIndicator(gasTabLabel);
				final TabInfo gasTabInfo = new TabInfo(gasTabLabel);
				addTab(this, this.tabHost, gasTab);
				tabs.put(gasTabInfo.title, gasTabInfo);

				break;
			}

			case ELECTRICITY: {
				final TabHost.TabSpec elecTab = this.tabHost.newTabSpec("Tab2")
						.setIndicator(electricityTabLabel);
				final TabInfo elecTabInfo = new TabInfo(electricityTabLabel);
				addTab(this, this.tabHost, elecTab);
				tabs.put(elecTabInfo.title, elecTabInfo);

				break;
			}

			case COMBINED: {
				final TabHost.TabSpec gasTab = this.tabHost.newTabSpec("Tab1")
						.setIndicator(gasTabLabel);
				final TabInfo gasTabInfo = new TabInfo(gasTabLabel);
				addTab(this, this.tabHost, gasTab);
				tabs.put(gasTabInfo.title, gasTabInfo);

				final TabHost.TabSpec elecTab = this.tabHost.newTabSpec("Tab2")
						.setIndicator(electricityTabLabel);
				final TabInfo elecTabInfo = new TabInfo(electricityTabLabel);
				addTab(this, this.tabHost, elecTab);
				tabs.put(elecTabInfo.title, elecTabInfo);
				break;
			}

			// Any other account type closes the screen, but the rest of setupTabs still runs on
			// the views already found.
			default:
				finish();
				break;
			}
		}
		TestLog.debug(
				"",
				" Account type : "
						+ com.lantenex.android.britishgas.providers.AccountHelper
								.getContractAccountType(PrepayTopupActivity.this, accountId));

		// The tab count is read from the widget rather than from the tabs map; it drives both the
		// fragment list and the styling of the other tab.
		tabCount = tabHost.getTabWidget().getChildCount();
		// The tag saved by onSaveInstanceState ("Tab1" or "Tab2") restores the tab the user was on
		// before a recreation.
		if (savedState != null) {
			tabHost.setCurrentTabByTag(savedState.getString("tab"));
		}
		List<Fragment> fragments = new Vector<Fragment>();
		TestLog.debug(logTag, " Tab count : " + tabCount);
		// Fragment order matches tab order: with two tabs, page 0 is gas and page 1 is
		// electricity, so the tab and page indexes can be used interchangeably.
		if (tabCount > 1) {
			fragments.add(Fragment.instantiate(this,
					GasTopUpFragment.class.getName()));
			fragments.add(Fragment.instantiate(this,
					ElecTopupTabFragment.class.getName()));
		} else {
			// only one account tab
			if (isGasAccount) {
				TestLog.debug("", " Gas account ");
				fragments.add(Fragment.instantiate(this,
						GasTopUpFragment.class.getName()));
			} else {
				TestLog.debug("", " Electricity account ");
				fragments.add(Fragment.instantiate(this,
						ElecTopupTabFragment.class.getName()));
			}
		}
		// The adapter gets the ids and numbers of both fuels; with a single account, the missing
		// fuel keeps an id of 0 and an empty number.
		this.pagerAdapter = new TopUpAccountPagerAdapter(super.getSupportFragmentManager(),
				fragments, accountId, gasAccountId, gasAccountNumber,
				electricityAccountId, electricityAccountNumber);
		this.viewPager = (ViewPager) super.findViewById(R.id.viewpager);
		this.viewPager.setAdapter(this.pagerAdapter);
		// Removing before adding stops a second registration when refreshAccountTabs runs
		// setupTabs again on the same pager.
		viewPager.removeOnPageChangeListener(this);
		viewPager.addOnPageChangeListener(this);
		// A restored tab is kept; otherwise the opening index follows the fuel of accountId: 0 for
		// gas, 1 for electricity.
		if (savedState != null && savedState.getString("tab") != null) {
			viewPager.setCurrentItem(tabHost.getCurrentTab());
		} else if (isGasAccount) {
			TestLog.debug("", " Gas account ");
			this.tabHost.setCurrentTab(0);
			viewPager.setCurrentItem(0);
		} else {
			TestLog.debug("", " Electricity account ");
			// With a single electricity tab, index 1 does not exist; TabHost ignores an index
			// outside its tabs, so the only tab stays current and updateSelectedTab then reports
			// index 0.
			this.tabHost.setCurrentTab(1);
			viewPager.setCurrentItem(1);
		}
		// The indexes are computed from the tab that is now current, after any restore or default
		// selection, and then the tabs are styled to match.
		updateSelectedTab();
		styleSelectedTab();
		this.tabHost.setOnTabChangedListener(this);
		// The quick-tip content value is compared case-insensitively; a null value leaves
		// quickTipVisible as it was.
		if (ContentHelper.getRawValue(PrepayTopupActivity.this,
				ContentHelper.Key.QuickTipTopUpScreen) != null
				&& ContentHelper
						.getRawValue(PrepayTopupActivity.this,
								ContentHelper.Key.QuickTipTopUpScreen)
						.equalsIgnoreCase("true")) {
			quickTipVisible = false;
		}
		if (ContentHelper.getRawValue(PrepayTopupActivity.this,
				ContentHelper.Key.QuickTipTopUpScreen) != null) {
			if (ContentHelper
					.getRawValue(PrepayTopupActivity.this,
							ContentHelper.Key.QuickTipTopUpScreen)
					.equalsIgnoreCase("true")) {

			}
		}
	}

	@Override
	protected final void onResumeActivity() {

		super.onResumeActivity();
	}

	@Override
	protected final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);
		// accountId is inherited from the base activity; 0 means the caller gave no account, so
		// the screen closes before any service is used.
		if (0 == accountId) {
			TestLog.warning(logTag, "Missing Account Parameter");
			finish();
			return;
		}
		TestLog.debug(logTag, " Account Id in Top up activity : "
				+ accountId);
		// Used by AccountsPrefetchTask for the login that starts the load chain.
		accountService = new OamSessionManager(getApplication());
		com.lantenex.android.britishgas.providers.AccountHelper
				.getPrepayAccountIds(this).size();
		gasTabLabel = getString(R.string.account_type_gas);
		electricityTabLabel = getString(R.string.account_type_electricity);
		// The extras are optional; a missing account number keeps the empty default, which makes
		// setupTabs fall back to a single-account layout.
		if (getIntent().getStringExtra("selected_account_number") != null) {
			this.selectedAccountNumber = getIntent().getStringExtra(
					"selected_account_number");
			TestLog.debug(logTag, " Selected account : "
					+ this.selectedAccountNumber);
		}
		if (getIntent() != null) {
			nonSelectedAccountId = getIntent().getIntExtra(
					"non_selected_account_id", 0);

			TestLog.debug(logTag, " Unselected account id : "
					+ nonSelectedAccountId);
		}
		if (getIntent().getStringExtra("non_selected_account_number") != null) {
			this.nonSelectedAccountNumber = getIntent().getStringExtra(
					"non_selected_account_number");
			TestLog.debug(logTag, " Unselected account : "
					+ this.nonSelectedAccountNumber);
		}
		// selectedAccountId is only overwritten when the "account.id" extra is non-zero.
		if (getIntent().getIntExtra("account.id", 0) != 0) {
			selectedAccountId = getIntent().getIntExtra("account.id", 0);

			TestLog.debug(logTag, "selected Account Id : "
					+ selectedAccountId);
		}
		// The contract account type's text is compared with the localised gas label; for example,
		// if both read "Gas", accountId becomes the gas account and the unselected account becomes
		// electricity, and any other text makes accountId the electricity account.
		if (com.lantenex.android.britishgas.providers.AccountHelper
				.getContractAccountType(PrepayTopupActivity.this, accountId)
				.toString().equalsIgnoreCase(gasTabLabel)) {
			isGasAccount = true;
			TestLog.debug(logTag, " GAS TYPE FUEL ACCOUNT ");
			gasAccountNumber = selectedAccountNumber;
			electricityAccountNumber = nonSelectedAccountNumber;
			gasAccountId = accountId;
			electricityAccountId = nonSelectedAccountId;
		} else {
			isGasAccount = false;
			TestLog.debug(logTag, " ELEC TYPE FUEL ACCOUNT ");
			gasAccountNumber = nonSelectedAccountNumber;
			electricityAccountNumber = selectedAccountNumber;
			gasAccountId = nonSelectedAccountId;
			electricityAccountId = accountId;
		}
		// The smart card numbers are the keys passed to getVendTransactions.
		gasSmartCardNumber = com.lantenex.android.britishgas.providers.AccountHelper
				.getSmartCardNumber(PrepayTopupActivity.this, gasAccountId);
		electricitySmartCardNumber = com.lantenex.android.britishgas.providers.AccountHelper
				.getSmartCardNumber(PrepayTopupActivity.this,
						electricityAccountId);
		// The layout must be set before the chain ends, because setupTabs looks up the tab host,
		// border and pager in it.
		setContentView(R.layout.top_up_screen);
		accountNumbers = com.lantenex.android.britishgas.providers.AccountHelper
				.getResidentialUcrns(this);
		// Kept for setupTabs, which only runs after the whole service chain has finished.
		this.savedState = savedInstanceState;

		// Without a network no fetch chain starts here, so setupTabs is not reached from
		// onCreateActivity.
		if (NetworkChecker.isNetworkAvailable(PrepayTopupActivity.this)) {
			new AccountsPrefetchTask(PrepayTopupActivity.this,
					getString(R.string.main_menu_static_content_loading))
					.execute();
		}
	}

	@Override
	protected final void onStopActivity() {

		super.onStopActivity();
	}

	/**
	 * Connecting to the card token service starts the last step of the chain, loadCardDetails,
	 * whose callback builds the tabs.
	 */
	private ServiceConnection cardTokenConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			cardTokenService = (CardDetailsSvc) service;
			cardTokenServiceBound = true;
			loadCardDetails();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cardTokenService = null;
			cardTokenServiceBound = false;
		}
	};

	/**
	 * Fetches vend transactions for one smart card per run; finishProgress then either asks for a
	 * token refresh or passes the result to handleVendResult, which decides whether to fetch again
	 * or move on to card tokens.
	 */
	public final class VendTransactionsLoader extends ProgressDialogTask {
		private ServiceException serviceException;
		private VendTransactionsSessionDto vendTransactions;
		private VendTransactionsSvc vendService;
		private Exception exception;

		public VendTransactionsLoader(final Context context,
				final String progMessage, VendTransactionsSvc vendServiceIn) {
			super(context, progMessage);
			this.vendService = vendServiceIn;
		}

		/**
		 * The card depends on the number of prepay accounts: with 1, the fuel of accountId picks
		 * the gas or electricity card; with 2, the first run uses gas and the run after
		 * twoAccountsHandledFlag is set uses electricity; any other count makes no call and leaves
		 * vendTransactions null.
		 */
		private Void fetchVendTransactions() {
			try {
				setCancelable(false);
				// Reloads the stored tokens on this background thread so the call uses the current
				// accessToken.
				restoreTokens(PrepayTopupActivity.this);
				int accountCount = com.lantenex.android.britishgas.providers.AccountHelper
						.getPrepayAccountIds(PrepayTopupActivity.this).size();
				if (accountCount > 0 && accountCount == 1) {

					if (com.lantenex.android.britishgas.providers.AccountHelper
							.getContractAccountType(PrepayTopupActivity.this,
									accountId).toString()
							.equalsIgnoreCase(gasTabLabel)) {
						vendTransactions = vendService.getVendTransactions(
								gasSmartCardNumber, accessToken);

					} else {
						vendTransactions = vendService.getVendTransactions(
								electricitySmartCardNumber, accessToken);

					}

				} else if (accountCount > 0 && accountCount == 2) {
					if (twoAccountsHandledFlag) {
						vendTransactions = vendService.getVendTransactions(
								electricitySmartCardNumber, accessToken);
					} else {
						vendTransactions = vendService.getVendTransactions(
								gasSmartCardNumber, accessToken);
					}

				}
			} catch (ServiceException e) {
				// Errors are only stored here; they are acted on in finishProgress, on the UI
				// thread.
				serviceException = e;
			} catch (Exception e) {
				exception = e;
			}

			return null;
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			return fetchVendTransactions();
		}

		@Override
		protected final void onPostExecute(Object result) {
			finishProgress((Void) result);
		}

		@Override
		protected final void finishProgress(final Void result) {
			super.finishProgress(result);
			String error = getString(R.string.error_failed_to_get_card_details);

			// A non-service exception is logged and shows an error popup; no further service is
			// bound and this chain stops.
			if (exception != null) {
				TestLog.error("", "Get Vend details failed with Exception",
						exception);
				PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
						PrepayTopupActivity.this, error, null,
						PrepayTopupActivity.this, false);

			} else if (serviceException != null) {
				// Only a 401 triggers a refresh; any other status code still reaches
				// handleVendResult, which sees a null result after a throw and moves on to card
				// tokens.
				switch (serviceException.getErrorCode()) {
				case 401:
					vendAuthFailed = true;
					cardTokenAuthFailed = false;
					smartCardAuthFailed = false;
					bindRefreshService();
					break;
				default:
					handleVendResult(PrepayTopupActivity.this,
							vendTransactions);
					break;
				}
			} else {
				handleVendResult(PrepayTopupActivity.this, vendTransactions);
			}
		}

	}

	/**
	 * Receives the card token result; success and cancel both end the chain by building the tabs,
	 * or by rebuilding them after a reload, while failure goes to the token refresh.
	 */
	private final CardDetailsCallback cardDetailsCallback = new CardDetailsCallback() {
		@Override
		public final void onSuccess(final GetCardDetailsSessionDto result) {
			cardDetailsSession = result;
			// A null or empty session list counts as no saved cards.
			if (cardDetailsSession.getSessions() != null
					&& cardDetailsSession.getSessions().size() > 0) {
				noCardsFound = false;
			} else {
				noCardsFound = true;
			}
			if (!reauthRequested) {
				setupTabs();
			} else {
				refreshAccountTabs(PrepayTopupActivity.this);
			}
		}

		@Override
		public final void onCancel() {
			// A cancelled request is treated as having no cards, but the tabs are still built.
			noCardsFound = true;
			if (!reauthRequested) {
				setupTabs();
			} else {
				refreshAccountTabs(PrepayTopupActivity.this);
			}
		}

		@Override
		public final void onFailure() {
			// A card token failure is retried through the token refresh, which calls
			// loadCardDetails again when cardTokenAuthFailed is the flag set.
			vendAuthFailed = false;
			cardTokenAuthFailed = true;
			smartCardAuthFailed = false;
			bindRefreshService();
		}

	};
	/**
	 * refreshServiceBound is not set here but from bindService's return value in
	 * bindRefreshService; startAccessTokenRefresh checks that flag before starting a task.
	 */
	private ServiceConnection refreshConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			refreshService = (TokenSvc) service;
			startAccessTokenRefresh(PrepayTopupActivity.this);

		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			refreshService = null;
		}
	};
	/**
	 * Every connection starts a vend fetch, so unbinding and binding again is how handleVendResult
	 * begins the second account's fetch.
	 */
	private ServiceConnection vendConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			vendService = (VendTransactionsSvc) service;
			vendServiceBound = true;
			loadVendTransactions();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			vendService = null;
			vendServiceBound = false;
		}
	};

	/**
	 * Connecting starts the first network step after login: the smart card details fetch.
	 */
	private ServiceConnection smartCardConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			smartCardService = (SmartCardDetailsSvc) service;
			smartCardServiceBound = true;
			loadSmartCardDetails();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			smartCardService = null;
			smartCardServiceBound = false;
		}
	};

	/**
	 * unbindService is only called for connections recorded as bound, since unbinding an unbound
	 * connection throws. The vend connection is unbound through unbindVendService.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cardTokenConnection != null && cardTokenServiceBound) {
			unbindService(cardTokenConnection);
		}
		unbindVendService();
		if (smartCardConnection != null && smartCardServiceBound) {
			unbindService(smartCardConnection);
		}
		if (refreshConnection != null && refreshServiceBound) {
			unbindService(refreshConnection);
		}
	}

	@Override
	protected final void onPauseActivity() {
		super.onPauseActivity();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reload only reruns the card token step; with reauthRequested set, its callback
		// rebuilds the tabs through refreshAccountTabs.
		if (resultCode == BritishGasBaseActivity.RESULT_RELOAD) {
			reauthRequested = true;
			loadCardDetails();
		}
		// RESULT_RETURN_HOME, or a request code of 2 with any result, is passed up as
		// RESULT_RETURN_HOME, and this screen closes.
		if (resultCode == BritishGasBaseActivity.RESULT_RETURN_HOME) {
			TestLog.debug(logTag, " Activity Result 2 ");
			setResult(BritishGasBaseActivity.RESULT_RETURN_HOME);
			finish();
		}
		if (requestCode == 2) {
			TestLog.debug(logTag, " Activity Result 2 ");
			setResult(BritishGasBaseActivity.RESULT_RETURN_HOME);
			finish();
		}
	}

	/**
	 * The bound flag comes from bindService's return value, so a failed bind leaves it false and
	 * onDestroy does not unbind.
	 */
	private void bindCardTokenService() {
		TestLog.debug("Gas TopupTabFragment",
				" bindService bindService bindService bindService bindService ");
		Intent bindIntent = new Intent(this, PrepayCardTokenSvcImpl.class);
		bindIntent.setAction("com.lantenex.android.britishgas.svc.PrepayCardToken");
		cardTokenServiceBound = bindService(bindIntent, cardTokenConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void bindVendService() {
		TestLog.debug("GasTopupTabFragment",
				" bindService bindService bindService bindService bindService ");
		Intent bindIntent = new Intent(this, PrepayVendTransactionsSvcImpl.class);
		bindIntent
				.setAction("com.lantenex.android.britishgas.svc.PrepayVendTransactionsSvc");
		vendServiceBound = bindService(bindIntent, vendConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Only unbinds when the bind succeeded; it is used both on destroy and before the second vend
	 * fetch.
	 */
	private void unbindVendService() {
		if (vendConnection != null && vendServiceBound) {
			unbindService(vendConnection);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The tag is read back through savedState in setupTabs; nothing is saved before the tabs
		// exist.
		if (tabHost != null && tabHost.getCurrentTabTag() != null) {
			outState.putString("tab", tabHost.getCurrentTabTag());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns an empty view with zero minimum size, so the TabHost content area adds no visible
	 * space above the pager.
	 */
	final class TabViewFactory implements TabHost.TabContentFactory {
		private final Context context;

		public TabViewFactory(Context context) {
			this.context = context;
		}

		@Override
		public final View createTabContent(final String tag) {
			View v = new View(this.context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	/**
	 * Holds only the label, which is also the key in the tabs map, so a second tab with the same
	 * label replaces the first entry.
	 */
	private final class TabInfo {
		private String title;

		TabInfo(final String title) {
			this.title = title;
		}
	}

	/**
	 * Null until the card token callback first succeeds.
	 */
	protected final GetCardDetailsSessionDto getCardDetailsSession() {
		return cardDetailsSession;
	}

	/**
	 * When the refresh service is already connected, the refresh starts at once; otherwise it
	 * starts from refreshConnection once the bind completes.
	 */
	protected final void bindRefreshService() {
		if (refreshServiceBound && refreshService != null) {
			startAccessTokenRefresh(this);
			return;
		}

		Intent bindIntent = new Intent(this,
				UAAOauthRefreshTokenSvcImpl.class);
		bindIntent
				.setAction("com.lantenex.android.britishgas.svc.UAAOauthRefreshTokenSvc");

		refreshServiceBound = bindService(bindIntent, refreshConnection,
				Context.BIND_AUTO_CREATE);

	}

	/**
	 * Uses cardTokenService and accessToken as they are now; the result arrives through
	 * cardDetailsCallback.
	 */
	final void loadCardDetails() {
		String progressMessage = getString(R.string.get_card_details_loading);
		PrepayManageTopupCardHelper.JourneyIdentifier journey = PrepayManageTopupCardHelper.JourneyIdentifier.TOP_UP_SCREEN;
		cardTokenTask = new GetCardTokenAsyncTask(
				PrepayTopupActivity.this, progressMessage, cardTokenService,
				accessToken, cardDetailsCallback);
		cardTokenTask.execute();
	}

	/**
	 * The task receives the service the connection has just stored.
	 */
	final void loadVendTransactions() {
		vendTransactionsTask = new VendTransactionsLoader(this,
				getString(R.string.main_menu_static_content_loading),
				vendService);
		vendTransactionsTask.execute();

	}

	/**
	 * This is the start of the load chain begun in onCreateActivity: log in, then bind the smart
	 * card service. That connection fetches smart card details, which lead to vend transactions,
	 * then card tokens, and finally setupTabs through cardDetailsCallback. Login errors are stored
	 * here but not acted on.
	 */
	public final class AccountsPrefetchTask extends ProgressDialogTask {
		/**
		 * These record the login outcome, but finishProgress continues the chain whatever they
		 * hold.
		 */
		ServiceException serviceException;
		Exception exception;
		boolean loaded;

		public AccountsPrefetchTask(final Context context,
				final String progMessage) {
			super(context, progMessage);
			this.serviceException = null;
			this.exception = null;
			this.loaded = false;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return prefetchAccounts();
		}

		@Override
		protected final void onPostExecute(Object result) {
			finishProgress((Void) result);
		}

		/**
		 * Runs on the background thread; the login must finish before restoreTokens reads the
		 * tokens it leaves in preferences.
		 */
		private Void prefetchAccounts() {
			try {
				accountService.loginWithAuth();
			} catch (final ServiceException exceptionIn) {
				serviceException = exceptionIn;
				if (BritishGasApplication.isTesting()) {
					exceptionIn.printStackTrace();
				}
			} catch (final Exception exceptionIn) {
				exception = exceptionIn;
			}

			return null;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected final void finishProgress(final Void result) {
			super.finishProgress(result);

			// Tokens are read after the login so the smart card fetch has the latest stored
			// values.
			restoreTokens(PrepayTopupActivity.this);
			if (NetworkChecker.isNetworkAvailable(PrepayTopupActivity.this)) {
				// As in the account summary, the cached history is cleared before the fresh fetch.
				getContentResolver().delete(Cursors.PrepaySmartTopupHistory.uri, null, null);
				// Binding the smart card service is the only way this task continues the chain;
				// its connection starts SmartCardDetailsLoader.
				bindSmartCardDetailsService(PrepayTopupActivity.this);
			}

		}
	}// close AccountsPrefetchTask

	final void loadSmartCardDetails() {
		smartCardTask = new SmartCardDetailsLoader(this,
				getString(R.string.main_menu_static_content_loading),
				smartCardService);
		smartCardTask.execute();

	}

	/**
	 * Fetches the smart card details with the restored access token; finishProgress asks for a
	 * token refresh on a 401, and otherwise hands the result to handleSmartCardResult, which binds
	 * the vend service.
	 */
	private final class SmartCardDetailsLoader extends ProgressDialogTask {
		private ServiceException serviceException;
		private Exception exception;
		private SmartCardDetailsSvc smartCardService;
		private GetSmartCardDetailsDto smartCardDetails;

		public SmartCardDetailsLoader(final PrepayTopupActivity context,
				final String progMessage, SmartCardDetailsSvc smartCardService) {
			super(context, progMessage);
			this.smartCardService = smartCardService;
		}

		private Void fetchSmartCardDetails() {
			try {
				setCancelable(false);
				restoreTokens(PrepayTopupActivity.this);
				// The result is kept only to check its result code in handleSmartCardResult.
				smartCardDetails = smartCardService.getSmartCardDetails(accessToken);

			} catch (ServiceException e1) {
				serviceException = e1;
				e1.printStackTrace();
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			return fetchSmartCardDetails();
		}

		@Override
		protected final void onPostExecute(Object result) {
			finishProgress((Void) result);
		}

		@Override
		protected final void finishProgress(Void result) {
			super.finishProgress(result);
			String error = getString(R.string.error_failed_to_get_card_details);
			if (exception != null) {
				PopupDialogs.showPopupWithIntent(getString(R.string.popup_error_title_generic),
						PrepayTopupActivity.this, error, null,
						PrepayTopupActivity.this, false);

			} else if (serviceException != null) {
				// A 401 sets only smartCardAuthFailed, so a successful refresh reruns this fetch;
				// other status codes go on to handleSmartCardResult, which binds the vend service
				// when the result is null.
				int statusCode = serviceException.getErrorCode();
				switch (statusCode) {
				case 401:
					smartCardAuthFailed = true;
					vendAuthFailed = false;
					cardTokenAuthFailed = false;
					bindRefreshService();
					break;
				default:
					handleSmartCardResult(PrepayTopupActivity.this,
							smartCardDetails);
					break;
				}
			} else {

				handleSmartCardResult(PrepayTopupActivity.this,
						smartCardDetails);
			}

		}

	}

	/**
	 * Exchanges the stored refresh token for a new access token, then reruns whichever step set
	 * its auth-failed flag.
	 */
	private final class AccessTokenRefresher extends ProgressDialogTask {

		private ServiceException serviceException;
		private Exception exception;
		private String storedRefreshToken;
		private String grantType;

		public AccessTokenRefresher(final Context context,
				final String progMessage, String refreshTokenIn,
				String grantTypeIn) {
			super(context, progMessage);
			this.storedRefreshToken = refreshTokenIn;
			this.grantType = grantTypeIn;
		}

		private Void refreshAccessToken() {
			try {
				setCancelable(false);
				restoreTokens(PrepayTopupActivity.this);
				// On success this overwrites the access token that restoreTokens has just loaded;
				// on a thrown exception, accessToken keeps the restored value.
				accessToken = refreshService.requestToken(storedRefreshToken,
						grantType, "refresh_token_test");

			} catch (ServiceException e1) {
				e1.printStackTrace();
				serviceException = e1;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				exception = e;
			}

			return null;
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			return refreshAccessToken();
		}

		@Override
		protected final void onPostExecute(Object result) {
			finishProgress((Void) result);
		}

		@Override
		protected final void finishProgress(Void result) {
			super.finishProgress(result);
			String error = getString(R.string.error_failed_to_get_card_details);
			// Every failure shows the same card-details error popup; the 400 and default branches
			// differ in nothing but the status code.
			if (exception != null) {
				PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title),
						PrepayTopupActivity.this, error, null,
						PrepayTopupActivity.this, false);
			} else if (serviceException != null) {
				int statusCode = serviceException.getErrorCode();
				switch (statusCode) {
				case 400:
					PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title),
							PrepayTopupActivity.this, error, null,PrepayTopupActivity.this, false);
					break;

				default:
					PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title),
							PrepayTopupActivity.this, error, null,PrepayTopupActivity.this, false);
					break;

				}
				
			} else {
				// A refresh that returns a token reruns at most one step, checked in the order
				// vend, smart card, card token; clearing refreshTask lets a later failure start a
				// new refresh.
				if (accessToken != null) {
					refreshTask = null;
					// retry the request that failed authorisation
					if (vendAuthFailed) {
						loadVendTransactions();
					} else if (smartCardAuthFailed) {
						loadSmartCardDetails();
					} else if (cardTokenAuthFailed) {
						loadCardDetails();
					}
				} else {
					// A null token gets the ineligible message instead of a retry, which ends the
					// chain.
					PopupDialogs.showPopupWithIntent(getString(R.string.info_message_dialog_title),
							PrepayTopupActivity.this, getString(R.string.Payment_orders_ineligble), null, PrepayTopupActivity.this, false);
				}
			}
		}
	}

	/**
	 * Writes prefs, keyStoreHelper, accessToken and refreshToken on the given activity; it is
	 * called from background tasks and from the UI thread, so those fields are shared between
	 * threads.
	 */
	static void restoreTokens(PrepayTopupActivity activity) {
		try {
			PreferencesHelper.getInstance();
			activity.prefs = PreferencesHelper.getPreferences(activity,
					activity.getString(R.string.uaa_token));

			activity.keyStoreHelper = CryptoHelper
					.getInstance();

			// On Android M and later, each token is AES-GCM encrypted under its own keystore key,
			// with the ciphertext and IV stored in preferences; both aliases must exist, or both
			// tokens keep their previous values.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (activity.keyStoreHelper.hasAlias("uaaAccess")
						&& activity.keyStoreHelper.hasAlias("uaaRefresh")) {

					activity.accessToken = CryptoHelper
							.decryptAesGcm(
									activity.keyStoreHelper
											.getOrCreateAesKey("uaaAccess"),
									activity.prefs
											.getString(
													activity.getString(R.string.uaa_access_token),
													""),
									activity.prefs
											.getString(
													activity.getString(R.string.uaa_access_token_iv),
													""));

					activity.refreshToken = CryptoHelper
							.decryptAesGcm(
									activity.keyStoreHelper
											.getOrCreateAesKey("uaaRefresh"),
									activity.prefs
											.getString(
													activity.getString(R.string.uaa_refresh_token),
													""),
									activity.prefs
											.getString(
													activity.getString(R.string.uaa_refresh_token_iv),
													""));

				}
			} else {

				// Below M, a stored AES key is itself encrypted with the keystore RSA private key:
				// it is decrypted first, then both tokens are decrypted with it in AES-ECB mode.
				if (activity.keyStoreHelper
						.hasAlias("uaaRSAAccessRefresh")) {

					activity.accessToken = CryptoHelper
							.decryptAesEcb(
									CryptoHelper
											.decryptRsaToAesKey(
													activity.keyStoreHelper
															.getPrivateKey("uaaRSAAccessRefresh"),
													activity.prefs
															.getString(
																	activity.getString(R.string.uaa_random_aes),
																	"")),
									activity.prefs.getString(activity
											.getString(R.string.uaa_access_token),
											""));

					activity.refreshToken = CryptoHelper
							.decryptAesEcb(
									CryptoHelper
											.decryptRsaToAesKey(
													activity.keyStoreHelper
															.getPrivateKey("uaaRSAAccessRefresh"),
													activity.prefs
															.getString(
																	activity.getString(R.string.uaa_random_aes),
																	"")),
									activity.prefs.getString(activity
											.getString(R.string.uaa_refresh_token),
											""));
				}

			}
		} catch (NoSuchPaddingException | NoSuchAlgorithmException
				| NoSuchProviderException | InvalidAlgorithmParameterException
				| InvalidKeyException | BadPaddingException | KeyStoreException
				| IllegalBlockSizeException | CertificateException
				| IOException | UnrecoverableEntryException
				| InvalidParameterSpecException e) {
			// Crypto and keystore failures are swallowed, and printed only in test builds, leaving
			// the token fields as they were before the call.
			if (BritishGasApplication.isTesting()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The bound flag comes from bindService's return value; the connection's onServiceConnected
	 * then starts SmartCardDetailsLoader.
	 */
	static void bindSmartCardDetailsService(PrepayTopupActivity activity) {
		TestLog.debug("GasTopupTabFragment",
				" bindService bindService bindService bindService bindService ");
		Intent bindIntent = new Intent(activity,
				PrepayGetSmartCardsDetailsSvcImpl.class);
		bindIntent
				.setAction("com.lantenex.android.britishgas.svc.PrepayGetSmartCardsDetailsSvc");
		activity.smartCardServiceBound = activity.bindService(bindIntent,
				activity.smartCardConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Rebuilds the tabs and fragments after a reload, then tells the adapter its data changed so
	 * the pager refreshes its pages.
	 */
	static void refreshAccountTabs(PrepayTopupActivity activity) {

		activity.setupTabs();

		if (activity.viewPager != null && activity.viewPager.getAdapter() != null) {

			activity.viewPager.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Only acts once the refresh service bind has succeeded.
	 */
	static void startAccessTokenRefresh(PrepayTopupActivity activity) {
		// access token refresh
		if (activity.refreshServiceBound && activity.refreshConnection != null) {
			// A new refresh starts only when none is running, so failures arriving together start
			// a single request.
			if (activity.refreshTask == null
					|| activity.refreshTask.isCancelled()
					|| activity.refreshTask.getStatus().equals(
							AsyncTask.Status.FINISHED)) {

				// Without a stored refresh token there is nothing to exchange, so the user sees
				// the ineligible message and no step is retried.
				if (activity.refreshToken != null) {
					activity.refreshTask = activity
							.new AccessTokenRefresher(
							activity,
							"Loading account details...",
							activity.refreshToken, "refresh_token");
					activity.refreshTask.execute();
				} else {
					PopupDialogs.showPopupWithIntent(activity.getString(R.string.info_message_dialog_title),
							activity, activity.getString(R.string.Payment_orders_ineligble), null,
							activity, false);
				}

			}

		}
	}

	/**
	 * Decides the next step after the smart card fetch: an auth failure goes to the token refresh,
	 * and every other outcome, including a null result, binds the vend service.
	 */
	static void handleSmartCardResult(PrepayTopupActivity activity,
			GetSmartCardDetailsDto smartCardDetails) {

		String error = activity
				.getString(R.string.error_failed_to_get_card_details);
		if (smartCardDetails != null) {
			// A result code of -9000 is handled the same as an HTTP 401: this step is flagged and
			// the token is refreshed.
			if (smartCardDetails.getResultCode() == -9000) {
				activity.smartCardAuthFailed = true;
				activity.vendAuthFailed = false;
				activity.cardTokenAuthFailed = false;
				activity.bindRefreshService();

			} else {
				activity.bindVendService();
			}
		} else {
			activity.bindVendService();
		}
	}

	/**
	 * Decides the next step after a vend fetch: a null result goes straight to card tokens, -9000
	 * goes to the token refresh, and otherwise the prepay account count decides whether a second
	 * vend fetch is needed.
	 */
	static void handleVendResult(PrepayTopupActivity activity,VendTransactionsSessionDto vendTransactions)
	{
		if (vendTransactions != null) {
			if (vendTransactions.getResultCode() == -9000) {
				activity.vendAuthFailed = true;
				activity.cardTokenAuthFailed = false;
				activity.smartCardAuthFailed = false;
				activity.bindRefreshService();
			} else {
				if (vendTransactions == null) {
					activity.bindCardTokenService();
				} else {
					int accountCount = com.lantenex.android.britishgas.providers.AccountHelper
							.getPrepayAccountIds(activity)
							.size();
					// For example, with 2 accounts the first call (gas) sets the flag and rebinds
					// the vend service, which fetches electricity; the second call finds the flag
					// set and binds the card token service.
					if (accountCount > 0 && accountCount == 2
							&& !activity.twoAccountsHandledFlag) {
						activity.twoAccountsHandledFlag = true;
						activity.unbindVendService();
						activity.bindVendService();
					} else if (accountCount > 0 && accountCount == 2
							&& activity.twoAccountsHandledFlag) {
						activity.bindCardTokenService();
					} else if (accountCount > 0 && accountCount == 1) {
						// One account needs one vend fetch, so the chain moves straight to card
						// tokens; with any other count the chain stops here.
						activity.bindCardTokenService();
					}
				}
			}

		} else {
			// A missing result, from an error or from an account count other than 1 or 2, still
			// moves the chain on to card tokens.
			activity.bindCardTokenService();
		}
	}
	
	
}
