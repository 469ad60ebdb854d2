/*
 * Stand-in for android-wheel's kankan.wheel.widget.OnWheelChangedListener (the library is not
 * served by Maven Central). Only the members the app calls.
 */
package kankan.wheel.widget;

/**
 * Told when the current item of a {@link WheelView} changes.
 */
public interface OnWheelChangedListener {

    /**
     * Called when the current item has changed.
     *
     * @param wheel the wheel whose item changed
     * @param oldValue the previous current item
     * @param newValue the new current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
