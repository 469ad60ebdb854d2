/*
 * Sends a Volley POST whose body is built in memory as multipart/form-data. getBody writes one
 * part for each entry of getParams, then one part for each entry of getByteData, and ends with the
 * closing delimiter. The boundary is fixed when the object is built, so getBodyContentType and
 * every delimiter in getBody use the same value. A successful response passes through
 * parseNetworkResponse unchanged and reaches the listener through deliverResponse.
 */
package com.ixnotec.chat.upload;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * POSTs a multipart/form-data body: the form fields of {@link #getParams()} followed by the file
 * parts of {@link #getByteData()}. The raw response is handed to the listener.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Response.Listener<NetworkResponse> listener;
    /**
     * Taken from the clock in milliseconds when the request is built; the header and all part
     * delimiters share this one value.
     */
    private final String boundary = "----upload" + System.currentTimeMillis();

    public MultipartRequest(String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
    }

    /**
     * The files to send, by form field name. Subclasses fill it; the default has none.
     */
    protected Map<String, FilePart> getByteData() throws AuthFailureError {
        // When this is null, getBody writes only the form fields and the closing delimiter.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Each part is a delimiter line, a Content-Disposition header, a blank line, the value and
        // CRLF. For params {a=1}, boundary B and no files the body is: --B, then
        // Content-Disposition: form-data; name="a", an empty line, 1, and finally --B--, each line
        // ending in CRLF.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(out, "--" + boundary + "\r\n");
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                    // A null value is sent as an empty field, not as the text null.
                    write(out, (entry.getValue() == null ? "" : entry.getValue()) + "\r\n");
                }
            }
            Map<String, FilePart> files = getByteData();
            if (files != null) {
                for (Map.Entry<String, FilePart> entry : files.entrySet()) {
                    FilePart part = entry.getValue();
                    write(out, "--" + boundary + "\r\n");
                    write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                            + part.getFileName() + "\"\r\n");
                    write(out, "Content-Type: application/octet-stream\r\n\r\n");
                    // File bytes are written as they are; only the text lines around them are
                    // encoded as UTF-8.
                    out.write(part.getContent());
                    write(out, "\r\n");
                }
            }
            // The closing delimiter is written even with no params and no files, so the body
            // always ends the multipart.
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            // Volley's getBody may throw only AuthFailureError, so the IOException is wrapped in
            // one.
            throw new AuthFailureError("Could not build the upload body", e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(UTF8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The whole NetworkResponse is the result, with a cache entry parsed from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * One file of the upload: its name and bytes.
     */
    public static final class FilePart {
        private final String fileName;
        private final byte[] content;

        public FilePart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }
    }
}
