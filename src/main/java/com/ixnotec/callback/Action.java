package com.ixnotec.callback;

/**
 * Action interface class
 */
public interface Action {

  /**
   * CallFragment's back button casts getActivity() to Action and runs this.
   */
  void execute();
}
