/*
 * Stand-in for the video player API's YouTubePlayer, which is not served by Maven Central.
 * Only the members the app calls are here.
 */
package com.google.android.youtube.player;

/**
 * A player that plays one video at a time.
 */
public interface YouTubePlayer {

    /**
     * Loads the video and starts playing it.
     *
     * @param videoId id of the video
     */
    void loadVideo(String videoId);

    /**
     * @param listener told when playback starts
     */
    void setPlaybackEventListener(PlaybackEventListener listener);

    /** Something that hands out players, e.g. a {@link YouTubePlayerView}. */
    interface Provider {
    }

    /** Told whether a player could be set up. */
    interface OnInitializedListener {

        /**
         * @param provider the view that set up the player
         * @param player the player, ready for a video
         * @param wasRestored true when the player was restored from a saved state
         */
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        /**
         * @param provider the view that failed
         * @param result why it failed
         */
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /** Told about playback. */
    interface PlaybackEventListener {

        /** Playback has started. */
        void onPlaying();
    }
}
