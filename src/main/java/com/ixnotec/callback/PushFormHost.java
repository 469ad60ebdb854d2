package com.ixnotec.callback;

/**
 * Implemented by the activity that hosts the push form panel.
 */
public interface PushFormHost {

  /**
   * PushFormFragment calls this when it is paused.
   */
  void onPushFormPaused();
}
