/*
 * Plays one sound resource, creating a MediaPlayer when needed and releasing it as soon as
 * playback completes, so a later play() builds a fresh player.
 */
package com.ixnotec.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public final class AudioPlayer {
  private static final String TAG = "a";
  private MediaPlayer mediaPlayer;
  private int id;
  private Context context;

  public AudioPlayer(Context context, int id) {
    this.context = context;
    this.id = id;
    this.mediaPlayer = MediaPlayer.create(context, this.id);
    releaseOnCompletion();
  }

  private void releaseOnCompletion() {
    if (this.mediaPlayer != null) {
      this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          mp.release();
          // The field is cleared only if it still holds this player, so a newer player created
          // meanwhile is not dropped.
          if (AudioPlayer.this.mediaPlayer == mp) {
            AudioPlayer.this.mediaPlayer = null;
          }
        }
      });
    }
  }

  public final void play() {
    if (this.mediaPlayer == null) {
      this.mediaPlayer = MediaPlayer.create(this.context, this.id);
      releaseOnCompletion();
    }
    try {
      // A call while the sound is already playing does nothing; exceptions from starting are
      // logged, not thrown.
      if (!this.mediaPlayer.isPlaying()) {
        this.mediaPlayer.start();
      }
    } catch (Exception e) {
      Log.i(TAG, e.getMessage());
    }

  }
}
