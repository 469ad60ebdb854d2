/*
 * Stand-in for android-wheel's kankan.wheel.widget.adapters.NumericWheelAdapter (the library is
 * not served by Maven Central). Only the members the app and the stand-in WheelView call.
 */
package kankan.wheel.widget.adapters;

import java.util.Locale;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter for the whole numbers from a minimum to a maximum, each shown as text in a format
 * such as "%02d".
 */
public class NumericWheelAdapter extends AbstractWheelAdapter {

    private final Context context;

    private final int minValue;

    private final int maxValue;

    private final String format;

    /**
     * @param context the context the rows are made in
     * @param minValue the number of the first row
     * @param maxValue the number of the last row
     * @param format the format of a row's text, or null for the plain number
     */
    public NumericWheelAdapter(final Context context, final int minValue, final int maxValue,
            final String format) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public View getItem(final int index, final View convertView, final ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        text.setGravity(Gravity.CENTER);
        int value = minValue + index;
        text.setText(format != null ? String.format(Locale.UK, format, value) : Integer.toString(value));
        return text;
    }
}
