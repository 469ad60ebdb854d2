/*
 * Lists four web chat topics and, when one is tapped, deals with any chat already running before
 * asking the chat library whether agents are available. onCreateActivity adds a section header and
 * four cells. Each cell is tagged with one of the negative topic constants and reports clicks back
 * to this activity. onClick checks the network and the stored last category, then restarts, closes
 * after confirmation, or opens the topic through openChatForTopic. openChatForTopic saves the tag
 * as the last category and passes that topic's IDs to startChatSession, whose callbacks either
 * call CommonUtils.startChat or show an agent-unavailable popup.
 */
package com.lantenex.android.britishgas.webchat;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.service.NetworkChecker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.PreferencesHelper;
import com.lantenex.android.britishgas.view.StandardView;
import com.lantenex.android.britishgas.view.cells.CellViews;
import com.ixnotec.chat.NuanMessaging;

public class WebChatTopicsActivity extends BritishGasBaseActivity implements OnClickListener {

	private static final String LOG_TAG = "WebChatTopicsActivity";

	/**
	 * Each topic constant is used as a cell tag, as the stored last category and as a switch case
	 * in openChatForTopic. All four are negative, so none of them can be mistaken for the 0 that
	 * onClick reads as "nothing stored".
	 */
	private static final int MOBILE_APP_WEBSITE = -1;

	private static final int GAS_APP_WEBSITE = -2;

	private static final int HOMECARE_APP_WEBSITE = -3;

	private static final int PAY_AS_YOU_GO_APP_WEBSITE = -6;

	private ViewGroup listContainer;

	private boolean fromLoginPageTile = false;

	@Override
	public final void onCreateActivity(final Bundle savedInstanceState) {

		// Without the extra, the flag keeps its false default.
		if (getIntent().hasExtra("login_page_tile_identifier")) {
			fromLoginPageTile = getIntent().getBooleanExtra("login_page_tile_identifier", false);
		}

		setContentView(R.layout.web_chat_topics_layout);

		// This lookup must come after setContentView. Views are added to the container in code
		// order, so the header is shown first and the topics follow in the order below.
		listContainer = (ViewGroup) findViewById(R.id.list);

		View sectionHeader = CellViews.createSectionHeader(listContainer, getString(R.string.web_chat_screen_subtitle));
		listContainer.addView(sectionHeader);

		/* Tech Support */
		TestLog.debug(LOG_TAG, "Populating Tech Support Cell");
		// The same variable is reused for all four cells. Each cell still gets its own tag and the
		// same click listener.
		View customerServicesCell = CellViews.createCellWithIcon(listContainer,
				getString(R.string.web_chat_topic_website_online_support_title), R.drawable.d4_4_2_list_element_arrow);
		listContainer.addView(customerServicesCell);
		// The int is autoboxed to an Integer tag, which onClick and openChatForTopic cast back
		// with (Integer).
		customerServicesCell.setTag(MOBILE_APP_WEBSITE);
		customerServicesCell.setOnClickListener(this);

		/* Energy Customer Services */
		TestLog.debug(LOG_TAG, "Populating Energy Customer Services Cell");
		customerServicesCell = CellViews.createCellWithIcon(listContainer,
				getString(R.string.web_chat_topic_gas_electricity_enquiries_title),
				R.drawable.d4_4_2_list_element_arrow);
		listContainer.addView(customerServicesCell);
		customerServicesCell.setTag(GAS_APP_WEBSITE);
		customerServicesCell.setOnClickListener(this);

		/* Services Customer Services */
		TestLog.debug(LOG_TAG, "Populating Services Customer Services Cell");
		customerServicesCell = CellViews.createCellWithIcon(listContainer,
				getString(R.string.web_chat_topic_homecare_engineer_enquiries_title),
				R.drawable.d4_4_2_list_element_arrow);
		listContainer.addView(customerServicesCell);
		customerServicesCell.setTag(HOMECARE_APP_WEBSITE);
		customerServicesCell.setOnClickListener(this);

		/* PAYGE Queries */
		TestLog.debug(LOG_TAG, "Populating PAYGE Queries Cell");
		customerServicesCell = CellViews.createCellWithIcon(listContainer,
				getString(R.string.web_chat_topic_payge_queries_title), R.drawable.d4_4_2_list_element_arrow);
		listContainer.addView(customerServicesCell);
		customerServicesCell.setTag(PAY_AS_YOU_GO_APP_WEBSITE);
		customerServicesCell.setOnClickListener(this);
	}

	/**
	 * Only delegates to the base class; there is no per-resume work for this screen.
	 */
	@Override
	protected final void onResumeActivity() {
		super.onResumeActivity();
	}

