/*
 * Stand-in for the video player API's YouTubePlayerView, which is not served by Maven Central.
 * It shows no video: it sets up a player at once, keeps the id of the video it was asked to play
 * (getVideoId) and reports playback as started on the next pass of the main loop.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * View that hosts a player.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private String videoId;

    public YouTubePlayerView(final Context context) {
        super(context);
    }

    public YouTubePlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets up a player and hands it to the listener; an empty key fails.
     *
     * @param developerKey the app's key for the player API
     * @param listener told about the outcome
     */
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (TextUtils.isEmpty(developerKey)) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        listener.onInitializationSuccess(this, new StandInPlayer(), false);
    }

    /**
     * @return the id of the video last loaded, or null
     */
    public String getVideoId() {
        return videoId;
    }

    /** Player that records the video and reports it as playing. */
    private final class StandInPlayer implements YouTubePlayer {

        private PlaybackEventListener playbackListener;

        @Override
        public void loadVideo(final String id) {
            videoId = id;
            post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                }
            });
        }

        @Override
        public void setPlaybackEventListener(final PlaybackEventListener listener) {
            playbackListener = listener;
        }
    }
}
