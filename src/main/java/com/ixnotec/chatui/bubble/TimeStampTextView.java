/*
 * Text view that shows a formatted message time. Its alignment and visibility come from resources
 * at construction, and its text is set through setTimeStamp.
 */
package com.ixnotec.chatui.bubble;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.ixnotec.chat.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeStampTextView extends AppCompatTextView {

    private Context context;

    public TimeStampTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Right/end is the default. 'center' is tested before 'start', so a value containing both
        // centres the text.
        int alignment = Gravity.RIGHT | Gravity.END;
            if (this.context.getResources().getString(R.string.timestampAlignment).indexOf("center") != -1) {
                alignment = Gravity.CENTER_HORIZONTAL;
            } else if (this.context.getResources().getString(R.string.timestampAlignment).indexOf("start") != -1) {
                alignment = Gravity.START;
            }

        this.setGravity(alignment);
        // When timestamps are disabled the view is GONE, though setTimeStamp still fills in its
        // text.
        if(!this.context.getResources().getBoolean(R.bool.showTimestamp))
        {
            this.setVisibility(View.GONE);
        }

    }

    /**
     * An empty or null time shows the current moment. Otherwise time must be epoch milliseconds,
     * and non-numeric text makes Long.parseLong throw NumberFormatException. Both branches use
     * timestampFormat, or the fixed fallback pattern when it is empty.
     */
    public final void setTimeStamp(String time) {
        final String timeStampFormat = this.context.getString(R.string.timestampFormat);
        String value;
        if (TextUtils.isEmpty(time)) {
            if (!TextUtils.isEmpty(timeStampFormat)) {
                final SimpleDateFormat sdf = new SimpleDateFormat(timeStampFormat);
                value = sdf.format(new Date());
            } else {
                final SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy - hh:mm");
                value = sdf.format(new Date());
            }
        } else {
            // Uses the default time zone, so "0" shows the start of the epoch in local time.
            final Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTimeInMillis(Long.parseLong(time));
            // The configured format is used here, or the fallback pattern when it is empty.
            value = DateFormat.format(TextUtils.isEmpty(timeStampFormat)
                    ? "EEEE, MMMM d, yyyy - hh:mm" : timeStampFormat, cal).toString();
        }

        super.setText(value);
    }
}
