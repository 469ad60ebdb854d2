package com.lantenex.android.britishgas.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lantenex.android.britishgas.R;

/**
 * A view which displays a ruler-style scale on the left-hand side of a graph.
 */
public class ScaleView extends View {

    private double range;
    private Paint paint = new Paint();

    /**
     * Gives the steps which can be taken multiplied by any power of 10.
     */
    private static final double[] STEPS = new double[]{1, 2, 5};

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = 1.0f;

        if (metrics != null) {
            density = metrics.density;
        }

        // For example, density 2 gives a factor of 2.5, so the title text is 20 px.
        float scale = density + 0.5f;
        paint.setColor(Color.GRAY);
        paint.setTextSize(8f * scale);

        // Sizes and positions of numbers and lines
        final double numberWidth = 0.65f * getWidth();
        final double lineWidth = 0.55f * getWidth();

        double step = 1;

        // Find the smallest step (1, 2 or 5 times a power of ten) giving at most five steps
        outer:
        for (int i = 1; i < 20; i++) {
            for (double next : STEPS) {
                step = next * Math.pow(10, i);
                if (range / step <= 5) {
                    break outer;
                }
            }
        }

        // Draw the scale lines
        double graphHeight = range / (getHeight() * 0.79);
        double draw_step = step / graphHeight;

        // Zero on the scale sits at 91% of the view height.
        int startPoint = (int) (getHeight() * 0.91);
        int lineWidth1 = 15;
        int lineWidth2 = 10;
        int lineWidth3 = 7;

        paint.setColor(Color.LTGRAY);
        // Tenth and fifth ticks are drawn first so the longer blue major lines paint over them.
        drawGridLines(startPoint, lineWidth3, draw_step / 10, numberWidth, canvas, paint);
        paint.setColor(Color.GRAY);
        drawGridLines(startPoint, lineWidth2, draw_step / 5, numberWidth, canvas, paint);
        paint.setColor(Color.BLUE);
        drawGridLines(startPoint, lineWidth1, draw_step, numberWidth, canvas, paint);

        // Y-axis label, drawn rotated
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);

        {
            String text = getContext().getString(R.string.consumption_graph_y_axis_label);

            canvas.save();
            // Rotating about the centre makes the label read from bottom to top.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.rotate(-90f, 0, 0);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            int x = 0 - (bounds.width() / 2);
            // After rotation, this axis runs along the view's width, so the baseline lands near
            // the left edge, one text height inside.
            double y = 0 - (getWidth() / 2) + bounds.height();
            canvas.drawText(text, x, (int) (y), paint);
            canvas.restore();
        }

        // Draw numbers beside the scale lines
        paint.setColor(Color.BLACK);
        paint.setTextSize(6f * scale);

        drawLabels(startPoint, draw_step, step, lineWidth, canvas, paint);
    }

    /**
     * Draw grid lines on the graph from top to bottom on the page.
     * This works without setting the 'axis' of the graph; it shows any given value.
     *
     * @param yOrigin  The position of zero on the y axis
     * @param lineSize the length of the line to draw
     * @param stepSize the height in pixels of each step on the ruler
     * @param xPos     the position of the line on the x-axis
     * @param canvas   the canvas object to draw on
     * @param paint    the paint object to use - sets the colour and width of the line
     */
    private static void drawGridLines(int yOrigin,
                                      int lineSize,
                                      double stepSize,
                                      double xPos,
                                      Canvas canvas,
                                      Paint paint) {
        // The loop ends only for a positive stepSize. An infinite step, which a zero range
        // produces, draws just the origin line.
        for (double yPos = yOrigin; yPos >= 0; yPos -= stepSize) {
            drawHLine((int) xPos, (int) yPos, lineSize, canvas, paint);
        }
    }

    /**
     * Draw a horizontal line to the right of the xPos,yPos coordinate.
     * Use drawGridLines to draw 'evenly spaced' lines, using stepSize.
     *
     * @param xPos     the x position on the page
     * @param yPos     the y position on the page
     * @param lineSize the length of the line to draw
     * @param canvas   the canvas to draw on
     * @param paint    the paint to use - which defines colour, width, etc
     */
    private static void drawHLine(int xPos,
                                  int yPos,
                                  int lineSize,
                                  Canvas canvas,
                                  Paint paint) {
        canvas.drawLine(xPos,
                yPos,
                (xPos + lineSize),
                yPos,
                paint);
    }

    /**
     * Draw numerical labels on the ruler to the left of the bars.
     *
     * @param yOrigin  Where on the y axis to begin drawing - should be bottom of the page
     * @param stepSize The height in pixels of one "step" in the ruler
     * @param yStep    The size in quantity of each 'step' of the ruler, such 100 kWh
     * @param xPos     The distance from the left edge of the view to draw numbers
     * @param canvas   Canvas object to draw on
     * @param paint    Paint object which affects colour, width, etc
     */
    private static void drawLabels(int yOrigin,
                                   double stepSize,
                                   double yStep,
                                   double xPos,
                                   Canvas canvas,
                                   Paint paint) {

        int i = 0;

        for (double yPos = yOrigin; yPos >= 0; yPos -= stepSize) {
            String text = Integer.toString(i);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            canvas.save();
            // Shifting down by half the text width centres the rotated number on its tick.
            canvas.translate((int) xPos, (int) yPos + (int) ((bounds.width() / 2.0) + 0.5));
            canvas.rotate(-90);
            canvas.drawText(text, 0, 0, paint);
            canvas.restore();

            // Compound assignment narrows the double to int. Steps found in onDraw are whole
            // numbers of 10 or more, so no value is lost.
            i += yStep;
        }
    }
}
