/*
 * Draws its image clipped to the largest centred circle that fits the view. It then strokes an
 * optional ring inside that circle; the two setters change the ring paint and redraw.
 */
package com.ixnotec.chatui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An avatar image clipped to a circle, with an optional ring around it.
 */
public final class CircularImageView extends ImageView {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private float borderWidth;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public final void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public final void setBorderWidth(float width) {
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side: a 100 by 60 view gets radius 30, centred at (50, 30).
        float radius = Math.min(cx, cy);
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip is removed after the image so that it does not affect later drawing on this
        // canvas.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0f) {
            // A stroke is centred on its path, so the radius shrinks by half the width. With
            // radius 30 and width 4 the ring is drawn at 28 and covers 26 to 30, inside the image
            // circle.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
