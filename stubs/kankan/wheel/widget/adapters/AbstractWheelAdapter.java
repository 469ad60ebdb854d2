/*
 * Stand-in for android-wheel's kankan.wheel.widget.adapters.AbstractWheelAdapter (the library is
 * not served by Maven Central). Only the members the app and the stand-in WheelView call.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base for wheel adapters: subclasses give the row count and the rows; empty places stay blank.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {

    @Override
    public View getEmptyItem(final View convertView, final ViewGroup parent) {
        return null;
    }
}
