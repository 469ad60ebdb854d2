/*
 * Stand-in for the video player API's YouTubeIntents, which is not served by Maven Central.
 * The stand-in player in this package is built into the app, so the player always counts as
 * installed, in the version given here.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Checks for the player and builds intents that play a video in another app.
 */
public final class YouTubeIntents {

    /** Version code reported for the built-in stand-in player. */
    public static final int STAND_IN_VERSION_CODE = 5000;

    private YouTubeIntents() {
    }

    /**
     * @param context any context
     * @return true: the stand-in player is part of the app
     */
    public static boolean isYouTubeInstalled(final Context context) {
        return true;
    }

    /**
     * @param context any context
     * @return the stand-in player's version code
     */
    public static int getInstalledYouTubeVersionCode(final Context context) {
        return STAND_IN_VERSION_CODE;
    }

    /**
     * @param context context whose package manager is asked
     * @return true when some installed app handles the play-video intent
     */
    public static boolean canResolvePlayVideoIntent(final Context context) {
        return createPlayVideoIntent(context, "").resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * @param context any context
     * @param videoId id of the video to play
     * @return a view intent for the video
     */
    public static Intent createPlayVideoIntent(final Context context, final String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
    }
}
