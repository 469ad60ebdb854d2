/*
 * Backs the abstract collector channel with one HttpURLConnection. The connection is opened lazily
 * on first use, from the channel's URL, timeouts, method and request properties. Every accessor
 * shares that connection, so channel settings changed after first access never reach it. Checked
 * IOExceptions are rethrown unchecked so the overrides need no throws clause.
 */
package com.appdynamics.eumagent.runtime.private_;

import com.appdynamics.eumagent.runtime.CollectorChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class HttpCollectorChannel extends CollectorChannel {

	private HttpURLConnection connection;

	/**
	 * Synchronized so that concurrent first calls open only one connection.
	 */
	private synchronized HttpURLConnection getConnection() {
		if (connection == null) {
			try {
				connection = (HttpURLConnection)getURL().openConnection();
				
				connection.setReadTimeout(getReadTimeout());
				connection.setConnectTimeout(getConnectTimeout());
				connection.setRequestMethod(getRequestMethod());

				Map<String, List<String>> fields = getRequestProperties();
				for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
					// Each value of a multi-valued property is added as a separate header entry.
					for (String value : entry.getValue()) {
						connection.addRequestProperty(entry.getKey(), value);
					}
				}

			} catch (IOException e) {
				throw sneakyThrow(e);
			}
		}
		return connection;
	}

	@Override
	public final OutputStream getOutputStream() {
		try {
			HttpURLConnection connection = getConnection();
			// HttpURLConnection rejects getOutputStream unless doOutput is enabled before
			// connecting.
			connection.setDoOutput(true);
			return connection.getOutputStream();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final InputStream getInputStream() {
		try {
			return getConnection().getInputStream();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final int getResponseCode() {
		try {
			return getConnection().getResponseCode();
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final Map<String,List<String>> getHeaderFields() {
		return getConnection().getHeaderFields();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception escapes unchanged; the return type
		// only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
