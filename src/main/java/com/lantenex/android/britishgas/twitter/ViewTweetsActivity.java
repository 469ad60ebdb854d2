/*
 * Signs a user in to Twitter through twitter4j OAuth, shows the messages exchanged between that
 * user and a help-desk account, and lets the user follow or unfollow that account.
 * onCreateActivity checks the network and the stored access token secret, then starts either
 * LoadUserTimelineTask or RequestTokenTask. RequestTokenTask opens TwitterWebViewActivity, and
 * onActivityResult exchanges the returned verifier for an access token, stores it and starts the
 * timeline load. LoadUserTimelineTask refills tweetsByDate and then starts LoadMentionsTask, which
 * adds mentions, sorts by date, builds rows with showTweets and sets the list adapter. The tasks
 * share the Twitter client, the token strings, tweetsByDate and the two exception fields held on
 * the activity, and each load task starts the next one from its onPostExecute. The follow button
 * runs ShowFriendshipTask, and its result decides which buttons showFollowDialog enables.
 */
package com.lantenex.android.britishgas.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import twitter4j.Paging;
import twitter4j.Relationship;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ViewTweetsActivity extends BritishGasBaseActivity implements View.OnClickListener {
    private static final String TAG = "ViewTweetsActivity";
    /**
     * Used to start TwitterWebViewActivity and to recognise its result in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_URL_LOAD = 100;
    private String consumerKey = null;
    private String consumerSecret = null;
    private String callbackUrl = null;
    /**
     * Holds a string resource used as the extra key under which onActivityResult reads the
     * verifier from the web view result.
     */
    private String oauthVerifier = null;
    private String userName;
    private String accessTokenValue;
    private String accessTokenSecret;
    private Context activityContext = this;

    private UserSessionStore tokenStore;
    private Twitter twitter;
    private List<Status> statuses;
    /**
     * Tweets keyed by creation date, so two tweets with the same Date leave only the one put last.
     * LoadUserTimelineTask creates a new map on each run and LoadMentionsTask adds to it, so
     * mentions must be loaded after the timeline.
     */
    private HashMap<Date, OAuthTokens> tweetsByDate;
    /**
     * Rows handed to TweetAdapter; each map has the keys "Name", "Tweets" and "Hours", newest
     * tweet first.
     */
    private ArrayList<HashMap<String, String>> tweetRows;
    private AccessToken accessToken;

    private ListView tweetListView;
    /**
     * Page requested from the mentions timeline; it stays at 1 in this class, so only the first
     * page of up to 200 mentions is read.
     */
    private int pageNumber = 1;
    private User twitterUser;
    private Button followButton;
    /**
     * Set by ShowFriendshipTask and read by showFollowDialog and its button listeners to decide
     * between follow and unfollow.
     */
    private Relationship friendship;
    private Dialog followDialog;
    private Bundle intentExtras;
    private String screenName;
    private Date tweetDate;
    private Date currentDate;
    /**
     * These two fields are cleared at the start of each friendship, follow and unfollow background
     * method and read afterwards in that task's finishProgress, so they only describe the most
     * recent of those tasks.
     */
    private Exception genericException = null;
    private TwitterException twitterException = null;
    /**
     * Static, so it is shared by all instances of this activity; it carries the token from
     * RequestTokenTask to the exchange in onActivityResult.
     */
    private static RequestToken requestToken;
    private Button logoutButton;

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        this.setContentView(R.layout.tweet_conversation);
        OmnitureTracker.trackPage(this,
                getString(R.string.contact_us_view_tweets),
                getString(R.string.contact_us));
        tokenStore = new UserSessionStore();
        tweetListView = (ListView) findViewById(R.id.twitterConservationListView);
        tweetListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent evt) {
                // Stops parent views from taking over the touch so the list can scroll inside a
                // scrolling parent; returning false still lets the list handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        }
        );

        followButton = (Button) findViewById(R.id.followButton);
        com.appdynamics.eumagent.runtime.c.a(followButton, this);
        logoutButton = (Button) findViewById(R.id.logoutButton);
        com.appdynamics.eumagent.runtime.c.a(logoutButton, this);
        intentExtras = getIntent().getExtras();
        // The SCREEN_NAME extra is optional; after sign-in screenName is replaced by the screen
        // name of the user returned by Twitter.
        if (intentExtras != null) {
            screenName = intentExtras.getString("SCREEN_NAME");
        }
        consumerKey = getString(R.string.twitter_consumer_key);
        consumerSecret = getString(R.string.twitter_consumer_secret);
        callbackUrl = getString(R.string.twitter_callback);
        oauthVerifier = getString(R.string.twitter_oauth_verifier);
        currentDate = new Date();
        tweetDate = new Date();
        if (NetworkChecker.isNetworkAvailable((BritishGasApplication) getApplication())) {
            // A non-empty stored token secret is taken to mean the user has signed in before, so
            // the OAuth web flow is skipped and the timeline is loaded with the stored tokens.
            if (tokenStore.getAccessTokenSecret(activityContext).length() != 0) {
                new LoadUserTimelineTask(activityContext, getString(R.string.loading_message_user_timeline))
                        .execute();
            } else {
                new RequestTokenTask(activityContext, activityContext.getString(R.string.loading_message_twitter_login))
                        .execute();
            }
        } else {
            // With no network neither task runs, and the list stays empty behind the error popup.
            showError(activityContext, activityContext.getString(R.string.network_unavailable_error_message));
        }
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.logoutButton:
                // Stored credentials are cleared before the confirmation popup; on the next
                // opening, the check in onCreateActivity on the stored secret decides whether the
                // sign-in flow runs again.
                CommonUtils.clearStoredCredentials(tokenStore, this);
                PopupDialogs.showPopupWithIntent(
                        activityContext.getString(R.string.tweet_success_dialog_title),
                        activityContext,
                        activityContext
                                .getString(R.string.twitter_logout_confirmation_message),
                        null, this, false);
                break;

            case R.id.followButton:
                // The friendship state is fetched first because showFollowDialog needs it to
                // choose which of its buttons to enable.
                new ShowFriendshipTask(activityContext,
                        getString(R.string.loading_message_show_friendship)).execute();
                break;

            default:
                break;
        }
    }

    /**
     * This method iterate through tweets and add tweet data into hashMap.
     *
     * @param status {@link Status}
     * @param user   {@link User}
     * @param name   {@link String}
     */
    public final void addMentionTweet(final Status status, final User user, final String name) {
        // Only two kinds of mention are kept. The first kind is a tweet from the help desk
        // (matched by display name) that contains "@" plus the user's screen name. The second is a
        // tweet from the signed-in user (matched by display name) that contains the help-desk
        // screen-name string. The mention is removed by dropping that many leading characters,
        // wherever it appears in the text. For example, screen name "ann" and text "@ann thanks"
        // give substring(4), which is " thanks".
        Date mapDate;
        String helpDeskName = getResources().getString(R.string.bg_helpdesk_Profile_Name);
        if (status.getUser().getName().equals(helpDeskName)) {
            if (status.getText().contains("@" + user.getScreenName())) {
                String tweet = status.getText().substring(("@" + user.getScreenName()).length());
                mapDate = status.getCreatedAt();
                tweetsByDate.put(mapDate, new OAuthTokens(status.getUser().getName(), tweet));
            }
        } else if (status.getUser().getName().equals(name)
                && status.getText().contains(getResources().getString(R.string.bg_helpdesk_screen_name))) {
            // In this branch the number of characters dropped is one ("@") plus the length of the
            // help-desk screen-name resource. A resource of length 8 therefore removes the first 9
            // characters.
            String s = getResources().getString(R.string.bg_helpdesk_screen_name);
            String tweet = status.getText().substring(("@" + s).length());
            mapDate = status.getCreatedAt();
            tweetsByDate.put(mapDate, new OAuthTokens(status.getUser().getName(), tweet));
        }
    }

    /**
     * This method iterate through tweets and add tweet data into hashMap.
     *
     * @param status {@link Status}
     * @param user   {@link User}
     * @param name   {@link String}
     */
    public final void addTimelineTweet(final Status status, final User user, final String name) {
        // Applies the same two filters as addMentionTweet to statuses from the user's own
        // timeline. Results go into the same tweetsByDate map, so a tweet that shows up in both
        // timelines is stored once under its creation date.
        Date mapDate;
        String helpDeskName = getResources().getString(R.string.bg_helpdesk_Profile_Name);
        if (status.getUser().getName().equals(helpDeskName)) {
            if (status.getText().contains("@" + user.getScreenName())) {
                String s = "@" + user.getScreenName();
                String tweet = status.getText().substring(s.length());
                mapDate = status.getCreatedAt();
                tweetsByDate.put(mapDate, new OAuthTokens(status.getUser().getName(), tweet));
            }
        } else if (status.getUser().getName().equals(name)
                && (status.getText().contains(getResources().getString(R.string.bg_helpdesk_screen_name)))) {
            String s = getResources().getString(R.string.bg_helpdesk_screen_name);
            String tweet = status.getText().substring(("@" + s).length());
            mapDate = status.getCreatedAt();
            tweetsByDate.put(mapDate, new OAuthTokens(status.getUser().getName(), tweet));
        }
    }

    /**
     * This method show tweets into list.
     *
     * @param sortedMap {@link Map}
     */
    public final void showTweets(final Map<Date, OAuthTokens> sortedMap) {
        // A new list is built on each call, so rows from an earlier load are discarded, not
        // appended to.
        tweetRows = new ArrayList<HashMap<String, String>>();
        // The map arrives sorted oldest first from LoadMentionsTask, so rows are built in
        // ascending date order and reversed at the end.
        for (Map.Entry<Date, OAuthTokens> entry : sortedMap.entrySet()) {
            TestLog.error(TAG, "Name: " + entry.getValue().getName());
            TestLog.error(TAG, "Tweet: " + entry.getValue().getText());
            TestLog.error(TAG, "Date: " + entry.getKey());
            tweetDate = entry.getKey();
            HashMap<String, String> tweetsTemp = new HashMap<String, String>();
            tweetsTemp.put("Name", entry.getValue().getName());
            tweetsTemp.put("Tweets", entry.getValue().getText());

            /**
             * Find the time difference between tweet time and current time.
             */
            long different;
            Date startDate = entry.getKey();
            Date endDate = currentDate;
            long diff;
            // This is the age of the tweet in milliseconds, measured against currentDate.
            // currentDate is fixed once in onCreateActivity, so ages are relative to when the screen
            // opened, not to when the list was built.
            diff = endDate.getTime() - startDate.getTime();
            different = diff;
            TestLog.error(TAG, "startDate: " + startDate);
            TestLog.error(TAG, "endDate: " + endDate);
            TestLog.error(TAG, "different: " + String.valueOf(diff));
            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;
            long daysInMilli = hoursInMilli * 24;
            // The age is split into whole days, hours, minutes and seconds by repeated division
            // and remainder. For example, 90,061,000 ms gives 1 day (86,400,000), leaving
            // 3,661,000, which is 1 hour (3,600,000), leaving 61,000, which is 1 minute and 1
            // second.
            long elapsedDays = different / daysInMilli;
            different = different % daysInMilli;
            long elapsedHours = different / hoursInMilli;
            different = different % hoursInMilli;
            long elapsedMinutes = different / minutesInMilli;
            different = different % minutesInMilli;
            long elapsedSeconds = different / secondsInMilli;
            TestLog.error(TAG, "%d days, %d hours, %d minutes, %d seconds%n: "
                    + String.valueOf(elapsedDays + " - " + elapsedHours + " - "
                    + elapsedMinutes + " - " + elapsedSeconds));

            String hours = "";
            // The label shows only the largest units. Under a minute it is seconds ("12secs"),
            // under an hour it is minutes ("5min"), and under a day it is hours with minutes
            // dropped ("3h"). For a day or more it is days, with hours added when they are
            // non-zero. The 90,061,000 ms example gives "1Day 1h".
            if (elapsedDays == 0 && elapsedHours == 0 && elapsedMinutes == 0) {
                hours = String.valueOf(elapsedSeconds) + "secs";
            } else if (elapsedDays == 0 && elapsedHours == 0 && elapsedMinutes > 0) {
                hours = String.valueOf(elapsedMinutes) + "min";
            } else if (elapsedDays == 0 && elapsedHours > 0 && elapsedMinutes == 0) {
                hours = String.valueOf(elapsedHours) + "h";
            } else if (elapsedDays == 0 && elapsedHours > 0 && elapsedMinutes > 0) {
                hours = String.valueOf(elapsedHours) + "h";
            } else if (elapsedDays > 0 && elapsedHours == 0 && elapsedMinutes == 0) {
                if (elapsedDays == 1) {
                    hours = String.valueOf(elapsedDays) + "Day";
                } else {
                    hours = String.valueOf(elapsedDays) + "Days";
                }
            } else if (elapsedDays > 0 && elapsedHours == 0 && elapsedMinutes > 0) {
                if (elapsedDays == 1) {
                    hours = String.valueOf(elapsedDays) + "Day";
                } else {
                    hours = String.valueOf(elapsedDays) + "Days";
                }
            } else if (elapsedDays > 0 && elapsedHours > 0 && elapsedMinutes == 0) {
                if (elapsedDays == 1) {
                    hours = String.valueOf(elapsedDays) + "Day " + elapsedHours + "h";
                } else {
                    hours = String.valueOf(elapsedDays) + "Days " + elapsedHours + "h";
                }
            } else if (elapsedDays > 0 && elapsedHours > 0 && elapsedMinutes > 0) {
                if (elapsedDays == 1) {
                    hours = String.valueOf(elapsedDays) + "Day " + elapsedHours + "h";
                } else {
                    hours = String.valueOf(elapsedDays) + "Days " + elapsedHours + "h";
                }
            } else {
                hours = "0 h";
            }
            tweetsTemp.put("Hours", hours);
            tweetRows.add(tweetsTemp);
        }
        // Reversal puts the newest tweet at the top of the list.
        Collections.reverse(tweetRows);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TestLog.error(TAG, "requestCode: " + String.valueOf(requestCode));
        TestLog.error(TAG, "resultCode: " + String.valueOf(resultCode));
        // Only a RESULT_OK reply to the web view request is handled; a cancelled sign-in does
        // nothing here, and the screen stays without tweets.
        if (requestCode == REQUEST_CODE_FOR_URL_LOAD && resultCode == Activity.RESULT_OK) {
            // The verifier is read under the key held in oauthVerifier. The exchange below relies
            // on the twitter client and the static requestToken left by RequestTokenTask.
            final String verifier = data.getExtras().getString(oauthVerifier);
            // The exchange and the user lookup are network calls, so they run off the UI thread.
            // The timeline loads once they have succeeded; a failure shows the sign-in error.
            new ProgressDialogTask<Void, Void, Void>(activityContext,
                    getString(R.string.loading_message_twitter_login)) {
                // Set only after every step below has succeeded, so any exception, whether in the
                // exchange, the user lookup or token storage, leads to the error popup.
                private boolean signedIn;

                @Override
                protected Void doInBackground(final Void... arg0) {
                    try {
                        AccessToken oauthAccessToken = twitter.getOAuthAccessToken(requestToken,
                                verifier);
                        long userID = oauthAccessToken.getUserId();
                        TestLog.error(TAG, "userID: " + String.valueOf(userID));
                        User user = twitter.showUser(userID);
                        userName = user.getName();
                        screenName = user.getScreenName();
                        TestLog.error(TAG,
                                "ScreenName length:---->" + String.valueOf(screenName.length()));
                        TestLog.error(TAG, "ScreenName:---->" + screenName);
                        accessTokenValue = oauthAccessToken.getToken();
                        accessTokenSecret = oauthAccessToken.getTokenSecret();
                        // The stored tokens are what LoadUserTimelineTask and LoadMentionsTask
                        // read back, and what the check in onCreateActivity looks for on later
                        // openings.
                        tokenStore.setAccessToken(accessTokenValue, getBaseContext());
                        tokenStore.setAccessTokenSecret(accessTokenSecret, getBaseContext());
                        signedIn = true;
                    } catch (Exception e) {
                        TestLog.error(TAG, "Exception: " + e.toString());
                    }
                    return null;
                }

                @Override
                protected final void onPostExecute(final Void result) {
                    finishProgress(result);
                    if (signedIn) {
                        new LoadUserTimelineTask(activityContext,
                                getString(R.string.loading_message_user_timeline)).execute();
                    } else {
                        showError(activityContext, getString(R.string.error_tweet_login_request_failure));
                    }
                }
            }.execute();
        }
    }

    /**
     * This method call a async task to request oauth url to load in web view.
     */
    public final class RequestTokenTask extends ProgressDialogTask<Void, Void, Void> {
        Context appContext;

        public RequestTokenTask(final Context context, final String progressText) {
            super(context, progressText);
            this.appContext = context;
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            return requestOAuthToken();
        }

        @Override
        protected final void onPostExecute(final Void result) {
            finishProgress(result);
        }

        /**
         * Builds a client that holds only the consumer key and secret, then asks Twitter for a
         * request token bound to callbackUrl. The client is kept in the twitter field so
         * onActivityResult can exchange the token with it.
         */
        private Void requestOAuthToken() {
            ConfigurationBuilder builder;
            try {
                builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(consumerKey);
                builder.setOAuthConsumerSecret(consumerSecret);
                Configuration configuration = builder.build();
                TwitterFactory factory = new TwitterFactory(configuration);
                twitter = factory.getInstance();
                TestLog.error(TAG, "Callbackurl: " + callbackUrl);
                requestToken = twitter.getOAuthRequestToken(callbackUrl);
            } catch (TwitterException e) {
                // Cleared so no earlier token is used with this client.
                requestToken = null;
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void finishProgress(final Void result) {
            // The web view opens only when a token with an authentication URL was obtained. On
            // failure the progress dialog just closes and no error popup is shown.
            if (requestToken != null && requestToken.getAuthenticationURL() != null) {
                Intent i = new Intent(appContext, TwitterWebViewActivity.class);
                i.putExtra(TwitterWebViewActivity.AUTHENTICATION_URL,
                        requestToken.getAuthenticationURL());
                startActivityForResult(i, REQUEST_CODE_FOR_URL_LOAD);
            }
            super.finishProgress(result);
        }
    }

    /**
     * This method call a async task to fetch mentions.
     */
    public final class LoadMentionsTask extends ProgressDialogTask<Void, Void, Void> {

        private Exception error;
        private Context context;

        public LoadMentionsTask(final Context context, final String progressText) {
            super(context, progressText);
            this.context = context;
        }

        /**
         * Rebuilds the client from the stored access token and secret on each run, so it doesn't
         * depend on a client left by an earlier task. verifyCredentials supplies the signed-in
         * user whose screen name and display name addMentionTweet matches against.
         */
        private Void loadMentions() {

            try {
                accessTokenValue = tokenStore.getAccessToken(context);
                TestLog.error(TAG, "Access token : [redacted]");
                accessTokenSecret = tokenStore.getAccessTokenSecret(context);
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(consumerKey);
                builder.setOAuthConsumerSecret(consumerSecret);
                AccessToken accessToken = new AccessToken(accessTokenValue, accessTokenSecret);
                twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
                User user = twitter.verifyCredentials();
                String name = user.getName();
                Paging paging = new Paging();
                // Up to 200 mentions per page, with the page number taken from pageNumber.
                paging.setCount(200);
                paging.setPage(pageNumber);
                statuses = twitter.getMentionsTimeline(paging);
                for (twitter4j.Status status : statuses) {
                    TestLog.error(TAG, " ----> Name: " + status.getUser().getName());
                    TestLog.error(TAG, " ----> Tweets: " + status.getText());
                    TestLog.error(TAG, " ----> ID: " + String.valueOf(status.getUser().getId()));
                    TestLog.error(TAG, " ----> Date: " + status.getCreatedAt());
                    addMentionTweet(status, user, name);
                }
            } catch (Exception e) {
                this.error = e;
            }
            return null;
        }

        protected Void doInBackground(final Void... args) {

            return loadMentions();
        }

        @Override
        protected final void onPostExecute(final Void result) {
            finishProgress(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void finishProgress(Void result) {
            if (error != null) {

                OmnitureTracker
                        .trackEvent(context,
                                getString(R.string.contact_us_view_tweets),
                                getString(R.string.contact_us),
                                getString(R.string.contact_us_view_tweet_failure_event));

                TestLog.error(TAG, "User Timeline loading failed", error);
                showError(context, context.getString(
                        R.string.error_user_timeline_request_failure));
            } else {
                TreeMap<Date, OAuthTokens> sortedMap;
                // Ascending Date order, so the TreeMap holds the oldest tweet first; showTweets
                // reverses the rows afterwards.
                Comparator<Date> comparator = new Comparator<Date>() {
                    @Override
                    public int compare(final Date d1, final Date d2) {
                        return d1.compareTo(d2);
                    }
                };
                sortedMap = new TreeMap<Date, OAuthTokens>(comparator);

                // Copying into the TreeMap sorts the combined timeline and mention entries;
                // tweetsByDate itself stays unordered.
                sortedMap.putAll(tweetsByDate);
                showTweets(sortedMap);
                OmnitureTracker.trackEvent(context, getString(R.string.contact_us_view_tweets),
                        getString(R.string.contact_us),
                        getString(R.string.contact_us_view_tweet_success_event));
                // The adapter receives screenName as well, which by this point is the signed-in
                // user's screen name if the sign-in exchange ran in this instance.
                tweetListView.setAdapter(
                        new TweetAdapter(ViewTweetsActivity.this, tweetRows, screenName));
            }
            super.finishProgress(result);
        }
    }

    /**
     * This method call a async task to fetch user tweets.
     */
    public final class LoadUserTimelineTask extends ProgressDialogTask<Void, Void, Void> {

        private Exception error;
        private Context context;

        public LoadUserTimelineTask(final Context context, final String progressText) {
            super(context, progressText);
            this.context = context;
        }

        /**
         * Reads the stored tokens into the shared fields, which ShowFriendshipTask and
         * UnfollowTask later use to build their own clients. It then recreates tweetsByDate so
         * entries from an earlier load are dropped before this timeline is added.
         */
        private Void loadUserTimeline() {
            try {
                accessTokenValue = tokenStore.getAccessToken(activityContext);
                TestLog.error(TAG, "Access token : [redacted]");
                accessTokenSecret = tokenStore.getAccessTokenSecret(activityContext);
                tweetsByDate = new HashMap<Date, OAuthTokens>();
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(consumerKey);
                builder.setOAuthConsumerSecret(consumerSecret);
                AccessToken accessToken = new AccessToken(accessTokenValue, accessTokenSecret);
                twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
                User user = twitter.verifyCredentials();
                String name = user.getName();
                TestLog.error("name", name);
                Paging paging = new Paging();
                paging.setCount(200);
                // The signed-in user's own timeline, up to 200 tweets.
                statuses = twitter.getUserTimeline(paging);
                for (twitter4j.Status status : statuses) {
                    /** This is a user login timeline. */
                    TestLog.error(TAG, "Name ******** : " + status.getUser().getName());
                    TestLog.error(TAG, "Tweets ******** : " + status.getText());
                    TestLog.error(TAG,
                            "ID ******** : " + String.valueOf(status.getUser().getId()));
                    TestLog.error(TAG, "Date ******** : " + status.getCreatedAt());
                    addTimelineTweet(status, user, name);
                }

            } catch (TwitterException e) {
                if (BritishGasApplication.isTesting()) {
                    e.printStackTrace();
                }
                this.error = e;
            }
            return null;
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            return loadUserTimeline();
        }

        @Override
        protected final void onPostExecute(final Void result) {
            finishProgress(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void finishProgress(Void result) {
            if (error != null) {

                OmnitureTracker
                        .trackEvent(activityContext,
                                getString(R.string.contact_us_view_tweets),
                                getString(R.string.contact_us),
                                getString(R.string.contact_us_view_tweet_failure_event));

                TestLog.error(TAG, "User Timeline loading failed", error);
                showError(activityContext, activityContext.getString(
                        R.string.error_user_timeline_request_failure));
            } else {
                // Mentions are loaded only after the timeline succeeded; the combined list is
                // shown when LoadMentionsTask finishes.
                new LoadMentionsTask(context, getString(R.string.loading_message_user_timeline))
                        .execute();
            }
            super.finishProgress(result);
        }
    }

    /**
     * This method call a async task that help to follow user.
     */
    public final class FollowTask extends ProgressDialogTask<Void, Void, Void> {

        private Activity activity;

        public FollowTask(final Activity activity, final String progressText) {
            super(activity, progressText);
            this.activity = activity;

        }

        /**
         * Reuses the twitter client already held by the activity, which is the one last built by a
         * load or friendship task, instead of building a new one. The follow request uses the
         * help-desk screen name without the "@".
         */
        private Void followUser() {
            twitterException = null;
            genericException = null;
            try {
                twitter.verifyCredentials();
                twitter.createFriendship(String.valueOf(
                        getResources().getString(R.string.bg_helpdesk_screen_name_withoutat)));
            } catch (TwitterException e) {
                twitterException = e;
            } catch (Exception e) {
                TestLog.error(TAG, "Error: " + e);
                genericException = e;
            }
            return null;
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            return followUser();
        }

        @Override
        protected final void onPostExecute(final Void result) {
            finishProgress(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void finishProgress(Void result) {
            // Either exception field means failure, and the success popup is shown only when both
            // are null.
            if (twitterException != null || genericException != null) {
                showError(activityContext,
                        activityContext.getString(R.string.error_follow_request_failure));
            } else {
                PopupDialogs.showPopupWithIntent(
                        activityContext.getString(R.string.tweet_success_dialog_title),
                        activityContext,
                        activityContext.getString(R.string.success_message_follow),
                        null, null, false);
            }
            super.finishProgress(result);
        }
    }

    /**
     * Async task call to get user status with help desk.
     */
    public final class ShowFriendshipTask extends ProgressDialogTask<Void, Void, Void> {

        public ShowFriendshipTask(final Context context, final String progressText) {
            super(context, progressText);
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            return fetchFriendship();
        }

        @Override
        protected final void onPostExecute(final Void result) {
            finishProgress(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void finishProgress(Void result) {
            // A null friendship is also treated as failure, so the dialog never opens without a
            // relationship to read.
            if (twitterException != null || genericException != null || friendship == null) {
                showError(activityContext,
                        activityContext.getString(R.string.error_show_friendship_request_failure));
            } else {
                TestLog.error(TAG, "Executed");
                showFollowDialog();
            }
            super.finishProgress(result);
        }

        private Void fetchFriendship() {
            twitterException = null;
            genericException = null;
            try {

                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(consumerKey);
                builder.setOAuthConsumerSecret(consumerSecret);
                // Builds the client from the accessTokenValue and accessTokenSecret fields filled
                // by the load tasks or the sign-in exchange, and keeps it in the twitter field for
                // FollowTask.
                accessToken = new AccessToken(accessTokenValue, accessTokenSecret);
                twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
                twitterUser = twitter.verifyCredentials();
                // Source is the signed-in user and target is the help-desk screen name, so
                // isSourceFollowingTarget tells whether the user already follows the help desk.
                friendship = twitter.showFriendship(twitterUser.getScreenName(),
                        getResources().getString(R.string.bg_helpdesk_screen_name));

                TestLog.error(TAG,
                        "isSourceBlockingTarget: "
                                + String.valueOf(friendship.isSourceBlockingTarget()));
                TestLog.error(TAG,
                        "isSourceFollowedByTarget: "
                                + String.valueOf(friendship.isSourceFollowedByTarget()));
                TestLog.error(TAG,
                        "isSourceFollowingByTarget: "
                                + String.valueOf(friendship.isSourceFollowingTarget()));
                TestLog.error(TAG,
                        "isSourceNotificationsEnabled: "
                                + String.valueOf(friendship.isSourceNotificationsEnabled()));
                TestLog.error(TAG, "canSourceDm: " + String.valueOf(friendship.canSourceDm()));

            } catch (TwitterException e) {
                twitterException = e;
                TestLog.error(TAG, "Failed to show friendship: " + e);
            } catch (Exception e) {
                genericException = e;
                TestLog.error(TAG, "Failed to show friendship: " + e);
            }
            return null;
        }
    }

    /**
     * Async Task call to unfollow the help desk.
     */
    public final class UnfollowTask extends ProgressDialogTask<Void, Void, Void> {

        public UnfollowTask(final Context context, final String progressText) {
            super(context, progressText);
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            return unfollowUser();
        }

        @Override
        protected final void onPostExecute(final Void result) {
            finishProgress(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void finishProgress(Void result) {

            if (twitterException != null || genericException != null) {
                showError(activityContext,
                        activityContext.getString(R.string.error_unfollow_request_failure));
            } else {
                PopupDialogs.showPopupWithIntent(
                        activityContext.getString(R.string.tweet_success_dialog_title),
                        activityContext,
                        activityContext.getString(R.string.success_message_unfollow),
                        null, null, false);
            }
            super.finishProgress(result);
        }

        /**
         * Builds a new client from the token fields in the same way as fetchFriendship, checks the
         * credentials, then removes the friendship with the help-desk screen name without the "@".
         */
        private Void unfollowUser() {
            twitterException = null;
            genericException = null;
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(consumerKey);
                builder.setOAuthConsumerSecret(consumerSecret);
                accessToken = new AccessToken(accessTokenValue, accessTokenSecret);
                twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
                twitterUser = twitter.verifyCredentials();

                twitter.destroyFriendship(String.valueOf((getResources().
                        getString(R.string.bg_helpdesk_screen_name_withoutat))));

            } catch (TwitterException e) {
                twitterException = e;
            } catch (Exception e) {
                genericException = e;
            }
            return null;
        }
    }

    /**
     * This method show a follow pop over.
     */
    @SuppressLint("NewApi")
    public final void showFollowDialog() {
        // Built anew on each call from the friendship fetched just before, so the button states
        // match the latest relationship.
        followDialog = new Dialog(activityContext);
        followDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        followDialog.setContentView(R.layout.follow_us_twitter);
        followDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // Follow us button intialization.
        Button followUsButton = (Button) followDialog.findViewById(R.id.follow_us_button);
        // Un follow us button intialization.
        Button unFollowUsButton = (Button) followDialog.findViewById(R.id.unfollow_button);
        // Cancel dialog button intialization.
        Button cancelButton = (Button) followDialog.findViewById(R.id.cancel_button);

        // Apply condition on help desk friendship
        if (!friendship.isSourceFollowingTarget()) {
            followUsButton.setBackgroundResource(R.drawable.button);
            // The getColor overload that takes a theme exists only from API 23, so older devices
            // use the one-argument form; this check is why the method suppresses the NewApi lint
            // warning.
            if (CommonUtils.isPreMarshmallow()) {
                followUsButton.setTextColor(getResources().getColor(R.color.FontEnabled));
            } else {
                followUsButton.setTextColor(getResources().getColor(R.color.FontEnabled, null));
            }
            followUsButton.setEnabled(true);
            unFollowUsButton.setBackgroundResource(R.drawable.button_disable);
            if (CommonUtils.isPreMarshmallow()) {
                unFollowUsButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
            } else {
                unFollowUsButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
            }
            unFollowUsButton.setEnabled(false);
        } else {
            unFollowUsButton.setBackgroundResource(R.drawable.button);
            if (CommonUtils.isPreMarshmallow()) {
                unFollowUsButton.setTextColor(getResources().getColor(R.color.FontEnabled));
            } else {
                unFollowUsButton.setTextColor(getResources().getColor(R.color.FontEnabled, null));
            }
            unFollowUsButton.setEnabled(true);
            followUsButton.setBackgroundResource(R.drawable.button_disable);
            if (CommonUtils.isPreMarshmallow()) {
                followUsButton.setTextColor(getResources().getColor(R.color.disable_button_text_color));
            } else {
                followUsButton.setTextColor(getResources().getColor(R.color.disable_button_text_color, null));
            }
            followUsButton.setEnabled(false);
        }

        com.appdynamics.eumagent.runtime.c.a(followUsButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followDialog.dismiss();
                // The dialog is closed first, and the friendship state is checked again so a click
                // can't send a follow request the current state rules out.
                if (friendship.isSourceFollowingTarget()) {
                    showError(activityContext,
                            activityContext.getString(R.string.error_twitter_already_following));
                } else {
                    new FollowTask(ViewTweetsActivity.this,
                            activityContext.getString(R.string.loading_message_follow)).execute();
                }
            }
        });
        com.appdynamics.eumagent.runtime.c.a(unFollowUsButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followDialog.dismiss();
                if (!friendship.isSourceFollowingTarget()) {
                    showError(activityContext,
                            activityContext.getString(R.string.error_twitter_already_not_following));
                } else {
                    new UnfollowTask(activityContext,
                            activityContext.getString(R.string.loading_message_unfollow)).execute();
                }
            }
        });
        com.appdynamics.eumagent.runtime.c.a(cancelButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followDialog.dismiss();
            }
        });
        followDialog.show();
    }

    /**
     * Show error popups.
     *
     * @param context      : context to show error popups
     * @param errorMessage : error message to display in error popup
     */
    private void showError(Context context, String errorMessage) {
        // Each error is reported to the analytics tracker with its message before the popup is
        // shown, and the popup is given this activity as well as the context.
        OmnitureTracker
                .trackDetailed(context,
                        context.getString(R.string.contact_us_view_tweets),
                        context.getString(R.string.contact_us),
                        errorMessage);
        PopupDialogs.showPopupWithIntent(context.getString(R.string.error_page_title), context,
                errorMessage, null, this, false);
    }
}
