/*
 * Stand-in for the monitoring runtime's com.appdynamics.eumagent.runtime.CollectorChannel (not
 * served by Maven Central). The members the beacon classes in private_ call, plus the URL and
 * method that the runtime sets before handing a channel on.
 */
package com.appdynamics.eumagent.runtime;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the collector: its settings are kept here, the transport is the subclass's.
 */
public abstract class CollectorChannel {

	private URL url;
	private String requestMethod;
	private int connectTimeout;
	private int readTimeout;
	private final Map<String, List<String>> requestProperties = new LinkedHashMap<String, List<String>>();

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Adds one value to a request header; earlier values of the same header are kept.
	 */
	public void addRequestProperty(String key, String value) {
		List<String> values = requestProperties.get(key);
		if (values == null) {
			values = new ArrayList<String>();
			requestProperties.put(key, values);
		}
		values.add(value);
	}

	/** The request headers in the order they were first added, each with all its values. */
	public Map<String, List<String>> getRequestProperties() {
		return requestProperties;
	}

	public abstract OutputStream getOutputStream();

	public abstract InputStream getInputStream();

	public abstract int getResponseCode();

	public abstract Map<String, List<String>> getHeaderFields();
}
