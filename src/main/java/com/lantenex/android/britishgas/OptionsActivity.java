/*
 * Builds the options screen as a vertical list of rows, rebuilt on every resume: an account row,
 * store review, recommend-by-email, a feedback row, about, terms, privacy, a test-build row in
 * test builds, and a logout button when signed in. The feedback row opens a dialog offering a
 * feedback email or a tweet. Tweeting opens the compose screen straight away when an access token
 * secret is stored. Otherwise it runs an OAuth sign-in: TwitterRequestTokenTask, a web view
 * started for result code 100, onActivityResult, then TwitterAccessTokenTask, with the client and
 * request token handed between steps through static fields. Logout asks for confirmation, starts
 * the logout service, resets stored flags and restarts the app from its launch screen.
 */
package com.lantenex.android.britishgas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.contactus.FeedbackRowFactory;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors.Properties;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.service.NetworkChecker;
import com.lantenex.android.britishgas.svc.impl.OAMLoginSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.testing.TestPageLauncher;
import com.lantenex.android.britishgas.twitter.ComposeTweetActivity;
import com.lantenex.android.britishgas.twitter.TwitterWebViewActivity;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.ScreenNameStore;
import com.lantenex.android.britishgas.util.UserSessionStore;
import com.lantenex.android.britishgas.view.cells.CellViews;

import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Acts as the click listener for the logout button it creates itself; onClick tells buttons apart
 * by their visible text.
 */
