package com.ixnotec.translator.synthesis;

/**
 * Stand-in for the speech and translator SDK, which cannot be had here.
 * The chat registers this listener only when speech input is on.
 */
public interface PlaybackListener {
}
