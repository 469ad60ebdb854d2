/*
 * Stand-in for android-wheel's kankan.wheel.widget.OnWheelScrollListener (the library is not
 * served by Maven Central). Only the members the app calls.
 */
package kankan.wheel.widget;

/**
 * Told when the user starts and stops dragging a {@link WheelView}.
 */
public interface OnWheelScrollListener {

    /**
     * Called when the wheel starts scrolling.
     *
     * @param wheel the wheel being scrolled
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Called when the wheel has stopped scrolling.
     *
     * @param wheel the wheel that was scrolled
     */
    void onScrollingFinished(WheelView wheel);
}
