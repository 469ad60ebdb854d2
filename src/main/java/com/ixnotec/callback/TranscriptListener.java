package com.ixnotec.callback;

/**
 * Implemented by the chat screen that can email its transcript.
 */
public interface TranscriptListener {

  /**
   * Asks for an address and emails the transcript to it.
   */
  void onEmailTranscript();
}
