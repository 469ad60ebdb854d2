/*
 * Draws one bar as a drawable filling the bottom of the view, to a height of view height times
 * value over the container's scale maximum times the animation fraction. The scale maximum is read
 * on every draw, so a larger group added to the container later shrinks this bar at its next
 * redraw. GraphBarGroup.setProgress drives the fraction through setScale while the container
 * animates.
 */
package com.lantenex.android.britishgas.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

/**
 * A rectangle, part of a bar graph. This can be animated in with the setScale function.
 */
public final class GraphBar extends View {

    // The fraction of the full bar height currently drawn; between 0 and 1
    private float scale = 1.0f;
    private BarGraphContainer container;
    private Rect bounds;
    private int index = 0;
    // The data which is represented by this bar
    private double value = 0.0;
    private GradientDrawable drawable;

    double maxHeight = 0.0;
    double ratio = 0.0;

    public GraphBar(Context context,
                    BarGraphContainer container,
                    double value,
                    int drawableID,
                    int index) {
        super(context);
        this.value = value;
        this.container = container;
        this.bounds = new Rect();
        this.index = index;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The resource must be a gradient shape, or this cast throws ClassCastException.
            drawable = (GradientDrawable)
                    getResources().getDrawable(drawableID, null);
        } else {
            //noinspection deprecation
            drawable = (GradientDrawable)
                    getResources().getDrawable(drawableID);
        }
    }

    public final void setScale(float scale) {
        this.scale = scale;
        // The new fraction shows only at the next onDraw, which invalidate queues.
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        maxHeight = container.getScaleMax();
        // Example: value 50 with scale maximum 120 (largest value 100 times 1.2) gives a ratio of
        // about 0.417, so a 300 px view at scale 1 draws a 125 px bar.
        ratio = value / maxHeight;

        // Canvas y grows downward, so the top edge is measured up from the bottom; the cast
        // truncates the bar height to whole pixels.
        bounds.set(0,
                height - (int) (height * ratio * scale),
                width,
                height);
        drawable.setBounds(bounds);
        drawable.draw(canvas);
    }

    public final double getValue() {
        return value;
    }

    public final int getIndex() {
        return index;
    }
}