	@Override
	public void onClick(final View v) {
		// Every cell built in onCreateActivity gets a tag. A view without one is logged and ignored.
		if (v.getTag() != null) {
			BritishGasApplication application = (BritishGasApplication) getApplication();
			if (NetworkChecker.isNetworkAvailable(application)) {
				// Reads the value that openChatForTopic writes under the same two keys. For
				// example, after the energy topic was opened, this holds -2.
				int lastSelectedCategory = PreferencesHelper.getInstance().getInt(this, getString(R.string.uaa_token),
						"LAST_SELECTED_CHAT_CATEGORY");
				// A stored category of 0 means nothing was chosen yet. The existing-session path
				// runs only when a category is stored and NuanMessaging.getInstance().isChatInProgress() returns true.
				// Otherwise the topic opens directly.
				if (lastSelectedCategory != 0 && NuanMessaging.getInstance().isChatInProgress()) {
					// Tapping the same topic again calls NuanMessaging.getInstance().restartChat(this) instead of
					// starting a new request. A different topic first asks for confirmation before
					// switching.
					if (lastSelectedCategory == (Integer) v.getTag()) {
						// The stored category is left as it is, because the topic has not changed.
						NuanMessaging.getInstance().restartChat(this);
					} else {
						// Runs only after the existing chat has closed successfully. The tapped
						// topic then opens as if no chat had been running, and its tag becomes the
						// stored category.
						final com.ixnotec.callback.ResponseCallback disconnectSuccessListener = new com.ixnotec.callback.ResponseCallback() {

							@Override
							public final void onResponse(final Object result) {

								openChatForTopic(v);

							}
						};

						// If closing fails, the error is only logged. The new topic is not opened
						// and the stored category stays the old one.
						final com.ixnotec.callback.ErrorCallback disconnectErrorListener = new com.ixnotec.callback.ErrorCallback() {

							@Override
							public final void onError(final com.ixnotec.chat.response.BaseResponse result) {
								TestLog.error(LOG_TAG, getString(R.string.agent_busy_message));
							}
						};

						// Only the Ok button is given a listener. The chat is closed only after
						// the user confirms; otherwise nothing changes.
						PopupDialogs.showCtaPopup(this, getString(R.string.web_chat_overlay_title),
								getString(R.string.close_existing_chat_confirmation_message),
								new OnClickListener() {

									@Override
									public final void onClick(final View v) {
										NuanMessaging.getInstance().closeChat(disconnectSuccessListener, disconnectErrorListener);
										getStandardView();
										// Hides the progress indicator as soon as the close
										// request has been sent, before either close callback has
										// run.
										getStandardView().setProgressVisible(false);
									}
								}, null, null, "Ok",
								"Cancel", false, "");
					}

				} else {
					openChatForTopic(v);
				}

			} else {
				// With no network, only the error popup is shown. No category is stored and no
				// request is sent.
				String errorMessage = getString(R.string.network_unavailable_error_message);
				PopupDialogs
						.showPopupWithIntent(getString(R.string.error_page_title), this, errorMessage, null, null,
								false);
			}

		} else {
			TestLog.error(LOG_TAG, "View element is null");
		}
	}

	/**
	 * Turns the tapped cell's tag into a per-topic availability request. Site and brand IDs are
	 * shared by all topics; only the business unit and agent group IDs differ.
	 */
	private void openChatForTopic(final View v) {
		int tagIdentifier = (Integer) v.getTag();
		// Both values can be missing or blank in content. The checks below replace them with
		// defaults. For example, a threshold of "  " trims to empty and becomes "3.0".
		String thresholdValue = ContentHelper.getRawValue(this, ContentHelper.Key.Threshold);
		String queueSpecId = ContentHelper.getRawValue(this, ContentHelper.Key.QmSpecId);

		if (thresholdValue == null || thresholdValue.trim().isEmpty()) {
			thresholdValue = "3.0";
		}

		if (queueSpecId == null || queueSpecId.trim().isEmpty()) {
			queueSpecId = "92";
		}

		final String threshold = thresholdValue;
		final String qmSpecId = queueSpecId;

		// The category is saved before availability is known. It stays stored even if the request
		// later fails or no agent is free.
		PreferencesHelper.getInstance().putInt(this, getString(R.string.uaa_token), "LAST_SELECTED_CHAT_CATEGORY",
				(Integer) v.getTag());

		switch (tagIdentifier) {
			case MOBILE_APP_WEBSITE:
				startChatSession(getString(R.string.common_siteID),
						getString(R.string.mobile_app_website_buID), getString(R.string.mobile_app_website_agID),
						getString(R.string.common_brID), threshold,
						qmSpecId);
				break;
			case GAS_APP_WEBSITE:
				startChatSession(getString(R.string.common_siteID),
						getString(R.string.gas_electricity_buID), getString(R.string.gas_electricity_agID),
						getString(R.string.common_brID), threshold,
						qmSpecId);
				break;
			case HOMECARE_APP_WEBSITE:
				startChatSession(getString(R.string.common_siteID),
						getString(R.string.homecare_ee_buID), getString(R.string.homecare_ee_agID),
						getString(R.string.common_brID), threshold,
						qmSpecId);
				break;
			case PAY_AS_YOU_GO_APP_WEBSITE:
				startChatSession(getString(R.string.common_siteID),
						getString(R.string.pay_as_you_go_buID), getString(R.string.pay_as_you_go_agID),
						getString(R.string.common_brID), threshold, qmSpecId);
				break;
			// Any tag other than the four constants starts nothing, although it was still stored
			// above.
			default:
				break;
		}
	}

