/*
 * Turns a caught exception into readable reports and ends the failing screen. buildHtmlTrace and
 * buildPlainTrace both write the exception's own stack trace and then follow at most two levels of
 * getCause(), passing each level to the matching private append helper. The HTML and plain outputs
 * therefore hold the same frames in different markup. buildDeviceReport works apart from the trace
 * builders: it gathers OS build fields, the app's package version and one property row from the
 * app's content provider into HTML paragraphs. All methods are static and share no state.
 */
package com.lantenex.android.britishgas.error;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.Date;

/**
 * Utility class able to build HTML reports of current error.
 */
public final class ErrorReporter {

    /**
     * Logs the exception and prints its stack trace only when the application reports testing
     * mode. It then finishes the activity in every case, so the caller's screen closes whatever
     * the error was.
     */
    public static void reportAndFinish(Activity activity, Exception exception) {
        TestLog.error("ErrorHandler", "Exception caught: ", exception);
        if (BritishGasApplication.isTesting()) {
            exception.printStackTrace();
        }
        activity.finish();
    }


    public static String buildHtmlTrace(Exception exception) {
        StringBuffer buf = new StringBuffer();
        buf.append("<p>" + "<b>Trace:</b>" + "<br/>");
        appendHtmlTrace(buf, exception);

        // Counts the causes written so far, and the loop stops after two. For a chain E -> A -> B
        // -> C, A is written at i = 0, B at i = 1, and C is left out.
        int i = 0;
        Throwable cause = exception.getCause();
        while (cause != null && i < 2) {
            buf.append("<b>cause</b>" + "<br/>");
            appendHtmlTrace(buf, cause);
            cause = cause.getCause();
            i++;
        }
        return buf.append("</p>").toString();
    }

    public static String buildPlainTrace(Exception exception) {
        StringBuffer buf = new StringBuffer();
        buf.append("Trace:");
        appendPlainTrace(buf, exception);
        // print the trace up to 2 causes
        int i = 0;
        Throwable cause = exception.getCause();
        while (cause != null && i < 2) {
            buf.append("cause");
            appendPlainTrace(buf, cause);
            cause = cause.getCause();
            i++;
        }
        return buf.toString();
    }

    /**
     * Writes 'class : message' and then one 'class method:line' entry per frame. A null throwable
     * adds nothing.
     */
    private static void appendPlainTrace(StringBuffer sb, Throwable e) {
        if (e != null) {
            StackTraceElement[] stck = e.getStackTrace();
            sb.append(String.format("%s : %s" , e.getClass().getName(), e.getMessage()));
            for (int i = 0; i < stck.length; i++) {
                sb.append(String.format("%s %s:%d" , stck[i].getClassName(), stck[i].getMethodName(), stck[i].getLineNumber()));
            }
        }
    }

    private static void appendHtmlTrace(StringBuffer sb, Throwable e) {
        if (e != null) {
            StackTraceElement[] stck = e.getStackTrace();
            sb.append(String.format("<b>%s</b> : <i>%s</i>" + "<br/>", e.getClass().getName(), e.getMessage()));
            for (int i = 0; i < stck.length; i++) {
                sb.append(String.format("%s %s<i>:%d</i>" + "<br/>", stck[i].getClassName(), stck[i].getMethodName(), stck[i].getLineNumber()));
            }
        }
    }

    public static String buildDeviceReport(Activity context) {
        // Stays null when the package lookup fails, and the version lines below are then skipped
        // rather than failing the whole report.
        PackageInfo pi = null;

        PackageManager pm = context.getPackageManager();
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            TestLog.warning("ErrorHandler", "Problem getting package info");
        }

        StringBuffer buf = new StringBuffer();
        buf.append("<p>" + new Date() + "</p>");

        buf.append("<p>" + "id: " + "</p>");
        buf.append("<p>" + "<b>Application Info:</b>" + "<br/>");
        buf.append("Android Release: " + android.os.Build.VERSION.RELEASE + "<br/>");
        buf.append("Sdk: " + android.os.Build.VERSION.SDK_INT + "<br/>");
        buf.append("Manufacturer: " + android.os.Build.MANUFACTURER + "<br/>");
        buf.append("Model: " + android.os.Build.MODEL + "<br/>");
        if (pi != null) {
            buf.append("Version Code: " + pi.versionCode + "<br/>");
            buf.append("Version Name: " + pi.versionName + "<br/>");
        }
        buf.append("</p>");
        buf.append("<p><b>Properties:</b>" + "<br/>");

        ContentResolver cr = BritishGasApplication.getInstance().getContentResolver();
        // Reads every property row but copies only the row whose name (column 1) matches the
        // username label, ignoring case, together with its value (column 2). A null cursor leaves
        // the Properties paragraph empty.
        Cursor c = cr.query(Cursors.Properties.uri, Cursors.Properties.columns, null, null, null);
        if (c != null && c.moveToFirst()) {
            do {
                String name = c.getString(1);
                if (name.equalsIgnoreCase(Cursors.Properties.Values.USERNAME.getLabel())) {
                    buf.append(name + " = " + c.getString(2) + "<br/>");
                }
            }
            while (c.moveToNext());
        }
        // The cursor is closed after the loop whether or not it held any rows.
        if (c != null) {
            c.close();
        }
        buf.append("</p>");

        return buf.toString();
    }
}
