/*
 * A layout that wraps a screen's own content in a shared template with a header, an optional flame
 * image, a progress view and a bottom menu handle. The constructor reads the custom XML attributes
 * into fields and inflates the template. Each later addView call builds a header, puts the child
 * into the template's content area and applies those fields. The header's chat button asks for
 * agent availability on a queue picked by the type of the hosting Activity, then either starts a
 * chat or shows an "unavailable" popup. The constructor's context is cast to Activity in addView,
 * so the view must be inflated with an Activity context.
 */
package com.lantenex.android.britishgas.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.OptionsActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.accounts.AccountSummaryActivity;
import com.lantenex.android.britishgas.accounts.ServiceOffersActivity;
import com.lantenex.android.britishgas.mr.MROptionsActivity;
import com.lantenex.android.britishgas.prepay.topup.PrepayTopupActivity;
import com.lantenex.android.britishgas.providers.ContentHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.testing.TestPageLauncher;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.ixnotec.chat.NuanMessaging;

/**
 * The flag fields are set once in the constructor and read only when children are added, so
 * changing them later has no effect on content already placed.
 */
public class StandardView extends LinearLayout {
    LayoutInflater layoutInflater;
    View inflatedView;
    private String title = "";
    private boolean showMenuHandle;
    private boolean useScrollView;
    private boolean showFlame;
    private boolean showOptions;
    private boolean hasNavigationButtonText;
    private String navigationButtonText;
    private boolean showChatButton;
    private boolean pushContentAboveMenuHandle;
    int queueId;
    Context context;
    String logTag="StandardView";
    /**
     * Every custom attribute is read from this namespace, so attributes written under a different
     * prefix URI are not found and fall back to their defaults.
     */
    public static String resAutoNamespace = "http://schemas.android.com/apk/res-auto";

    public StandardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        // The title is taken only when the attribute is a resource reference. A literal string
        // such as "Bills" makes getAttributeResourceValue return the -1 default, so the title
        // stays the empty string.
        if (attrs.getAttributeValue(resAutoNamespace, "title") != null
            && attrs.getAttributeResourceValue(resAutoNamespace, "title", -1) != -1) {
            title = getContext().getString(attrs.getAttributeResourceValue(resAutoNamespace, "title", 0));
        }

        // A string resource can switch the menu handle off for every screen: unless
        // enableHomeHandle reads "true" in any case, the showMenuHandle attribute is ignored.
        if(getContext().getString(R.string.enableHomeHandle).equalsIgnoreCase("true")){
            showMenuHandle = attrs.getAttributeBooleanValue(resAutoNamespace, "showMenuHandle", true);
        }
        else{
            showMenuHandle = false;
        }
        useScrollView = attrs.getAttributeBooleanValue(resAutoNamespace, "useScrollView", true);
        showFlame = attrs.getAttributeBooleanValue(resAutoNamespace, "showFlame", false);
        showOptions = attrs.getAttributeBooleanValue(resAutoNamespace, "showOptions", false);
        // The text is used as written in XML and is not resolved as a resource. Any value, even an
        // empty one, makes the navigation button visible later.
        if (attrs.getAttributeValue(resAutoNamespace, "navigationButtonText") != null) {
            navigationButtonText = attrs.getAttributeValue(resAutoNamespace, "navigationButtonText");
            hasNavigationButtonText = true;
        }
        showChatButton = attrs.getAttributeBooleanValue(resAutoNamespace, "showChatButton", false);
        pushContentAboveMenuHandle = attrs.getAttributeBooleanValue(resAutoNamespace, "pushContentAboveMenuHandle", true);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true places the template's views inside this layout, and
        // addView later looks up the template's ids, such as contentScroll, frame and footer.
        inflatedView = layoutInflater.inflate(R.layout.default_template, this,true);

        FloatingActionButton rightLowerButton = (FloatingActionButton) inflatedView.findViewById(R.id.floatingActionButton);

