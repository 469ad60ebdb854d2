package com.lantenex.android.britishgas.service.impl;

import android.app.Application;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.security.CertificateTrustManager;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every web service implementation. It builds the URLs against the backend that the
 * application has selected, sends the requests over HTTPS (trusting the bundled certificate), keeps
 * the session cookie in the application's cookie manager, and hands successful response bodies to a
 * {@link ResponseHandler}. HTTP errors reach the caller as a {@link ServiceException} whose error
 * code is the HTTP status.
 */
public abstract class BaseServiceImpl {

    private static final String TAG = "BaseServiceImpl";

    /** Message of the exceptions raised when a request or its response fails. */
    private static final String GENERIC_ERROR = "Sorry, the service is not available at the moment. Please try again later.";

    private static final int TIMEOUT_MS = 30000;

    /** Socket factory trusting the bundled certificate; created on the first HTTPS request. */
    private static SSLSocketFactory socketFactory;

    private final Application application;

    /**
     * @param application
     *            the application the service works for; null means the running application
     */
    public BaseServiceImpl(final Application application) {
        this.application = application;
    }

    /**
     * Parses the body of a successful response. Subclasses override {@link #parseResponse}.
     */
    public abstract static class ResponseHandler {

        /**
         * Reads the response body.
         * 
         * @param is
         *            the response body, never null
         * @throws ServiceException
         *             when the response reports an error or cannot be read
         */
        abstract void parseResponse(InputStream is) throws ServiceException;
    }

    /**
     * @return the application this service works for
     */
    protected final BritishGasApplication getContext() {
        if (application instanceof BritishGasApplication) {
            return (BritishGasApplication) application;
        }
        return BritishGasApplication.getInstance();
    }

    /**
     * @return the client version sent with the requests
     */
    protected final String getClientVersion() {
        return getContext().getString(R.string.clientVersion);
    }

    /**
     * @return the channel name sent with the requests
     */
    protected final String getChannel() {
        return getContext().getString(R.string.channelName);
    }

    /**
     * Builds the address of an endpoint on the selected backend.
     * 
     * @param path
     *            the endpoint path, starting with "/"
     * @return the absolute URL as text
     */
    protected final String buildUrl(final String path) {
        return String.valueOf(getContext().getBackEndServer().getBaseUrl()) + path;
    }

    /**
     * @param url
     *            a joined GET URL
     * @return the URL without the trailing parameter separator
     */
    protected final String shortenUrl(final String url) {
        if (url != null && (url.endsWith("&") || url.endsWith("?"))) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * @param numbers
     *            account numbers
     * @return the numbers joined with commas
     */
    protected static String joinNumbers(final String[] numbers) {
        final StringBuilder joined = new StringBuilder();
        if (numbers != null) {
            for (final String number : numbers) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(number);
            }
        }
        return joined.toString();
    }

