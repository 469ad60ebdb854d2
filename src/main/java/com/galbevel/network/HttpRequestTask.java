/*
 * Sends one HTTP request on a background thread and reports its outcome to a ResultCallback on the
 * main thread. execute takes the URL and the request body. doInBackground picks PUT or POST from
 * the request type, opens the connection through openConnection, writes the body, reads the reply
 * into response on HTTP 200 and returns a numeric status. onPostExecute turns that status into a
 * failure message or hands response to the listener, and onCancelled reports a failure instead if
 * the task is cancelled.
 */
package com.galbevel.network;

import android.os.AsyncTask;

import com.appdynamics.eumagent.runtime.c;
import com.galbevel.callback.ResultCallback;
import com.galbevel.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public final class HttpRequestTask extends AsyncTask<String, Void, Integer> {
	private HttpURLConnection connection = null;
	private String requestType = "";

	private DataOutputStream outputStream = null;

	/**
	 * Holds the decoded body only after a 200 reply; it stays empty on every failure path.
	 */
	private String response = "";
	private String message = "";

	private ResultCallback listener = null;

	private int requestId = -1;

	@Override
	protected void onPostExecute(Integer result) {

		// Status 0 means success; any other status picks a message, and a status matching none of
		// these branches leaves message empty before onFailure is called.
		if (result != 0) {
			if (result == 3 || result == 6 || result == 7) {
				message = "Server not reachable.!";
			}
			if (result == 2) {
				message = "Server connection timeout.!";
			}
			if (result == 4) {
				message = "Invalid URL";
			}
			if (result == 1) {
				message = "Invalid server response : ";
			}
			if (result == 5) {
				message = "No Internet, Please check your network settings";
			}
			if (result == 8) {
				message = "Server temporarily unavailable";
			}
			if (result == 1112) {
				message = "APP ID NOT FOUND | IN REGISTRATION.!!!";
			}
			if (listener != null) {
				listener.onFailure(requestId, message);
			}
		} else {
			if (listener != null) {
				listener.onSuccess(requestId, response);
			}
		}
	}

	/**
	 * requestType decides the HTTP method, and sid is passed back unchanged in every callback.
	 */
	public HttpRequestTask(ResultCallback scallback, String srequestType,
                           int sid) {
		listener = scallback;
		requestType = srequestType;
		requestId = sid;
	}

	@Override
	protected Integer doInBackground(String... strings) {
		InputStream in = null;
		try {
			// strings[0] is the URL and strings[1] the body; fewer than two arguments throws
			// inside the try and ends as status 1.
			String url = strings[0];
			String method = "POST";
			// The match ignores case, so "GETINBOX" also selects PUT; any other type, including
			// the empty default, stays POST, and a null requestType throws here and yields status
			// 1.
			if (requestType.equalsIgnoreCase("unregister")
                    || requestType.equalsIgnoreCase("unsubscribe")
                    || requestType.equalsIgnoreCase("delivery")
                    || requestType.equalsIgnoreCase("updateloc")
                    || requestType.equalsIgnoreCase("userUpdate")
                    || requestType.equalsIgnoreCase("getInbox")
                    || requestType.equalsIgnoreCase("getUpdateInbox")

			) {
				method = "PUT";
			}
			this.connection = openConnection(url, method);

			if (this.connection == null)
				return 1;

			c.a(connection);
			OutputStream requestStream;
			try {
				requestStream = connection.getOutputStream();
				c.b(connection);
			} catch (IOException ioException) {
				c.a(connection, ioException);
				throw ioException;
			}
			outputStream = new DataOutputStream(requestStream);
			outputStream.writeBytes(strings[1]);

			c.a(connection);
			int responseCode;
			try {
				responseCode = connection.getResponseCode();
				c.b(connection);
			} catch (IOException ioException) {
				c.a(connection, ioException);
				throw ioException;
			}
			c.c(connection);
			c.a(connection);
			try {
				connection.getResponseMessage();
				c.b(connection);
			} catch (IOException ioException) {
				c.a(connection, ioException);
				throw ioException;
			}
			c.c(connection);
			outputStream.flush();
			// Only 200 counts as success; a 201 or 204 reply still returns 8 and its body is never
			// read.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				in = c.d(connection);

				final int BUF_LEN = 4096;
				byte[] buf = new byte[BUF_LEN];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int len = 0;
				// Copies the body in chunks of up to 4096 bytes until read returns -1; a
				// 10000-byte body arrives as 4096, 4096 and 1808.
				while (true) {
					len = in.read(buf);
					if (len < 0)
						break;
					out.write(buf, 0, len);
				}
				response = new String(out.toByteArray(), "UTF-8");
				return 0;
			} else {
				return 8;
			}
		} catch (MalformedURLException mException) {
			DebugLog.logException(mException);
			return 4;
		} catch (ConnectException cException) {
			DebugLog.logException(cException);
			return 3;
		} catch (SocketException sException) {
			DebugLog.logException(sException);
			return 2;
		} catch (SocketTimeoutException tException) {
			DebugLog.logException(tException);
			return 2;
		} catch (Exception e) {
			DebugLog.logException(e);
			return 1;
		} finally {
			// Each resource is released in its own try so a failure closing one does not skip the
			// others; the fields are nulled so the task keeps no stale connection or stream.
			try {
				if (this.connection != null)
					this.connection.disconnect();
				this.connection = null;
			} catch (Exception e) {
				DebugLog.logException(e);
			}
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				outputStream = null;
			} catch (Exception e) {
				DebugLog.logException(e);
			}
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (Exception e) {
				DebugLog.logException(e);
			}
		}
	}

	@Override
	protected void onCancelled() {
		if (listener != null) {
			listener.onFailure(requestId, "Your Cancelled the request");
		}
		super.onCancelled();
	}

	// Retries once when the first connect attempt times out.
	private static HttpURLConnection openConnection(String urlStr,
                                                     String method) throws Exception {

		// Each pass builds a fresh connection; a timeout on the first pass moves on to the next
		// pass, while any other exception, or a timeout on a later pass, propagates to
		// doInBackground.
		for (int retryCount = 0; retryCount <= 2; retryCount++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) (new URL(urlStr))
						.openConnection();
				if (connection != null) {
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);

					connection.setRequestMethod(method);
					connection.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("key", "YOUR_API_KEY");
					connection.setRequestProperty("Content-Type",
							"application/json");

					// Connect and read waits are each capped at 10000 ms, so with the one retry
					// opening can take about 20 s before failing.
					int timeout = 10 * 1000;// 10 seconds
					connection.setReadTimeout(timeout);
					connection.setConnectTimeout(timeout);
					c.a(connection);
					try {
						connection.connect();
						c.b(connection);
						return connection;
					} catch (IOException ioException) {
						c.a(connection, ioException);
						throw ioException;
					}
				}
			} catch (MalformedURLException mException) {
				throw mException;
			} catch (SocketTimeoutException tException) {
				if (retryCount == 0)
					continue;
				throw tException;
			} catch (Exception e) {
				throw e;
			}
		}

		// Reached only if URL.openConnection returned null on all three passes.
		return null;
	}
}
