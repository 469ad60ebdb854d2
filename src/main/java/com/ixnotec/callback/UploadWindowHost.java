package com.ixnotec.callback;

/**
 * Implemented by the activity that hosts the file upload panel.
 */
public interface UploadWindowHost {

  /**
   * FileUploadFragment calls this when its close button is pressed.
   */
  void onUploadWindowClosed();
}