public class OptionsActivity extends BritishGasBaseActivity implements
        OnClickListener {
    /**
     * Read from the stored LOGGED_IN property on each resume; it decides whether the first row
     * shows the signed-in user or a login row, and whether the logout button is added at the end.
     */
    private boolean loggedIn;
    /**
     * Both activity and context point at this instance and are set only in onResumeActivity, so
     * they are null until the first resume; the About and Login handlers and showFollowUsDialog
     * depend on them.
     */
    private Activity activity;
    Context context;
    
    /**
     * Twitter consumer credentials and the callback URL are loaded from string resources each time
     * showFollowUsDialog runs; both tasks read them, so that dialog must have run before either
     * task starts.
     */
    private static String twitterConsumerKey;
    private static String twitterConsumerSecret;
    private static String twitterCallbackUrl;
    /**
     * Not an OAuth value itself but the extras key under which onActivityResult looks up the
     * verifier returned by the sign-in web view.
     */
    private static String twitterOAuthVerifier;
    /**
     * The client and request token are created by TwitterRequestTokenTask and reused by
     * TwitterAccessTokenTask, so the access token step only works after a request token step has
     * set both.
     */
    private static Twitter twitter;
    private static RequestToken requestToken;
    /**
     * Created anew in showFollowUsDialog; it holds the stored access token, secret, profile image
     * URL and screen name, and a non-empty stored secret lets a later Tweet Us tap skip sign-in.
     */
    static UserSessionStore twitterSessionStore;
    /**
     * Filled from the signed-in Twitter user by TwitterAccessTokenTask on its worker thread.
     */
    String userName, screenName, token, tokenSecret, profileImageUrl;
    Dialog followUsDialog;
    boolean sendUsTweetCheck;
    CommonUtils deviceType;
    /**
     * Its stored screen name is cleared as the first step of a confirmed logout.
     */
    ScreenNameStore sessionManager;
    
    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        // Only delegates; all view building happens in onResumeActivity so the screen matches the
        // current sign-in state whenever it returns to the front.
        super.onCreateActivity(savedInstanceState);
    }

    /**
     * setContentView replaces the previous layout, so rows added on an earlier resume are
     * discarded rather than duplicated. NewApi is suppressed for the getColor overload that takes
     * a Theme, which is only called when isPreMarshmallow is false.
     */
    @Override
    @SuppressLint("NewApi")
    protected final void onResumeActivity() {
        super.onResumeActivity();
        OmnitureTracker.trackPage(this, getString(R.string.options_page), getString(R.string.options_screen));
        // Defaults to false when the property is absent, so a device that has never signed in gets
        // the login row and no logout button.
        loggedIn = PropertiesHelper.getBooleanProperty(
                Properties.Values.LOGGED_IN, false);
        // Set before any row is built because the anonymous listeners below use context and
        // activity when tapped.
        context = OptionsActivity.this;
        activity = (Activity) context;
        setContentView(R.layout.options);
        deviceType = new CommonUtils();
        sessionManager = new ScreenNameStore();
        LinearLayout list = (LinearLayout) findViewById(R.id.list);
        Resources resources = getResources();
        TextView heading;
        View cell;
        TestLog.debug("OptionsActivity", " Status logged in Options screen : " +loggedIn);
        if (loggedIn) {
            // Signed-in row: the heading is the logout prompt text followed by the stored
            // username, or the literal No username when none is stored.
            cell = CellViews.createFullCell(
                    list,
                    0,
                    null,
                    getString(R.string.options_logout_text)
                            + PropertiesHelper.getProperty(
                                    Properties.Values.USERNAME, "No username"),
                    null, null, 0, null, null, null, false, 0, null);
            TextView subHeading = (TextView) cell
                    .findViewById(R.id.subHeading);
            // The getColor overload taking a Theme exists from API 23; older releases use the
            // single-argument form. The same split is repeated for every row below.
            if (!CommonUtils.isPreMarshmallow()) {
	            subHeading
	            .setTextColor(resources.getColor(
	                    R.color.FontEnabled, null));
            } else {
                subHeading
                .setTextColor(resources.getColor(
                        R.color.FontEnabled));
            }
        } else {
            // Signed-out row, built by the same helper the logout handler uses to swap this row in
            // place.
            cell = createLoginRow(list);
        }
        // The account row is always added first, before any other row.
        list.addView(cell);
        
            CommonUtils.isDeviceManufacturer(this);
            cell = CellViews.createCellWithIcon(list,
                    getString(R.string.options_review_text),
                    R.drawable.d4_4_2_list_element_arrow);
            heading = (TextView) cell.findViewById(R.id.heading);
	        if (!CommonUtils.isPreMarshmallow()) {
                heading.setTextColor(resources.getColor(
                        R.color.FontEnabled, null));
            } else {
                heading.setTextColor(resources.getColor(
                        R.color.FontEnabled));
            }
	        // The store URL is chosen when the row is tapped, not when it is built, using the
	        // alternate store URL on devices for which CommonUtils.isDeviceManufacturer returns
	        // true.
	        c.a(cell, new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                // Amazon devices are sent to the Amazon store for the review
		            if (CommonUtils.isDeviceManufacturer(activity)) {
		            	intent.setData(Uri.parse(getString(R.string.appAmazonStoreUrl)));
		            } else {
		               intent.setData(Uri.parse(getString(R.string.appStoreUrl)));
		            }
	                // FLAG_ACTIVITY_NEW_TASK opens the store in its own task; if starting it
	                // throws, for example because no app handles the URL, the error is logged and
	                // the tap does nothing more.
	                try {
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    OmnitureTracker.trackPage(OptionsActivity.this,
	                		getString(R.string.appstore_click),
	                		getString(R.string.options_screen));
	                    startActivity(intent);
	                } catch (Exception e) {
	                    TestLog.error("OptionsActivity", "Problem Starting App Store", e);
	                }
	            }
	
	        });
	        list.addView(cell);
       
        cell = CellViews.createCellWithIcon(list,
                getString(R.string.options_send_email_text),
                R.drawable.d4_4_2_list_element_arrow);
        // This row and any button whose text equals options_send_button both lead to sendEmail.
        c.a(cell, new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
        heading = (TextView) cell.findViewById(R.id.heading);
        if (!CommonUtils.isPreMarshmallow()) {
            heading
            .setTextColor(resources.getColor(R.color.FontEnabled, null));
        } else {
            heading
            .setTextColor(resources.getColor(R.color.FontEnabled));
        }
        list.addView(cell);
        // FeedbackRowFactory receives the enabled text colour as an argument, so the colour is
        // resolved here instead of being set on the heading afterwards as for the other rows.
        if (!CommonUtils.isPreMarshmallow()) {
            cell = FeedbackRowFactory.createFeedbackRow(context, list,
            		getResources().getColor(R.color.FontEnabled, null));
        } else {
        	cell = FeedbackRowFactory.createFeedbackRow(context, list, 
                    getResources().getColor(R.color.FontEnabled));
        }

        // Tapping the feedback row opens the dialog that offers a feedback email or a tweet.
        c.a(cell, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showFollowUsDialog();
            }
        });
        list.addView(cell);
        cell = CellViews.createCellWithIcon(list,
                getString(R.string.options_about_text),
                R.drawable.d4_4_2_list_element_arrow);
        c.a(cell, new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, AboutActivity.class));
            }
        });
        heading = (TextView) cell.findViewById(R.id.heading);
        if (!CommonUtils.isPreMarshmallow()) {
            heading
            .setTextColor(resources.getColor(R.color.FontEnabled, null));
        } else {
            heading
            .setTextColor(resources.getColor(R.color.FontEnabled));
        }
        list.addView(cell);
        cell = CellViews.createCellWithIcon(list,
                getString(R.string.options_terms_text),
                R.drawable.d4_4_2_list_element_arrow);
        // The URL is read once per resume into a final local so the anonymous listener can capture
        // it; the privacy row below does the same with url2.
        final String url = context.getString(R.string.terms_and_conditions_url);
        c.a(cell, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        heading = (TextView) cell.findViewById(R.id.heading);
        if (!CommonUtils.isPreMarshmallow()) {
            heading
            .setTextColor(resources.getColor(R.color.FontEnabled, null));
        } else {
        	heading
            .setTextColor(resources.getColor(R.color.FontEnabled));
        }
        list.addView(cell);
        cell = CellViews.createCellWithIcon(list,
                getString(R.string.options_privacy_text),
                R.drawable.d4_4_2_list_element_arrow);
        final String url2 = context.getString(R.string.privacy_policy_url);
        c.a(cell, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url2));
                startActivity(intent);
            }
        });
        heading = (TextView) cell.findViewById(R.id.heading);
        if (!CommonUtils.isPreMarshmallow()) {
            heading
            .setTextColor(resources.getColor(R.color.FontEnabled, null));
        } else {
        	heading
            .setTextColor(resources.getColor(R.color.FontEnabled));
        }
        list.addView(cell);
        // Only test builds get this row, with a red heading, the build info as its subtitle, and a
        // click listener supplied by TestPageLauncher.
        if (BritishGasApplication.isTesting()) {
            cell = CellViews.createCellWithNotification(list, "TEST BUILD NOT FOR RELEASE", AboutActivity.getBuildInfo(this), R.drawable.d4_4_2_list_element_arrow, false, 0);
            c.a(cell, TestPageLauncher.createClickListener(this));
            heading = (TextView) cell.findViewById(R.id.heading);
            if (!CommonUtils.isPreMarshmallow()) {
                heading.setTextColor(this.getResources().getColor(R.color.red, null));
            } else {
            	heading.setTextColor(this.getResources().getColor(R.color.red));
            }
            list.addView(cell);
        }
        if (loggedIn) {
            
            // The logout button is built in code rather than in the layout and is handled by this
            // activity's onClick, which recognises it by its text, not by the tag.
            Button logoutButton = new Button(this);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // Margins are raw pixels: a 45 pixel gap above the button and none on the other sides.
            params.setMargins(0, 45, 0, 0);
            logoutButton.setLayoutParams(params);
            logoutButton.setText(getString(R.string.options_logout_button));
            logoutButton.setTextSize(18);
            logoutButton.setTypeface(null, Typeface.BOLD);
            logoutButton.setTag("cancelButton");
            c.a(logoutButton, this);
            logoutButton.setTextColor(Color.parseColor("#FFFFFF"));
            logoutButton.setBackgroundResource(R.drawable.button_cancel);
            list.addView(logoutButton);
        }
    }

    @SuppressLint("NewApi")
    private View createLoginRow(LinearLayout list) {
        Resources resources = getResources();
        View cell = CellViews.createCellWithActionButton(list,
                getString(R.string.options_login_text),
                getString(R.string.options_login_button));
        TextView subHeading = (TextView) cell.findViewById(R.id.subHeading);
        if (!CommonUtils.isPreMarshmallow()) {
            subHeading
            .setTextColor(resources.getColor(R.color.FontEnabled, null));
        } else {
        	subHeading
            .setTextColor(resources.getColor(R.color.FontEnabled));
        }
        return cell;
    }
    
    /**
     * Loads the Twitter settings into the static fields, then shows a title-less dialog on a
     * transparent background with email, tweet and cancel buttons. Each button dismisses the
     * dialog before it acts.
     */
    protected final void showFollowUsDialog() {
        Context context = this.context;
        twitterConsumerKey = context.getString(R.string.twitter_consumer_key);
        twitterConsumerSecret = context.getString(R.string.twitter_consumer_secret);
        twitterCallbackUrl = context.getString(R.string.twitter_callback);
        twitterOAuthVerifier = context.getString(R.string.twitter_oauth_verifier);

        twitterSessionStore = new UserSessionStore();
        followUsDialog = new Dialog(this.context);
        followUsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        followUsDialog.setContentView(R.layout.follow_us_twitter);
        followUsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The follow_us_button view is relabelled Email Us and ends up with no compound drawable.
        Button sendUsEmail = (Button) followUsDialog.findViewById(R.id.follow_us_button);
        sendUsEmail.setText("Email Us");

        Drawable icon_r1 =  context.getResources().getDrawable(R.drawable.tweets);
        icon_r1.setBounds( 0, 0, 60, 60 );
        sendUsEmail.setCompoundDrawables( null, null, null, null);

        Button sendUsTweet = (Button) followUsDialog.findViewById(R.id.unfollow_button);

        // setCompoundDrawables draws a drawable only within bounds it already has, so a 60 by 60
        // pixel box is set first; the icon then sits to the right of the Tweet Us text.
        Drawable icon_r =  context.getResources().getDrawable(R.drawable.tweets);
        icon_r.setBounds( 0, 0, 60, 60 );
        sendUsTweet.setCompoundDrawables( null, null, icon_r, null );

        sendUsTweet.setText("Tweet Us");
        Button cancel_button = (Button) followUsDialog.findViewById(R.id.cancel_button);

        c.a(sendUsEmail,new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                followUsDialog.dismiss();
                sendFeedbackEmail(context);
            }
        });

        c.a(sendUsTweet, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                followUsDialog.dismiss();
                
                // The network is checked first; with none, an error popup is shown and neither
                // sign-in nor compose runs.
                if (NetworkChecker.isNetworkAvailable((BritishGasApplication) getApplication())) {
		            TestLog.error("get_accessSecretToken", "(hidden)");
		            // A stored secret of non-zero length counts as an existing sign-in and opens
		            // the compose screen with the stored screen name. A zero-length one starts the
		            // OAuth flow with TwitterRequestTokenTask.
		            if (!(twitterSessionStore.getAccessTokenSecret(context).length() == 0)) {
		                Bundle bundle = new Bundle();
		                Intent intent = new Intent(OptionsActivity.this,
		                        ComposeTweetActivity.class);
		                bundle.putString("SCREEN_NAME",
		                        twitterSessionStore.getScreenName(getBaseContext()));
		                // HELPDESK_CHECK is false here, as it is in TwitterAccessTokenTask after a
		                // fresh sign-in.
		                bundle.putBoolean("HELPDESK_CHECK", false);
		                intent.putExtras(bundle);
		                startActivity(intent);
		            } else {
		                new TwitterRequestTokenTask(context, getString(R.string.loading_message_twitter_login)).execute();
		            }
	            } else {
	            	PopupDialogs.showPopupWithIntent(context.getString(R.string.error_page_title), context, getString(R.string.network_unavailable_error_message), null, null, false);
	            }
            }
        });

        c.a(cancel_button, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                followUsDialog.dismiss();
            }
        });
        
        followUsDialog.show();
    }
    
    /**
     * Acts only on Buttons and picks a branch by comparing the button text with string resources,
     * so a button whose text matches none of the three does nothing, and changing those strings
     * changes the dispatch.
     */
    @Override
    public void onClick(View view) {
        if (!(view instanceof Button)) {
            TestLog.error("OptionsActivity", "Expected Button");
            return;
        }
        
        final Button button = (Button) view;
        if (button.getText().equals(getString(R.string.options_logout_button))) {
        		OmnitureTracker.trackPage(this,
                    		getString(R.string.log_out_dialog),
                    		getString(R.string.options_screen));

            // The confirmation reuses the custom_popup layout with the OK container and content
            // hidden; the call button is relabelled as the OK button.
            final Dialog dialog = new Dialog(this, R.style.Theme_Popup);
            dialog.setContentView(R.layout.custom_popup);
            dialog.setCancelable(true);
            TextView titleLogout = (TextView) dialog
                    .findViewById(R.id.title);
            titleLogout.setText(getString(R.string.menu_logout));
            dialog.findViewById(R.id.OkContainer).setVisibility(View.GONE);
            dialog.findViewById(R.id.content).setVisibility(View.GONE);
            Button ok = (Button) dialog.findViewById(R.id.call);
            c.a(ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        		OmnitureTracker.trackEvent(view.getContext(),
                                		getString(R.string.log_out_dialog),
                                		getString(R.string.options_screen),
                                		getString(R.string.log_out_confirmation));
                        		// On confirmation the order is: clear the screen name, build the
                        		// logout service intent with clearall, call prepareLogout, start
                        		// the service, then set LOGGED_IN and IS_REGISTERED_FOR_PUSH to
                        		// false so the next resume shows the login row.
                        		sessionManager.clearScreenName(context);
                                Intent intent = new Intent(OptionsActivity.this,
                                        OAMLoginSvcImpl.class);
                                intent.setAction("com.lantenex.android.britishgas.svc.OAMLogout");
                                intent.putExtra("clearall", true);
                                OptionsActivity.prepareLogout();
                                startService(intent);
                                PropertiesHelper.setBooleanProperty(
                                        Properties.Values.LOGGED_IN, false);
                                PropertiesHelper.setBooleanProperty(
                                        Properties.Values.IS_REGISTERED_FOR_PUSH, false);
                                dialog.dismiss();
                                // Restart the app from its launch screen
                                Intent i = getApplicationContext()
                                        .getPackageManager()
                                        .getLaunchIntentForPackage(
                                                getApplicationContext()
                                                        .getPackageName());
                                // NEW_TASK together with CLEAR_TOP relaunches the launch activity
                                // and closes activities stacked above it; finish then closes this
                                // screen as well.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();

                                // Index 0 holds the account row, because onResumeActivity always
                                // adds that row to the list first.
                                LinearLayout list = (LinearLayout) findViewById(R.id.list);
                                View cell = createLoginRow(list);
                                list.removeViewAt(0);
                                list.addView(cell,0);
                                PropertiesHelper.setBooleanProperty(
                                        Properties.Values.IS_REGISTERED_FOR_PUSH, false);
                            }
                        });
            ok.setText(R.string.ok);
            Button cancel = (Button) dialog.findViewById(R.id.cancel);
            c.a(cancel,new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // handle cancel
                            dialog.dismiss();
                        }
                    });
            dialog.show();

        } else if (button.getText().equals(getString(R.string.options_login_button))) {           
            // Login opens LoginActivity and finishes this screen instead of leaving it on the back
            // stack.
            activity.startActivity(new Intent(activity, LoginActivity.class));
            finish();
        } else if (button.getText().equals(getString(R.string.options_send_button))) {
            sendEmail();
        }
    }

    /**
     * Opens an email that recommends the app, with the store name and link in
     * the message.
     */
    private void sendEmail() {
        // ACTION_SENDTO with a bare mailto: URI targets email apps without filling in a recipient,
        // so the user chooses whom to recommend the app to.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        String appStoreName = getString(R.string.appStoreName);
        String appStoreWebUrl = getString(R.string.appStoreWebUrl);
        String emailMessageBody = getString(R.string.email_body);
        String emailSubject = getString(R.string.email_subject);
        // On Amazon devices use the Amazon store details
        if (CommonUtils.isDeviceManufacturer(this)) {
        	appStoreName = getString(R.string.appAmazonStoreName);
            appStoreWebUrl = getString(R.string.appAmazonStoreWebUrl);
            emailMessageBody = getString(R.string.email_body_kindle);
            emailSubject = getString(R.string.email_subject_kindle);
            
        }
        // The body resource is used as a format string, with the store name as the first argument
        // and the store web URL as the second; the alternate-store branch above swaps all four
        // values together.
        String messageString = String.format(emailMessageBody, appStoreName, appStoreWebUrl);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageString);

        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The tap is tracked before the email app starts; if starting it throws, the exception is
        // logged and nothing else happens.
        try {
        		OmnitureTracker.trackPage(this,
        				getString(R.string.send_email),
        				getString(R.string.options_screen));
            startActivity(emailIntent);
        } catch (Exception ex) {
            TestLog.error("OptionsActivity", "Problem starting email app", ex);
        }
    }

    /**
     * Opens a feedback email to the feedback address, with account and
     * version details in the message.
     */
    public static void sendFeedbackEmail(Context context) {

        // Static so any screen with a Context can call it; FLAG_ACTIVITY_NEW_TASK lets the start
        // succeed even when the Context is not an Activity.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT,buildFeedbackEmailBody(context));
        // Unlike sendEmail, the mailto URI here names the feedback address as the recipient.
        emailIntent.setData(Uri.parse("mailto:" + context.getString(R.string.feedback_email_address)));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        try {
            context.startActivity(emailIntent);
        } catch (Exception ex) {
            TestLog.error("OptionsActivity", ex.getMessage());
        }
    }

    /**
     * The body is the title, then, for a stored username only, the reference label, one account
     * number per line and the username under the email label, then the app version and OS release.
     * Example: with two account ids and a username set, two account-number lines, each ending in a
     * newline, come before the email label.
     */
    private static String buildFeedbackEmailBody(Context context) {


        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            TestLog.error("OptionsActivity", e.getMessage());
        }
        // If the package lookup fails, versionName stays empty and the body is still built with a
        // blank app version.
        String versionName = "";
        if (pInfo != null) {
            versionName = pInfo.versionName;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(context.getString(R.string.feedback_email_title));
        
        // The empty-string default means an absent username skips the whole account block, not
        // just the email line.
        if (PropertiesHelper.getProperty(Properties.Values.USERNAME, "") != null &&
                !PropertiesHelper.getProperty(Properties.Values.USERNAME, "").equals("")) {
            buffer.append(context.getString(R.string.feedback_email_cust_ref_no));
            // One address line is written per account, in list order.
            List<Integer> accountIds = AccountHelper.getAllAccountIds(context);

            for (Integer id : accountIds) {
                buffer.append(AccountHelper.getAccountNumber(context,id) + "\n");
            }

            buffer.append(context.getString(R.string.feedback_email_email_addr));
            buffer.append(PropertiesHelper.getProperty(Properties.Values.USERNAME, ""));
        }
        
        // The OS version comes from Build.VERSION.RELEASE, the platform's user-visible release
        // string.
        buffer.append(context.getString(R.string.feedback_email_app_version)).append(versionName).append(context.getString(R.string.feedback_email_os_version)).append(android.os.Build.VERSION.RELEASE);
        
        return buffer.toString();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the one TwitterRequestTokenTask uses to open the sign-in web view.
        // Only an OK result carrying a non-null, non-empty verifier moves on to the access token
        // step; any other result is only logged.
        super.onActivityResult(requestCode, resultCode, data);

        TestLog.error("requestCode",String.valueOf(requestCode));
        TestLog.error("resultCode",String.valueOf(resultCode));
        // Check which request we're responding to
        if (requestCode == 100) {
            // Make sure the resultCode is ok
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                // The key comes from the twitter_oauth_verifier resource, loaded into the static
                // field by showFollowUsDialog before the web view could have been opened.
                String oauth_verifier = extras.getString(twitterOAuthVerifier);
                if (oauth_verifier != null && !oauth_verifier.isEmpty())
                    try {
                        // Twitter user ID fetched here
                        new TwitterAccessTokenTask(this, " Loading.... ", oauth_verifier).execute();
                    } catch (Exception e) {
                        TestLog.error("Exception", e.toString());
                    }
            }
        }
    }

    /**
     * Fetches a Twitter request token and opens the sign-in page.
     */
    public final class TwitterRequestTokenTask extends ProgressDialogTask<Void, Void, Void> {
        /**
         * The Context given to the constructor, used to build the sign-in web view intent.
         */
        Context context;
        public TwitterRequestTokenTask(Context c, String message) {
            super(c, message);
            this.context = c;
        }

        /**
         * Runs on a worker thread. It builds a fresh client from the consumer key and secret and
         * asks for a request token bound to the callback URL, storing both in the static fields
         * that TwitterAccessTokenTask reads later.
         */
        @Override
        protected final Void doInBackground(Void... params) {
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(twitterConsumerKey);
                builder.setOAuthConsumerSecret(twitterConsumerSecret);
                Configuration configuration = builder.build();

                TwitterFactory twitterFactory = new TwitterFactory(configuration);
                twitter = twitterFactory.getInstance();
                TestLog.error("Callbackurl", twitterCallbackUrl);
                requestToken = twitter.getOAuthRequestToken(twitterCallbackUrl);

            } catch (TwitterException e) {
                // Stack traces are printed only in test builds, and the request token is cleared
                // so no earlier token is used with this client.
                requestToken = null;
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void v) {
            // Hands the result to finishProgress, which decides whether to open the sign-in page.
            finishProgress(v);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Opens the sign-in page only when a request token with an authentication URL exists,
         * starting it for result code 100 so onActivityResult receives the verifier. When the
         * token request failed, requestToken is null and nothing is opened.
         */
        @Override
        protected final void finishProgress(Void v) {
            try {
                if (requestToken != null && requestToken.getAuthenticationURL() != null) {
                    Intent intent = new Intent(context, TwitterWebViewActivity.class);
                    intent.putExtra(TwitterWebViewActivity.AUTHENTICATION_URL,requestToken.getAuthenticationURL());
                    startActivityForResult(intent, 100);
                }
            } catch (Exception e) {
                if (BritishGasApplication.isTesting()){
                    e.printStackTrace();
                }
            }              
            super.finishProgress(v);
            super.finishProgress(v);
        }
    }

    /**
     * Exchanges the OAuth verifier for an access token and stores the user's
     * Twitter details.
     */
    public final class TwitterAccessTokenTask extends ProgressDialogTask<Void, Void, Void> {

        /**
         * Set when the token exchange or the user lookup throws; finishProgress checks it to
         * choose between the error popup and the compose screen.
         */
        private java.lang.Exception exception;
        private String oauthVerifier;
        private Context context;

        public TwitterAccessTokenTask(Context c, String message, String oauth_verifier) {
            super(c, message);
            this.oauthVerifier = oauth_verifier;
            this.context = c;
        }

        /**
         * Exchanges the shared request token and the verifier for an access token using the same
         * static client, then looks up the user by id. Token, secret, profile image URL and screen
         * name are copied into outer fields and saved to twitterSessionStore.
         */
        @Override
        protected final Void doInBackground(Void... params) {
            try {
                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
                long userId = accessToken.getUserId();
                TestLog.error("userID",String.valueOf(userId));
                User user = twitter.showUser(userId);

                userName = user.getName();
                screenName = user.getScreenName();
                profileImageUrl = user.getBiggerProfileImageURLHttps();
                TestLog.error("ScreenName length--->", String.valueOf(screenName.length()));
                TestLog.error("ScreenName--->", String.valueOf(screenName));

                token = accessToken.getToken();
                tokenSecret = accessToken.getTokenSecret();

                // Saving the secret here is what lets a later Tweet Us tap go straight to compose,
                // since that check tests the stored secret's length.
                twitterSessionStore.setAccessToken(token, getBaseContext());
                twitterSessionStore.setAccessTokenSecret(tokenSecret, getBaseContext());
                twitterSessionStore.setProfileImageUrl(profileImageUrl, getBaseContext());
                twitterSessionStore.setScreenName(screenName, getBaseContext());

                TestLog.error("sendUsTweetCheck",String.valueOf(sendUsTweetCheck));
            } catch (TwitterException e) {
                if (BritishGasApplication.isTesting()){
                    e.printStackTrace();
                }
                this.exception = e;
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void v) {
            finishProgress(v);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();    
        }

        @Override
        protected final void finishProgress(Void v) {
            // On success the screen name is read back from the session store rather than from the
            // field, so the compose screen gets the value that was just saved.
            if (exception != null) {
                PopupDialogs.showPopupWithIntent(context.getString(R.string.error_page_title), context, "Sorry we cannot process your request. Please try again later.", null, null, false);
            } else {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(OptionsActivity.this,
                        ComposeTweetActivity.class);
                bundle.putString("SCREEN_NAME",
                        twitterSessionStore.getScreenName(getBaseContext()));
                bundle.putBoolean("HELPDESK_CHECK", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }          
            super.finishProgress(v);
        }
    }
}
