/*
 * Builds one Path in the constructor and fills it, then strokes it, on every draw. Bounds set
 * later do not reshape it. The body is the given rect inset by shadowSize, then cut back on the
 * arrow's side. The rounded body goes into the path first, and addArrow then adds a closed
 * triangle. The triangle's base lies on the cut edge and its tip reaches back into the freed
 * space.
 */
package com.ixnotec.chatui.bubble;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The speech bubble behind a BubbleLayout: a rounded body with a triangular arrow on the side the
 * direction names, filled, optionally outlined and shadowed. The arrow takes arrowWidth on the left
 * and right sides and arrowHeight on the top and bottom, as BubbleLayout's padding does; the
 * shadow takes shadowSize on every side.
 */
public final class BubbleDrawable extends Drawable {

    private final Path path = new Path();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float strokeWidth;

    public BubbleDrawable(final RectF rect, final float arrowWidth, final float cornerRadius,
                          final float arrowHeight, final float strokeWidth, final float shadowSize,
                          final int strokeColor, final int bubbleColor, final ArrowDirection direction) {
        this.strokeWidth = strokeWidth;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(bubbleColor);
        if (shadowSize > 0f) {
            // A black blur at alpha 0x55 with no offset spreads evenly on every side. It is set
            // only on the fill paint, so the outline casts none.
            fillPaint.setShadowLayer(shadowSize, 0f, 0f, 0x55000000);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);

        // Example: rect 0,0,200,100 with shadowSize 4, arrowWidth 10 and direction LEFT gives body
        // 14,4,196,96.
        RectF body = new RectF(rect.left + shadowSize, rect.top + shadowSize,
                rect.right - shadowSize, rect.bottom - shadowSize);
        switch (direction) {
            case LEFT:
            case LEFT_TOP:
            case LEFT_BOTTOM:
                body.left += arrowWidth;
                break;
            case RIGHT:
            case RIGHT_TOP:
            case RIGHT_BOTTOM:
                body.right -= arrowWidth;
                break;
            case TOP:
            case TOP_LEFT:
            case TOP_RIGHT:
                body.top += arrowHeight;
                break;
            case BOTTOM:
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
                body.bottom -= arrowHeight;
                break;
            default:
                break;
        }
        path.addRoundRect(body, cornerRadius, cornerRadius, Path.Direction.CW);
        addArrow(body, arrowWidth, arrowHeight, cornerRadius, direction);
    }

    /**
     * Adds the arrow triangle: centred on its side, or next to the named corner.
     */
    private void addArrow(final RectF body, final float arrowWidth, final float arrowHeight,
                          final float cornerRadius, final ArrowDirection direction) {
        float y;
        float x;
        switch (direction) {
            case LEFT:
            case LEFT_TOP:
            case LEFT_BOTTOM:
            case RIGHT:
            case RIGHT_TOP:
            case RIGHT_BOTTOM:
                if (direction == ArrowDirection.LEFT || direction == ArrowDirection.RIGHT) {
                    // Starting half the arrow height above the centre makes the triangle symmetric
                    // about it. In the example above, centerY 50 and arrowHeight 20 give y 40.
                    y = body.centerY() - arrowHeight / 2f;
                } else if (direction == ArrowDirection.LEFT_TOP || direction == ArrowDirection.RIGHT_TOP) {
                    // Corner variants start cornerRadius in from the corner edge, so the base lies
                    // on the straight part of the side. With body top 4 and radius 8 it starts at
                    // y 12.
                    y = body.top + cornerRadius;
                } else {
                    y = body.bottom - cornerRadius - arrowHeight;
                }
                // The side comes from the constant's name prefix. LEFT puts the base on body.left
                // with the tip arrowWidth further out; RIGHT mirrors it. The example gives the
                // points (14,40), (4,50), (14,60).
                float edge = direction.name().startsWith("LEFT") ? body.left : body.right;
                float tip = direction.name().startsWith("LEFT") ? edge - arrowWidth : edge + arrowWidth;
                path.moveTo(edge, y);
                path.lineTo(tip, y + arrowHeight / 2f);
                path.lineTo(edge, y + arrowHeight);
                path.close();
                break;
            case TOP:
            case TOP_LEFT:
            case TOP_RIGHT:
            case BOTTOM:
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
                if (direction == ArrowDirection.TOP || direction == ArrowDirection.BOTTOM) {
                    x = body.centerX() - arrowWidth / 2f;
                } else if (direction == ArrowDirection.TOP_LEFT || direction == ArrowDirection.BOTTOM_LEFT) {
                    x = body.left + cornerRadius;
                } else {
                    x = body.right - cornerRadius - arrowWidth;
                }
                // The same scheme applies for TOP and BOTTOM: the base lies on body.top or
                // body.bottom, and the tip sits arrowHeight outside it at x plus half arrowWidth.
                float side = direction.name().startsWith("TOP") ? body.top : body.bottom;
                float point = direction.name().startsWith("TOP") ? side - arrowHeight : side + arrowHeight;
                path.moveTo(x, side);
                path.lineTo(x + arrowWidth / 2f, point);
                path.lineTo(x + arrowWidth, side);
                path.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        // The body and arrow are subpaths of one path, so a single call fills both with the same
        // colour and shadow.
        canvas.drawPath(path, fillPaint);
        if (strokeWidth > 0f) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        // Alpha and colour filter go to both paints so that the fill and the outline stay in step.
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the rounded corners, the arrow's surroundings and the shadow
        // leave transparent pixels whatever the colours.
        return PixelFormat.TRANSLUCENT;
    }
}
