/*
 * Stand-in for the video player API's YouTubeInitializationResult, which is not served by Maven
 * Central. It names why a player could not be set up.
 */
package com.google.android.youtube.player;

/**
 * Why a player could not be initialised.
 */
public enum YouTubeInitializationResult {
    /** The developer key given to the player view is empty. */
    DEVELOPER_KEY_INVALID
}