    /**
     * Puts a request parameter when it has a value.
     */
    protected static void addParam(final Map<String, String> params, final String key, final String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /**
     * Stops the work when the calling thread has been interrupted.
     * 
     * @throws ServiceException
     *             if the thread was interrupted
     */
    protected final void checkInterrupted() throws ServiceException {
        if (Thread.currentThread().isInterrupted()) {
            throw new ServiceException("Request interrupted");
        }
    }

    /**
     * Makes the connections ready for a request: the application's cookie manager becomes the
     * cookie handler, so the session cookie set by the backend rides on every later request.
     * 
     * @throws ServiceException
     *             if the thread was interrupted
     */
    protected final void prepareRequest() throws ServiceException {
        checkInterrupted();
        final CookieManager cookieManager = getContext().getCookieManager();
        if (cookieManager != null && CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Posts the parameters and returns the open connection, whose response headers the caller
     * reads.
     * 
     * @return the connection, or null when none could be made (the caller then uses bundled data)
     */
    protected final HttpsURLConnection openConnection(final URL url, final Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            prepareRequest();
            connection = connect(url, params, "POST", null, null);
            connection.getResponseCode();
            if (connection instanceof HttpsURLConnection) {
                return (HttpsURLConnection) connection;
            }
        } catch (final IOException e) {
            TestLog.warning(TAG, "No connection to " + url, e);
        } catch (final ServiceException e) {
            TestLog.warning(TAG, "No connection to " + url, e);
        }
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }

    /**
     * Sends a request without a bearer token.
     * 
     * @see #sendRequest(URL, Map, String, ResponseHandler, String, boolean, boolean, String)
     */
    protected final InputStream sendRequest(final URL url, final Map<String, String> params, final String method,
            final ResponseHandler handler, final String messageId, final boolean logoutIfInvalidToken,
            final boolean apiCall) throws ServiceException {
        return sendRequest(url, params, method, handler, messageId, logoutIfInvalidToken, apiCall, null);
    }

    /**
     * Sends a request to the backend and hands the body of a successful response to the handler.
     * GET and DELETE carry the parameters in the query string, other methods as a form body (PATCH
     * goes as POST with an X-HTTP-Method-Override header).
     * 
     * @param url
     *            the endpoint
     * @param params
     *            request parameters, may be null; null values are left out
     * @param method
     *            GET, POST, DELETE or PATCH
     * @param handler
     *            reads the response body; when null the body is returned instead
     * @param messageId
     *            tag of the request, sent as the X-Message-Id header when not empty
     * @param logoutIfInvalidToken
     *            true to drop the session cookies when the backend answers 401
     * @param apiCall
     *            true for the calls to the token-based API (uaa and v1); they are sent the same way
     * @param token
     *            access token sent as a bearer token when not empty
     * @return the response body when no handler is given, else null
     * @throws ServiceException
     *             with the HTTP status as error code for an HTTP error, or when the request fails
     */
    protected final InputStream sendRequest(final URL url, final Map<String, String> params, final String method,
            final ResponseHandler handler, final String messageId, final boolean logoutIfInvalidToken,
            final boolean apiCall, final String token) throws ServiceException {
        prepareRequest();
        if (url == null) {
            throw new ServiceException(GENERIC_ERROR);
        }
        HttpURLConnection connection = null;
        final byte[] body;
        try {
            connection = connect(url, params, method, messageId, token);
            final int status = connection.getResponseCode();
            TestLog.debug(TAG, method + " " + connection.getURL() + " -> " + status);
            if (status < 200 || status >= 300) {
                if (status == 401 && logoutIfInvalidToken && getContext().getCookieManager() != null) {
                    getContext().getCookieManager().getCookieStore().removeAll();
                }
                throw new ServiceException(status, GENERIC_ERROR);
            }
            body = CommonUtils.readBytes(connection.getInputStream());
        } catch (final IOException e) {
            TestLog.error(TAG, "Request failed: " + url, e);
            throw new ServiceException(GENERIC_ERROR, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        checkInterrupted();
        if (handler == null) {
            return new ByteArrayInputStream(body);
        }
        handler.parseResponse(new ByteArrayInputStream(body));
        return null;
    }

    /**
     * Opens the connection, sets the headers and writes the parameters.
     */
    private HttpURLConnection connect(final URL url, final Map<String, String> params, final String method,
            final String messageId, final String token) throws IOException, ServiceException {
        final String query = encode(params);
        final boolean inQuery = "GET".equals(method) || "DELETE".equals(method);
        URL target = url;
        if (inQuery && query.length() > 0) {
            target = new URL(url + (url.getQuery() == null ? "?" : "&") + query);
        }
        final HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(getSocketFactory());
        }
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if ("PATCH".equals(method)) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            connection.setRequestMethod(method);
        }
        if (token != null && token.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (messageId != null && messageId.length() > 0) {
            connection.setRequestProperty("X-Message-Id", messageId);
        }
        if (!inQuery) {
            final byte[] form = query.getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try {
                final OutputStream out = connection.getOutputStream();
                try {
                    out.write(form);
                } finally {
                    out.close();
                }
            } catch (final IOException e) {
                connection.disconnect();
                throw e;
            }
        }
        return connection;
    }

    /**
     * @return a socket factory whose trust manager accepts the bundled certificate
     */
    private SSLSocketFactory getSocketFactory() throws ServiceException {
        synchronized (BaseServiceImpl.class) {
            if (socketFactory == null) {
                try {
                    final SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null,
                            CertificateTrustManager.createTrustManagerFactory(getContext()).getTrustManagers(), null);
                    socketFactory = sslContext.getSocketFactory();
                } catch (final Exception e) {
                    TestLog.error(TAG, "Cannot load the certificate", e);
                    throw new ServiceException(GENERIC_ERROR, e);
                }
            }
            return socketFactory;
        }
    }

    private static String encode(final Map<String, String> params) throws IOException {
        final StringBuilder encoded = new StringBuilder();
        if (params != null) {
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return encoded.toString();
    }

    /**
     * Reads a JSON document.
     * 
     * @param is
     *            the response body
     * @return the document's root object
     * @throws ServiceException
     *             if the body cannot be read or is not a JSON object
     */
    protected static JSONObject readJson(final InputStream is) throws ServiceException {
        if (is == null) {
            throw new ServiceException(GENERIC_ERROR);
        }
        try {
            return new JSONObject(new String(CommonUtils.readBytes(is), "UTF-8"));
        } catch (final IOException e) {
            throw new ServiceException(GENERIC_ERROR, e);
        } catch (final JSONException e) {
            throw new ServiceException(GENERIC_ERROR, e);
        }
    }

    /**
     * @return the value as text (numbers included), or def when the key is missing or null
     */
    protected static String getString(final JSONObject json, final String key, final String def) {
        if (json == null || key == null || json.isNull(key)) {
            return def;
        }
        return String.valueOf(json.opt(key));
    }

    /**
     * @return the value as a whole number (numeric text included), or def when missing or not a
     *         number
     */
    protected static int getInt(final JSONObject json, final String key, final int def) {
        final Object value = json == null || key == null ? null : json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble(((String) value).trim());
            } catch (final NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * @return the value as a number (numeric text included), or 0 when missing or not a number
     */
    protected static double getDouble(final JSONObject json, final String key) {
        final Object value = json == null || key == null ? null : json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (final NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * @return true for JSON true and for the texts true, yes and on; else false
     */
    protected static boolean getJsonBoolean(final JSONObject json, final String key) {
        final Object value = json == null || key == null ? null : json.opt(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof String) {
            final String text = ((String) value).trim().toLowerCase(Locale.UK);
            return text.equals("true") || text.equals("yes") || text.equals("on");
        }
        return false;
    }

    /**
     * @param pattern
     *            the date pattern, e.g. "dd/MM/yyyy"
     * @return the date, or null when the key is missing or the text does not match the pattern
     */
    protected static Date getDate(final JSONObject json, final String key, final String pattern) {
        final String text = getString(json, key, null);
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.UK).parse(text);
        } catch (final ParseException e) {
            return null;
        }
    }
}
