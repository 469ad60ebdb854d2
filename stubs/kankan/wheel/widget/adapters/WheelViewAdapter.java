/*
 * Stand-in for android-wheel's kankan.wheel.widget.adapters.WheelViewAdapter (the library is not
 * served by Maven Central). Only the members the app and the stand-in WheelView call.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the rows of a {@link kankan.wheel.widget.WheelView}.
 */
public interface WheelViewAdapter {

    /**
     * @return the number of rows
     */
    int getItemsCount();

    /**
     * Gives the view of one row.
     *
     * @param index the row
     * @param convertView a view to reuse, or null
     * @param parent the wheel
     * @return the row's view
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Gives the view shown where the wheel has no row (before the first, after the last).
     *
     * @param convertView a view to reuse, or null
     * @param parent the wheel
     * @return the empty view, or null for a blank space
     */
    View getEmptyItem(View convertView, ViewGroup parent);
}
