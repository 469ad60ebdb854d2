/*
 * Describes a file the user picked, using its content URI, and checks whether it may be uploaded.
 * fromUri queries the content resolver once for the file's display name and size. getExtension
 * derives the extension from that name. The nested validator checks the extension against a fixed
 * list and the size against a configured megabyte limit. It also parses the server's JSON reply
 * and reads the file's bytes for sending. The size is kept as the text the cursor returns, so the
 * size check has to parse it back into a number.
 */
package com.ixnotec.chat.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.ixnotec.chat.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileInfo {

    private String extension;

    private String fileName;
    private Uri uri;
    private String fileSize;

    public FileInfo() {
    }

    private FileInfo(String fileName, String fileSize, Uri uri) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.uri = uri;
    }

    public final String getFileSize() {
        return fileSize;
    }

    public final String getFileName() {
        return fileName;
    }

    /**
     * Returns null when the query gives no cursor or no rows; otherwise only the first row is
     * read. The cursor is closed in every case, including when reading a column throws.
     */
    public static FileInfo fromUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver()
                .query(uri, null, null, null, null);
        FileInfo fileInfo = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // The byte count is kept as text, or "Unknown" when the provider reports none;
                // isWithinSizeLimit cannot parse "Unknown", so such files are rejected.
                String size = (!cursor.isNull(sizeIndex)) ? cursor.getString(sizeIndex) : "Unknown";
                fileInfo = new FileInfo(displayName, size, uri);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfo;
    }

    /**
     * Takes the text after the last dot and trims whitespace, so "Report.Final.PDF " gives "PDF".
     * Case is kept, and matching lowercases it later. A name with no dot gives an empty string.
     * The result is cached in the field, and a null name returns whatever was cached, which starts
     * as null.
     */
    public final String getExtension() {
        if (fileName != null) {
            int dotIndex = fileName.lastIndexOf(".");
            extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
            extension = extension.replace(".", "").trim();
        }
        return extension;
    }

    public final Uri getUri() {
        return uri;
    }

    public static class FileValidator {

        private static final String TAG = "a$a";
        /**
         * Lowercase extensions without dots, matched exactly, which is why both "jpeg" and "jpg"
         * are listed.
         */
        private static List<String> ALLOWED_EXTENSIONS = new ArrayList<>();

        static {
            ALLOWED_EXTENSIONS.add("pdf");
            ALLOWED_EXTENSIONS.add("jpeg");
            ALLOWED_EXTENSIONS.add("jpg");
            ALLOWED_EXTENSIONS.add("png");
            ALLOWED_EXTENSIONS.add("xls");
            ALLOWED_EXTENSIONS.add("xlsx");
            ALLOWED_EXTENSIONS.add("doc");
            ALLOWED_EXTENSIONS.add("docx");
            ALLOWED_EXTENSIONS.add("bmp");
            ALLOWED_EXTENSIONS.add("gif");
            ALLOWED_EXTENSIONS.add("txt");
        }

        /**
         * The extension is lowercased before lookup, so "PNG" passes. A null extension would throw
         * here, so the fragment checks for null before calling.
         */
        public static boolean isAllowedType(String extension) {
            return ALLOWED_EXTENSIONS.contains(extension.toLowerCase());
        }

        /**
         * A null size counts as over the limit. Otherwise the size in bytes is parsed as a whole
         * number and must be strictly below max_file_size megabytes.
         */
        public static boolean isWithinSizeLimit(String byteSize) {
            if(byteSize != null) {
                try {
                    // Multiplying by 1024L makes the arithmetic long. For example, a limit of 10
                    // gives 10485760 bytes, and a file of exactly that size is rejected. A
                    // provider size of "Unknown" fails to parse and ends in the catch.
                    return Long.parseLong(byteSize) < com.ixnotec.chat.NuanMessaging.getInstance().getContext().getResources()
                            .getInteger(R.integer.max_file_size) * 1024L * 1024L;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            else {
                return false;
            }
        }

        /**
         * Never returns null. A body that is not JSON, or that lacks a key, is only logged, and
         * any field not yet set stays null. fileName is read first, so a missing responseStatus
         * still leaves the name set.
         */
        static UploadResult parseResponse(String response) {
            UploadResult uploadResult = null;
            try {
                uploadResult = new UploadResult();
                JSONObject jsonObject = new JSONObject(response);
                uploadResult.setFileName(jsonObject.getString("fileName"));
                uploadResult.setResponseStatus(jsonObject.getString("responseStatus"));
            } catch (JSONException e) {
                Log.i(TAG, e.getMessage());
            }
            return uploadResult;
        }

        /**
         * Reads the whole stream into memory in 1 KB chunks, so memory use grows with file size.
         * The stream is closed even if a read fails.
         */
        public static byte[] readBytes(Context context, Uri uri) throws IOException {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            try {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                return byteBuffer.toByteArray();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }
}
