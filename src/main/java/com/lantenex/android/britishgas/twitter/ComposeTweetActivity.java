/*
 * Lets the user write a tweet that begins with a fixed prefix and post it through twitter4j
 * without blocking the screen. onCreateActivity reads the consumer key and secret from string
 * resources and picks the helpdesk or feedback prefix from the HELPDESK_CHECK extra. It then
 * prefills the editor and installs a TextWatcher that keeps the prefix in place and enables the
 * send button only once real text follows it. onClick handles cancel, logout and send; send starts
 * SendTweetTask only when the text is long enough and the network is available. SendTweetTask
 * builds a client from the consumer pair and the stored access token, records any TwitterException
 * in its error field, and on completion logs an event and shows either a success or an error
 * popup.
 */
package com.lantenex.android.britishgas.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.async.ProgressDialogTask;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.service.NetworkChecker;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.util.UserSessionStore;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * This class is used to compose tweets to the helpdesk account and reply to tweets received from it
 *
 */
public class ComposeTweetActivity extends BritishGasBaseActivity implements View.OnClickListener {

    /** Button variables **/
    private Button cancelButton;

    private Button sendButton;

    /**Twitter variable**/
    private Twitter twitter;

    private EditText tweetEditText;

    private UserSessionStore tokenStore;

    private String consumerKey = null;

    private String consumerSecret = null;

    private String callbackUrl = null;

    private String oauthVerifier = null;

    private String screenName = null;

    private Bundle extras;

    private boolean isHelpdesk;

    private Button logoutButton;

