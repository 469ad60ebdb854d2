package com.lantenex.android.britishgas.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the last downloaded document (bill or correspondence PDF) in one file in the app's private
 * storage, from where DocumentProvider serves it to a PDF viewer.
 */
public final class PdfHelper {

    private static final String FILE_NAME = "document.pdf";

    /** Set by the bill screen before it shows the bill; the stored file is the same either way. */
    public static boolean useAltFileName;

    /** Set by the documents screen before it shows a correspondence document. */
    public static boolean pdfRequested;

    private PdfHelper() {
    }

    /**
     * The file that holds the last downloaded document.
     */
    public static File getPdfFile(final Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Stores the downloaded document, replacing the previous one.
     */
    public static void savePdf(final Context context, final InputStream in) throws IOException {
        final OutputStream out = new FileOutputStream(getPdfFile(context));
        try {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    /**
     * True when the stored document starts with the given text (a JSON reply instead of a PDF).
     */
    public static boolean matchesCachedContent(final Context context, final String start) {
        try {
            return readPdfText(context).startsWith(start);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The stored document as UTF-8 text.
     */
    public static String readPdfText(final Context context) throws IOException {
        return new String(CommonUtils.readBytes(new FileInputStream(getPdfFile(context))),
                StandardCharsets.UTF_8);
    }

    /**
     * True when an app on the device can show a PDF.
     */
    public static boolean isPdfViewerAvailable(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://pdf/test.pdf"), "application/pdf");
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
