/*
 * Maps a Volley failure to a BaseResponse holding only a status code and hands it to the callback;
 * a null callback does nothing. A real HTTP response keeps its own code, e.g. 404. Otherwise a
 * message containing "connection abort" or "NoConnectionException" gives 530, and anything else,
 * including a null message, gives 500.
 */
package com.ixnotec.callback;

import com.android.volley.VolleyError;
import com.ixnotec.chat.response.BaseResponse;

public final class RequestErrors {
  public static void handleError(VolleyError error, final ErrorCallback cb) {
    if (cb != null) {
      BaseResponse resp = new BaseResponse();
      if (error.networkResponse != null) {
        resp.setStatusCode(error.networkResponse.statusCode);
      } else if (error.getMessage() != null &&
          (error.getMessage().contains("connection abort") || error.getMessage().contains("NoConnectionException"))) {
        resp.setStatusCode(530);
      } else {
        resp.setStatusCode(500);
      }
      cb.onError(resp);
    }
  }
}