    private Activity activity = null;

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.compose_tweet);
        activity = this;
        OmnitureTracker.trackPage(this, getString(R.string.contact_us_compose_tweets), getString(R.string.contact_us));

        /**Initializing the Twitter variables **/
        tokenStore = new UserSessionStore();
        // The consumer key and secret are read once here and later passed to setOAuthConsumer
        // inside SendTweetTask.
        consumerKey = getString(R.string.twitter_consumer_key);
        consumerSecret = getString(R.string.twitter_consumer_secret);
        callbackUrl = getString(R.string.twitter_callback);
        oauthVerifier = getString(R.string.twitter_oauth_verifier);

        // When the activity is started without extras, screenName stays null and isHelpdesk stays
        // false, so the feedback prefix is used.
        extras = getIntent().getExtras();
        if (extras != null) {
            screenName = extras.getString("SCREEN_NAME");
            isHelpdesk = extras.getBoolean("HELPDESK_CHECK");
        }

        /** Buttons and EditText initialization **/
        cancelButton = (Button) findViewById(R.id.cancel);
        sendButton = (Button) findViewById(R.id.send);
        tweetEditText = (EditText) findViewById(R.id.tweetEditText);
        tweetEditText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        // OR-ing the flags onto the current input type keeps its class and adds the no-suggestions
        // and filter variation bits.
        tweetEditText
                .setInputType(tweetEditText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
        tweetEditText.setLongClickable(false);

        /** Initializing Logout button on screen**/
        logoutButton = (Button) findViewById(R.id.logoutButton);
        c.a(logoutButton, this);
        // Declared final so the anonymous TextWatcher below can capture the chosen prefix.
        final String tweetDisplay;
        if (isHelpdesk) {
            tweetDisplay = getResources().getString(R.string.bg_helpdesk_tweet_display);
        } else {
            tweetDisplay = getResources().getString(R.string.bg_feedback_tweet_display);
        }
        tweetEditText.setText(tweetDisplay);
        // Moving the caret to the end makes typing append after the prefix instead of inserting
        // into it.
        Selection.setSelection(tweetEditText.getText(), tweetEditText.getText().length());
        /* This method is to disable editing of the prefilled recipient as the user begins typing the message */
        tweetEditText.addTextChangedListener(new TextWatcher() {

            @SuppressLint("NewApi")
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                TestLog.debug("ComposeTweetActivity", " On Text Changed ");
                // Send is enabled only when the trimmed text is longer than the helpdesk prefix;
                // with a 12-character prefix, adding "hi" gives 14 > 12 and enables it, while the
                // bare prefix gives 12 and disables it.
                if (tweetEditText.getText().toString().trim().length() > getResources().getString(R.string.bg_helpdesk_tweet_display)
                        .length()) {
                    sendButton.setEnabled(true);
                    sendButton.setBackgroundResource(R.drawable.button);
                    // The two-argument getColor exists only from Marshmallow, so older devices
                    // fall back to the one-argument overload; the SuppressLint annotation silences
                    // lint on this guarded call.
                    if (!CommonUtils.isPreMarshmallow()) {
                        sendButton.setTextColor(getResources().getColor(R.color.FontEnabled, null));
                    } else {
                        sendButton.setTextColor(getResources().getColor(R.color.FontEnabled));
                    }
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setBackgroundResource(R.drawable.button_disable);
                    if (!CommonUtils.isPreMarshmallow()) {
                        sendButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
                    } else {
                        sendButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
                    }
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                TestLog.debug("ComposeTweetActivity", " Before Text Changed ");
            }

            @Override
            public void afterTextChanged(final Editable s) {
                TestLog.debug("ComposeTweetActivity", " After Text Changed ");
                // Any edit that alters the prefix resets the whole field to the prefix alone,
                // discarding the typed message; the setText call triggers the watcher again, but
                // that pass sees a matching prefix and stops.
                if (!s.toString().startsWith(tweetDisplay)) {
                    tweetEditText.setText(tweetDisplay);
                    Selection.setSelection(tweetEditText.getText(), tweetEditText.getText().length());

                }
                // This removes the red border that a rejected send sets, once the text grows past
                // the prefix length.
                if (s.length() > getResources().getString(R.string.bg_helpdesk_tweet_display).length()) {
                    tweetEditText.setBackgroundResource(android.R.drawable.editbox_background_normal);
                }

            }
        });

        c.a(cancelButton, this);
        c.a(sendButton, this);
    }

    /** onClick to support actions of Cancel, Logout and Send Actions**/
    @SuppressLint("NewApi")
    @Override
    public void onClick(final View view) {

        switch (view.getId()) {
        case R.id.cancel:
            finish();
            break;
        case R.id.logoutButton:
            // Logout clears the stored credentials held by tokenStore before the confirmation
            // popup is shown.
            CommonUtils.clearStoredCredentials(tokenStore, this);
            PopupDialogs.showPopupWithIntent(activity.getString(R.string.tweet_success_dialog_title), activity,
                    activity.getString(R.string.twitter_logout_confirmation_message), null, activity, false);
            break;
        case R.id.send:
            // The length rule is checked again because the watcher only runs on edits, so until
            // the first change the send button keeps whatever state the layout gives it.
            if (tweetEditText.getText().toString().trim().length() > getResources().getString(R.string.bg_helpdesk_tweet_display)
                    .length()) {
                /** Calling Send Tweet Method **/
                if (NetworkChecker.isNetworkAvailable((BritishGasApplication) getApplication())) {
                    // The text is trimmed before posting, and it includes the prefix.
                    final String tweetText = tweetEditText.getText().toString().trim();
                    final SendTweetTask sendTwitterTask = new SendTweetTask(this, tweetText);
                    sendTwitterTask.execute();
                } else {
                    showError(this, this.getString(R.string.network_unavailable_error_message));
                }
            } else {
                // Too-short input is marked with a red border, which the watcher clears once
                // enough text is typed.
                tweetEditText.setBackgroundResource(R.drawable.edit_text_red_border);
            }

            break;

        default:
            break;

        }
    }

    /**
     * Method to show error screen
     */
    private void showError(final Context context, final String message) {
        // Logs a detailed tracking entry carrying the message, then shows it in a popup titled
        // with the error page title.
        OmnitureTracker.trackDetailed(context, context.getString(R.string.contact_us_compose_tweets), context.getString(R.string.contact_us),
                message);
        PopupDialogs.showPopupWithIntent(context.getString(R.string.error_page_title), context, message, null, this, false);
    }

    /** Inner class to send Tweet 
     * Process of Sending Tweet is handled inside this class**/
    public final class SendTweetTask extends ProgressDialogTask {

        private String tweetText;

        /**
         * Set by sendTweet on the background thread and read by finishProgress afterwards; a
         * non-null value is the only failure signal.
         */
        private Exception error;

        private Activity activity;

        @Override
        protected Object doInBackground(final Object[] params) {

            // sendTweet always returns null, so the result carries nothing and the outcome travels
            // through the error field.
            return sendTweet();

        }

        @Override
        protected void onPostExecute(final Object result) {
            // The cast is fine because the result is always null.
            finishProgress((Void) result);
        }

        public SendTweetTask(final Activity activity, final String text) {
            // The loading message is handed to ProgressDialogTask for its progress dialog.
            super(activity, activity.getString(R.string.loading_message_compose_tweet));
            tweetText = text;
            this.activity = activity;
        }

        private Void sendTweet() {
            try {
                // A new client is built on every send and stored in the outer twitter field.
                twitter = new TwitterFactory().getInstance();
                // The access token and secret come from tokenStore, so a previous login must have
                // stored them for the post to be authorised.
                final AccessToken token = new AccessToken(tokenStore.getAccessToken(getBaseContext()),
                        tokenStore.getAccessTokenSecret(getBaseContext()));
                twitter.setOAuthConsumer(consumerKey, consumerSecret);
                twitter.setOAuthAccessToken(token);
                twitter.updateStatus(tweetText);
            } catch (final TwitterException te) {
                // The exception is only logged in testing builds, but it is kept in error in every
                // case so the user still sees the failure.
                if (BritishGasApplication.isTesting()) {
                    TestLog.error("ComposeTwitter", String.valueOf(te));
                    te.printStackTrace();
                }
                error = te;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void finishProgress(final Void result) {
            // Success or failure is decided only by error, since the task result is always null.
            if (error != null) {
                OmnitureTracker.trackEvent(activity, getString(R.string.contact_us_compose_tweets), getString(R.string.contact_us),
                        getString(R.string.contact_us_compose_tweet_failure_event));
                showError(activity, activity.getString(R.string.error_compose_tweet_request_failure));
            } else {
                OmnitureTracker.trackEvent(activity, getString(R.string.contact_us_compose_tweets), getString(R.string.contact_us),
                        getString(R.string.contact_us_compose_tweet_success_event));
                PopupDialogs.showPopupWithIntent(activity.getString(R.string.tweet_success_dialog_title), activity,
                        activity.getString(R.string.success_message_compose_tweet), null, activity, false);
            }

            // The superclass step runs only after the outcome popup has been requested.
            super.finishProgress(result);
        }

    }
}