	/**
	 * Sends one availability request; nothing happens until one of its callbacks runs.
	 */
	private void startChatSession(final String siteId, final String businessUnitId,
			final String agentGroupId, final String brandId, final String threshold, final String qmSpecId) {
		// Any exception while building or sending the request is only logged, with no popup. For
		// example, a threshold from content such as "abc" makes Double.parseDouble throw here.
		try {
			// builds the agent availability request and sends it straight away
			com.ixnotec.chat.AgentAvailabilityRequest.builder()
					.setSiteId(siteId)
					.setBusinessUnitId(businessUnitId)
					.setAgentGroupId(agentGroupId)
					.setQueueThreshold(Double.parseDouble(threshold))
					.setSuccessListener(new com.ixnotec.callback.ResponseCallback() {

						@Override
						public final void onResponse(final Object response) {
							// A chat starts only if the response is non-null and both getClosed() and getActive()
							// return true. Every other outcome shows the agent-unavailable popup.
							com.ixnotec.chat.response.SessionResponse availabilityResponse = (com.ixnotec.chat.response.SessionResponse) response;
							if (availabilityResponse != null && availabilityResponse.getClosed()
									&& availabilityResponse.getActive()) {
								// The getToken() status is compared without regard to case. "online",
								// "busy" or NuanMessaging.getInstance().isChatInProgress() returning true all lead to
								// CommonUtils.startChat.
								if (availabilityResponse.getToken() != null
										&& "online".equalsIgnoreCase(availabilityResponse
												.getToken())
										|| NuanMessaging.getInstance().isChatInProgress()) {
									// Because && binds tighter than ||, this condition reads as
									// (token non-null and "online") or chat in progress. An
									// in-progress chat therefore starts here whatever the token
									// is.
									CommonUtils.startChat(
											WebChatTopicsActivity.this, siteId,
											businessUnitId, agentGroupId, brandId, threshold, qmSpecId);
								} else if (availabilityResponse.getToken() != null
										&& "busy".equalsIgnoreCase(availabilityResponse
												.getToken()) || NuanMessaging.getInstance().isChatInProgress()) {
									// This branch is reached only after the first condition
									// failed, so isChatInProgress() is already false. In practice
									// it fires for a "busy" token, and it calls startChat with the
									// same arguments as the first branch.
									CommonUtils.startChat(
											WebChatTopicsActivity.this, siteId,
											businessUnitId, agentGroupId, brandId, threshold, qmSpecId);
								} else {
									// Any other token, including a null one, means no agent is
									// offered.
									PopupDialogs
											.showPopupWithIntent(
													getString(R.string.web_chat_overlay_title),
													WebChatTopicsActivity.this,
													getString(R.string.web_chat_agent_unavailable_error),
													null, WebChatTopicsActivity.this, false);
								}
							} else {
								// Reached when the response is null or either flag returned false.
								PopupDialogs
										.showPopupWithIntent(
												getString(R.string.web_chat_overlay_title),
												WebChatTopicsActivity.this,
												getString(R.string.web_chat_agent_unavailable_error),
												null, WebChatTopicsActivity.this, false);
							}

						}
					})

					.setErrorListener(new com.ixnotec.callback.ErrorCallback() {

						@Override
						public final void onError(final com.ixnotec.chat.response.BaseResponse error) {
							// A failed request shows the same unavailable popup as a negative
							// answer, so the user cannot tell the two cases apart.
							PopupDialogs
									.showPopupWithIntent(
											getString(R.string.web_chat_overlay_title),
											WebChatTopicsActivity.this,
											getString(R.string.web_chat_agent_unavailable_error), null,
											WebChatTopicsActivity.this, false);

						}
					}).build().requestAvailability();
		} catch (Exception e) {
			TestLog.error(LOG_TAG, "Exception occurred while fetching agent availability " + e.getMessage());
		}
	}

}
