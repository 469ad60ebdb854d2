/*
 * Stand-in for the video player API's YouTubeBaseActivity, which is not served by Maven Central.
 * It is a plain activity that hosts a YouTubePlayerView.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Activity that hosts a {@link YouTubePlayerView}.
 */
public class YouTubeBaseActivity extends Activity {
}