        com.appdynamics.eumagent.runtime.c.a(rightLowerButton, new View.OnClickListener(){

            @Override
            public void onClick(final View view) {
                // The floating button starts a chat with every site, unit, group, brand, threshold
                // and spec argument null, unlike the header chat button, which looks these up and
                // checks availability first.
                CommonUtils.startChat(StandardView.this.context,null,null,null,null,null,null);
            }
        });

    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only in testing builds does a long press on the header open the test page launcher. In
        // release builds the header gets no long-click handler here.
        if (BritishGasApplication.isTesting()) {
            TestLog.debug(logTag, "Test Mode - Not for release");
            BGHeaderView headerView = (BGHeaderView) findViewById(R.id.header);

            headerView.setLongClickable(true);
            headerView.setOnLongClickListener(
                TestPageLauncher.createLongClickListener(getContext()));
        }
    }

    @SuppressLint("WrongViewCast")
    public final void setHeaderTitleRes(final int title) {
        // The header is looked up by id on each call. It exists only after a child has been added
        // through addView, so calling this earlier finds nothing.
        BGHeaderView headerView = (BGHeaderView) findViewById(R.id.header);
        headerView.setTitleResource(title);
    }

    @SuppressLint("WrongViewCast")
    public final void setHeaderTitle(final String title) {
        BGHeaderView headerView = (BGHeaderView) findViewById(R.id.header);
        // Unlike setHeaderTitleRes, this goes through the header's animated title setter.
        headerView.setTitleAnimated(title);
    }

    public final void hideFooterSlider() {
        HomeHandleView homeHandleView = (HomeHandleView) findViewById(R.id.footer);
        // Only the slider inside the footer is hidden. The footer itself keeps its space and
        // visibility.
        LinearLayout sliderIcon = (LinearLayout) homeHandleView.findViewById(R.id.slider);
        sliderIcon.setVisibility(View.GONE);
    }

    @SuppressLint("WrongViewCast")
    public static void setFloatingButtonVisible(final View v, final boolean visible) {
        FloatingActionButton rightLowerButton = (FloatingActionButton) v.findViewById(R.id.floatingActionButton);
        if (visible) {
            rightLowerButton.setVisibility(View.VISIBLE);
        } else {
            rightLowerButton.setVisibility(View.GONE);
        }
    }

    public final void setProgressVisible(final boolean visible) {
        View progressView = findViewById(R.id.progress);
        if (visible) {
            progressView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the progress view's space, so hiding it does not
            // shift the views around it.
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    public final Button getNavigationButton() {
        return (Button) findViewById(R.id.navigationButton);
    }

    public final void setFlameVisible(final boolean visible) {
        ImageView flameImageView = (ImageView) findViewById(R.id.flame);
        if (visible) {
            // The fade-in starts on each call with true, even if the flame is already showing.
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            flameImageView.startAnimation(animation);
            flameImageView.setVisibility(View.VISIBLE);
        } else {
            flameImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void addView(final View child, ViewGroup.LayoutParams params) {
        // The header gets its title from the title field as it stands when the child is added.
        // Later changes go through setHeaderTitle or setHeaderTitleRes.
        final BGHeaderView header = new BGHeaderView(getContext());
        header.setId(R.id.header);
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        header.setTitleAnimated(title);
        final Activity activity = (Activity) this.context;
        Button optionsButton = (Button) header.findViewById(R.id.options);
        com.appdynamics.eumagent.runtime.c.a(optionsButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting Activity receives request code 1 in onActivityResult when the
                // options screen finishes.
                activity.startActivityForResult(new Intent(activity, OptionsActivity.class), 1);
            }
        });

        ImageView chatButton = (ImageView) header.findViewById(R.id.chatButton);
        com.appdynamics.eumagent.runtime.c.a(chatButton, new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String gasElecThreshold, appointmentThreshold, powerServThreshold;
                String gasElecQmSpecID, appointmentQmSpecID, powerServQmSpecID;

                // Both values are read again on each click, so changed content takes effect
                // without rebuilding the view.
                String threshold = ContentHelper.getRawValue(activity, ContentHelper.Key.Threshold);
                String qmSpecId = ContentHelper.getRawValue(activity, ContentHelper.Key.QmSpecId);

                gasElecThreshold = threshold;
                appointmentThreshold = threshold;
                powerServThreshold = threshold;

                gasElecQmSpecID = qmSpecId;
                appointmentQmSpecID = qmSpecId;
                powerServQmSpecID = qmSpecId;
                // A null or blank value falls back to "3.0" for thresholds and "92" for spec IDs.
                // For example, a raw threshold of "  " trims to empty and becomes "3.0", while "5"
                // is kept. All three queues get the same raw value, so they always end up equal.
                if (gasElecThreshold == null || gasElecThreshold.trim().isEmpty()) { gasElecThreshold = "3.0"; }
                if (appointmentThreshold == null || appointmentThreshold.trim().isEmpty()) { appointmentThreshold = "3.0"; }
                if (powerServThreshold == null || powerServThreshold.trim().isEmpty()) { powerServThreshold = "3.0"; }

                if (gasElecQmSpecID == null || gasElecQmSpecID.trim().isEmpty()) { gasElecQmSpecID = "92"; }
                if (appointmentQmSpecID == null || appointmentQmSpecID.trim().isEmpty()) { appointmentQmSpecID = "92"; }
                if (powerServQmSpecID == null || powerServQmSpecID.trim().isEmpty()) { powerServQmSpecID = "92"; }

                // Account summary and any other screen use the gas and electricity queue
                if(!(activity instanceof AccountSummaryActivity) && ((activity instanceof ServiceOffersActivity) || (activity instanceof MROptionsActivity) || (activity instanceof PrepayTopupActivity))) {

                    // Service offers and meter-reading options share the homecare unit and group
                    // IDs and differ only in which threshold and spec copy they pass on. Prepay
                    // top-up uses the pay-as-you-go IDs.
                    if(activity instanceof ServiceOffersActivity) {

                        final String siteID = activity.getString(R.string.common_siteID);
                        final String businessUnitID = activity.getString(R.string.homecare_ee_buID);
                        final String agentGroupId = activity.getString(R.string.homecare_ee_agID);
                        final String brandID = activity.getString(R.string.common_brID);

                        // The threshold and spec variables are reassigned above, so they are not
                        // effectively final. These final copies let the anonymous callbacks
                        // capture them.
                        final String appointmentThresholdValue = appointmentThreshold;
                        final String appointmentQmId = appointmentQmSpecID;

                        try {
                            // Chat starts when the status getToken() is "online" or "busy" (any case), or
                            // when NuanMessaging.getInstance().isChatInProgress() is true. A null response, a response
                            // where getClosed() and getActive() are not both true, or the second callback each
                            // show the unavailable popup.
                            com.ixnotec.chat.AgentAvailabilityRequest.builder()
                                    .setSiteId(siteID)
                                    .setBusinessUnitId(businessUnitID)
                                    .setAgentGroupId(agentGroupId)
                                    .setQueueThreshold(3.0)
                                    .setSuccessListener(new com.ixnotec.callback.ResponseCallback() {
                                        @Override
                                        public void onResponse(Object response) {
                                            // The cast assumes the success callback always
                                            // delivers a SessionResponse. Any other type throws
                                            // ClassCastException inside the callback.
                                            com.ixnotec.chat.response.SessionResponse responseObject = (com.ixnotec.chat.response.SessionResponse)response;
                                            if(responseObject != null && responseObject.getClosed()
                                                    && responseObject.getActive()) {
                                                if ((responseObject.getToken() != null
                                                        && "online".equalsIgnoreCase(responseObject.getToken()))
                                                        || NuanMessaging.getInstance().isChatInProgress()){
                                                    CommonUtils.startChat(context,siteID, businessUnitID, agentGroupId, brandID, appointmentThresholdValue, appointmentQmId);
                                                } else if ((responseObject.getToken() != null
                                                        && "busy".equalsIgnoreCase(responseObject.getToken()))
                                                        || NuanMessaging.getInstance().isChatInProgress()){
                                                    CommonUtils.startChat(context,siteID, businessUnitID, agentGroupId, brandID, appointmentThresholdValue, appointmentQmId);
                                                } else {
                                                    PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                            context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);
                                                }

                                            }else {
                                                PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                        context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);
                                            }
                                        }
                                    })
                                    .setErrorListener(new com.ixnotec.callback.ErrorCallback() {
                                        @Override
                                        public void onError(com.ixnotec.chat.response.BaseResponse response) {
                                            PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                    context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);

                                        }
                                    })
                                    .build()
                                    .requestAvailability();
                        }
                        catch (Exception ex){
                            // An exception while building or sending the request is only logged,
                            // so in that case the user sees neither a chat nor a popup.
                            TestLog.error(logTag,"Exception occurred while fetching agent availability "+ex.getMessage());
                        }
                    }
                    else if(activity instanceof MROptionsActivity){

                        final String siteID = activity.getString(R.string.common_siteID);
                        final String businessUnitID = activity.getString(R.string.homecare_ee_buID);
                        final String agentGroupId = activity.getString(R.string.homecare_ee_agID);
                        final String brandID = activity.getString(R.string.common_brID);

                        // Final copies again, so the callbacks can capture the values. They carry
                        // the same numbers as the other queues' copies.
                        final String powerServThresholdValue = powerServThreshold;
                        final String powerServQmId = powerServQmSpecID;

                        try {
                            com.ixnotec.chat.AgentAvailabilityRequest.builder()
                                    .setSiteId(siteID)
                                    .setBusinessUnitId(businessUnitID)
                                    .setAgentGroupId(agentGroupId)
                                    .setQueueThreshold(3.0)
                                    .setSuccessListener(new com.ixnotec.callback.ResponseCallback() {
                                        @Override
                                        public void onResponse(Object response) {
                                            com.ixnotec.chat.response.SessionResponse responseObject = (com.ixnotec.chat.response.SessionResponse)response;
                                            if(responseObject != null && responseObject.getClosed()
                                                    && responseObject.getActive()) {
                                                if ((responseObject.getToken() != null
                                                        && "online".equalsIgnoreCase(responseObject.getToken()))
                                                        || NuanMessaging.getInstance().isChatInProgress()){
                                                    CommonUtils.startChat(context,siteID, businessUnitID, agentGroupId, brandID, powerServThresholdValue, powerServQmId);
                                                } else if ((responseObject.getToken() != null
                                                        && "busy".equalsIgnoreCase(responseObject.getToken()))
                                                        || NuanMessaging.getInstance().isChatInProgress()){
                                                    CommonUtils.startChat(context,siteID, businessUnitID, agentGroupId, brandID, powerServThresholdValue, powerServQmId);
                                                } else {
                                                    PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                            context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);
                                                }

                                            }else {
                                                PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                        context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);
                                            }
                                        }
                                    })
                                    .setErrorListener(new com.ixnotec.callback.ErrorCallback() {
                                        @Override
                                        public void onError(com.ixnotec.chat.response.BaseResponse response) {
                                            PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                    context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);

                                        }
                                    })
                                    .build()
                                    .requestAvailability();
                        }
                        catch (Exception ex){
                            TestLog.error(logTag,"Exception occurred while fetching agent availability "+ex.getMessage());
                        }
                    }
                    else if(activity instanceof PrepayTopupActivity){
                        final String siteID = activity.getString(R.string.common_siteID);
                        // Only this branch swaps the unit and group IDs for the pay-as-you-go
                        // ones. The site and brand IDs are the same for every queue.
                        final String businessUnitID = activity.getString(R.string.pay_as_you_go_buID);
                        final String agentGroupId = activity.getString(R.string.pay_as_you_go_agID);
                        final String brandID = activity.getString(R.string.common_brID);

                        final String gasElecThresholdValue = gasElecThreshold;
                        final String gasElecQmId = gasElecQmSpecID;

                        try {
                            com.ixnotec.chat.AgentAvailabilityRequest.builder()
                                    .setSiteId(siteID)
                                    .setBusinessUnitId(businessUnitID)
                                    .setAgentGroupId(agentGroupId)
                                    .setQueueThreshold(3.0)
                                    .setSuccessListener(new com.ixnotec.callback.ResponseCallback() {
                                        @Override
                                        public void onResponse(Object response) {
                                            com.ixnotec.chat.response.SessionResponse responseObject = (com.ixnotec.chat.response.SessionResponse)response;
                                            if(responseObject != null && responseObject.getClosed()
                                                    && responseObject.getActive()) {
                                                if ((responseObject.getToken() != null
                                                        && "online".equalsIgnoreCase(responseObject.getToken()))
                                                        || NuanMessaging.getInstance().isChatInProgress()){
                                                    CommonUtils.startChat(context,siteID, businessUnitID, agentGroupId, brandID, gasElecThresholdValue, gasElecQmId);
                                                } else if ((responseObject.getToken() != null
                                                        && "busy".equalsIgnoreCase(responseObject.getToken()))
                                                        || NuanMessaging.getInstance().isChatInProgress()){
                                                    CommonUtils.startChat(context,siteID, businessUnitID, agentGroupId, brandID, gasElecThresholdValue, gasElecQmId);
                                                } else {
                                                    PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                            context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);
                                                }

                                            }else {
                                                PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                        context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);
                                            }
                                        }
                                    })
                                    .setErrorListener(new com.ixnotec.callback.ErrorCallback() {
                                        @Override
                                        public void onError(com.ixnotec.chat.response.BaseResponse response) {
                                            PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                    context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);

                                        }
                                    })
                                    .build()
                                    .requestAvailability();
                        }
                        catch (Exception ex){
                            TestLog.error(logTag,"Exception occurred while fetching agent availability "+ex.getMessage());
                        }
                    }
                }
                else {
                    // Reached for the account summary and for every Activity not tested above,
                    // with the gas and electricity IDs.
                    final String siteID = activity.getString(R.string.common_siteID);
                    final String businessUnitID = activity.getString(R.string.gas_electricity_buID);
                    final String agentGroupId = activity.getString(R.string.gas_electricity_agID);
                    final String brandID = activity.getString(R.string.common_brID);

                    // Final copies so the anonymous callbacks below can capture them.
                    final String gasElecThresholdValue = gasElecThreshold;
                    final String gasElecQmId = gasElecQmSpecID;

                    try {
                        com.ixnotec.chat.AgentAvailabilityRequest.builder()
                                .setSiteId(siteID)
                                .setBusinessUnitId(businessUnitID)
                                .setAgentGroupId(agentGroupId)
                                .setQueueThreshold(3.0)
                                .setSuccessListener(new com.ixnotec.callback.ResponseCallback() {
                                    @Override
                                    public void onResponse(Object response) {
                                        com.ixnotec.chat.response.SessionResponse responseObject = (com.ixnotec.chat.response.SessionResponse)response;
                                        if(responseObject != null && responseObject.getClosed()
                                                && responseObject.getActive()) {
                                            if ((responseObject.getToken() != null
                                                    && "online".equalsIgnoreCase(responseObject.getToken()))
                                                    || NuanMessaging.getInstance().isChatInProgress()){
                                                CommonUtils.startChat(context,siteID, businessUnitID, agentGroupId, brandID, gasElecThresholdValue, gasElecQmId);
                                            } else if ((responseObject.getToken() != null
                                                    && "busy".equalsIgnoreCase(responseObject.getToken()))
                                                    || NuanMessaging.getInstance().isChatInProgress()){
                                                CommonUtils.startChat(context,siteID, businessUnitID, agentGroupId, brandID, gasElecThresholdValue, gasElecQmId);
                                            } else {
                                                PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                        context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);
                                            }

                                        }else {
                                            PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                    context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);
                                        }
                                    }
                                })
                                .setErrorListener(new com.ixnotec.callback.ErrorCallback() {
                                    @Override
                                    public void onError(com.ixnotec.chat.response.BaseResponse response) {
                                        PopupDialogs.showPopupWithIntent(context.getString(R.string.web_chat_overlay_title) ,
                                                context, context.getString(R.string.web_chat_agent_unavailable_error) , null, activity, false);

                                    }
                                })
                                .build()
                                .requestAvailability();
                    }
                    catch (Exception ex){
                        TestLog.error(logTag,"Exception occurred while fetching agent availability "+ex.getMessage());
                    }
                }
            }

        });
        ((LinearLayout) findViewById(R.id.view)).addView(header);

        final FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
        final ScrollView contentContainer = (ScrollView) findViewById(R.id.contentScroll);
        // If the template has no view with id contentScroll, the child goes straight into this
        // layout and none of the flag-driven setup below runs.
        if (contentContainer == null) {
            super.addView(child, params);
        } else {
            if (useScrollView) {
                // With scrolling, the child goes inside the scroll view, and scrollbars stay
                // visible instead of fading.
                contentContainer.addView(child, params);
                contentContainer.setScrollbarFadingEnabled(false);
            } else {
                // Without scrolling, the scroll view is taken out of the frame and the child takes
                // its place. A later addView call then no longer finds contentScroll and takes the
                // branch above.
                frame.removeView(contentContainer);
                frame.addView(child, params);
            }
            setFlameVisible(showFlame);
            Button optionsImageView = (Button) findViewById(R.id.options);
            // Options are only ever made visible here. With showOptions false, the button keeps
            // whatever visibility the header gives it.
            if (showOptions) {
                optionsImageView.setVisibility(View.VISIBLE);
            }
            if (hasNavigationButtonText) {
                Button button = getNavigationButton();
                button.setText(navigationButtonText);
                button.setVisibility(View.VISIBLE);
            }
            if (showChatButton) {
                ImageView chatImageView = (ImageView) findViewById(R.id.chatButton);
                chatImageView.setVisibility(View.VISIBLE);
            }
            final View handleView = findViewById(R.id.footer);
            if (!showMenuHandle) {
                // With the handle hidden, no bottom padding is added to the content.
                handleView.setVisibility(View.GONE);
            } else if (pushContentAboveMenuHandle) {
                final ViewTreeObserver viewTreeObserver = handleView.getViewTreeObserver();
                // Adding a listener to an observer that is no longer alive throws
                // IllegalStateException, hence the check.
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first callback, so the
                                // padding is set once, not on every layout pass. It asks the
                                // handle for its current observer because the one captured above
                                // may no longer be alive.
                                handleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                // Keep the content clear of the menu handle's slider
                                child.setPadding(child.getPaddingLeft(),
                                    child.getPaddingTop(), child.getPaddingRight(),
                                    handleView.findViewById(R.id.slider).getMeasuredHeight());
                            }
                        }
                    );
                }
            }
        }
    }
    public final void setQueueId(int id){
        // Stores the queue ID in the queueId field. The chat button picks its queue from the
        // hosting Activity's type, not from this field.
        this.queueId=id;
    }


}
