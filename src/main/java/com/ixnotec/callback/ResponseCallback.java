package com.ixnotec.callback;

/**
 * Callback interface for a response.
 * @param <T> the type of response.
 */
public interface ResponseCallback<T> {
  /**
   * AsyncTranscriptAPI passes null here on skipped, failed or empty requests.
   */
  void onResponse(T result);
}
