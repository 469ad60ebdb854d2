package com.lantenex.android.britishgas.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.util.CommonUtils;

/**
 * A container view for graph bars, arranged horizontally across the screen.
 */
public class BarGraphContainer extends LinearLayout {

    private double maxValue = 1.0;
    private int axisMax = 100;

    private Paint dashPaint;
    private Paint linePaint;

    public BarGraphContainer(Context context) {
        super(context);
        // LinearLayout skips onDraw by default; without this the dashed quarter lines are never
        // drawn.
        setWillNotDraw(false);
        setupPaints();
    }

    public BarGraphContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setupPaints();
    }

    /**
     * Set colours and properties of the dash paint.
     */
    @SuppressLint("NewApi")
    private void setupPaints() {

        float borderStrokeWidth = CommonUtils.dpToPx(1.0f, getContext());
        float lineStrokeWidth = CommonUtils.dpToPx(1.0f, getContext());

        linePaint = new Paint();
        linePaint.setStrokeWidth(lineStrokeWidth);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            linePaint.setColor(getResources().getColor(R.color.graph_lines, null));
        } else {
            //noinspection deprecation
            linePaint.setColor(getResources().getColor(R.color.graph_lines));
        }
        linePaint.setPathEffect(new DashPathEffect(new float[]{lineStrokeWidth, lineStrokeWidth}, 0));

        dashPaint = new Paint();
        dashPaint.setStrokeWidth(borderStrokeWidth);

        if (CommonUtils.isPreMarshmallow()) {
            //noinspection deprecation
            dashPaint.setColor(getResources().getColor(R.color.graph_lines));
        } else {
            dashPaint.setColor(getResources().getColor(R.color.graph_lines, null));
        }
        // Dash and gap are a fixed 15 px, not scaled by density, unlike linePaint whose dash
        // matches its 1 dp stroke.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{15, 15}, 0));
    }

    /**
     * Remove all bars from the graph, and reset the maximum value
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // The reset value is 1.0, not zero, so getScaleMax never returns zero. GraphBar divides by
        // it, and an empty container still gives a scale of 1.2.
        maxValue = 1.0;
    }

    /**
     * Add a bar group to the container, keeping track of the largest bar value.
     * @param group The group to add to the container
     * @param layoutParams The layout parameters for the group
     */
    public final void addGroup(GraphBarGroup group,
                               LinearLayout.LayoutParams layoutParams) {
        // maxValue only ever grows. Groups added with plain addView are not counted, so bars must
        // come in through here to be scaled.
        double groupMax = group.getMaxValue();
        if (groupMax > maxValue) {
            maxValue = groupMax;
        }
        addView(group, layoutParams);
    }

    /**
     * Animate all the child bars so that they grow from zero to full height.
     */
    public final void animateIn() {
        // Runs for 1.5 seconds; GroupAnimation pushes the eased progress to every bar group.
        Animation animation = new GroupAnimation();
        animation.setDuration(1500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(animation);
    }

    /**
     * Return the top of the scale: the largest bar value plus 20% headroom.
     * @return The maximum possible bar height in this container
     */
    public final double getScaleMax() {
        // For example, a largest value of 50 gives 60, so the tallest bar fills about 83% of its
        // height.
        return maxValue * 1.2;
    }

    /**
     * Draw the dashed lines on the graph, one at every quarter.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        final int width = getWidth();

        if (linePaint != null) {
            // The spacing is a quarter of 90% of the view height, so one line is drawn per
            // quarter. Lines step upward from 90% of the height.
            double val = height * 0.9 / 4;
            double pos = (double) height * 0.9;

            // A zero spacing would never reach the top, so nothing is drawn then
            while (val > 0 && (pos -= val) >= 0) {
                int iPos = (int) pos;
                canvas.drawLine(
                        0,
                        iPos,
                        width,
                        iPos,
                        linePaint);
            }
        }
    }

    /**
     * Set the highest value on the y axis. This allows for a partial fill of the bar container.
     */
    public final void setAxisMax(double axisMax) {
        if (axisMax > 0) {
            // Values of zero or less are ignored. The fraction is dropped, so anything between 0
            // and 1 becomes 0.
            this.axisMax = (int) axisMax;
            invalidate();
        }
    }

    /**
     * Animation which propagates the progress number up to the progress of all child bars.
     */
    private final class GroupAnimation extends Animation {
        @Override
        protected final void applyTransformation(float interpolatedTime,
                                                 Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Only GraphBarGroup children get the progress; any other child view is left as it is.
            for (int i = 0, l = getChildCount(); i < l; i++) {
                View child = getChildAt(i);
                if (child instanceof GraphBarGroup) {
                    ((GraphBarGroup) child).setProgress(interpolatedTime);
                }
            }
            invalidate();
        }
    }
}
