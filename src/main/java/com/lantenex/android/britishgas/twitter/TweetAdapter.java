/*
 * Turns a conversation, held as a list of string maps keyed "Name", "Tweets" and "Hours", into
 * chat-bubble rows. Every getView call inflates a new row and styles it by whether Name matches
 * the helpdesk profile name. Helpdesk rows show the helpdesk screen name, a visible reply button
 * and the reply bubble. All other rows show "@" plus the screen name stored in UserSessionStore,
 * hide the reply button and use the tweet bubble. The reply button opens ComposeTweetActivity.
 */
package com.lantenex.android.britishgas.twitter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.util.UserSessionStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for tweets from the helpdesk account and replies to it from the user
 *
 */

public final class TweetAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;

    /**
     * Each map must hold "Name", "Tweets" and "Hours"; the list is the caller's own list, so
     * getCount reflects any later changes to it.
     */
    ArrayList<HashMap<String, String>> tweets;

    UserSessionStore tokenStore = new UserSessionStore();

    String screenName;

    /**
     * To set a layout for each item of list and to assign relevant texts to the layout
     */
    public final class TweetViewHolder {

        TextView userName;

        TextView messageText;

        TextView infoText;

        ImageView replyButton;

        RelativeLayout bubble;

    }

    Context context;

    /**
     * The activity is kept as the context for inflating rows, reading resources and starting
     * ComposeTweetActivity.
     */
    public TweetAdapter(final ViewTweetsActivity viewTweetsActivity, final ArrayList<HashMap<String, String>> listOfTweets,
            final String screenName) {
        context = viewTweetsActivity;
        tweets = listOfTweets;
        this.screenName = screenName;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View view;
        final TweetViewHolder holder = new TweetViewHolder();
        view = inflater.inflate(R.layout.twitter_adapter, null);

        holder.userName = (TextView) view.findViewById(R.id.userFirstName);
        holder.messageText = (TextView) view.findViewById(R.id.txtMsg);
        holder.infoText = (TextView) view.findViewById(R.id.userTweetInfo);
        holder.replyButton = (ImageView) view.findViewById(R.id.replyTweet);
        c.a(holder.replyButton, new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent composeTweet = new Intent(context, ComposeTweetActivity.class);
                // Only SCREEN_NAME is passed, so HELPDESK_CHECK reads as false in
                // ComposeTweetActivity and the reply gets the feedback prefix.
                composeTweet.putExtra("SCREEN_NAME", tokenStore.getScreenName(context));
                context.startActivity(composeTweet);
            }
        });

        holder.bubble = (RelativeLayout) view.findViewById(R.id.tweet_bubble_bg);
        String hours;
        HashMap<String, String> tweetDetails = new HashMap<String, String>();
        tweetDetails = tweets.get(position);
        hours = tweetDetails.get("Hours");

        // The comparison ignores case; a map with no "Name" entry would throw a
        // NullPointerException here.
        if (tweetDetails.get("Name").equalsIgnoreCase(context.getResources().getString(R.string.bg_helpdesk_Profile_Name))) {

            holder.infoText.setText(context.getResources().getString(R.string.bg_helpdesk_screen_name) + " " + hours);
            holder.replyButton.setVisibility(View.VISIBLE);
            holder.bubble.setBackgroundResource(R.drawable.twitter_reply_bg);
        } else {
            // Non-helpdesk rows are always attributed to the stored user screen name, whatever
            // their Name holds.
            holder.infoText.setText("@" + tokenStore.getScreenName(context) + " " + hours);
            holder.replyButton.setVisibility(View.GONE);
            holder.bubble.setBackgroundResource(R.drawable.twitter_tweet_bg);
        }

        holder.userName.setText(tweetDetails.get("Name"));

        holder.messageText.setText(tweetDetails.get("Tweets"));

        return view;

    }
}
