/*
 * Frame layout that paints a speech-bubble background behind its children. The constructor reads
 * sizes, colours and arrow direction from styled attributes, then widens the padding so children
 * clear the arrow and the shadow. Each layout pass builds a fresh BubbleDrawable sized to the
 * view, and dispatchDraw paints it before the children so they sit on top. Direction changes go
 * through setArrowDirection, which undoes the old padding before applying the new.
 */
package com.ixnotec.chatui.bubble;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.ixnotec.chat.R;

public class BubbleLayout  extends FrameLayout {

    /**
     * Negative sentinel meaning no shadow; shadow padding is only added when shadowSize is above
     * zero.
     */
    public static float DEFAULT_SHADOW_SIZE = -1f;

    protected float cornerRadius;

    protected float arrowHeight;

    protected float arrowWidth;

    protected float strokeWidth;

    protected int backgroundColor;

    protected float shadowSize;

    protected int strokeColor;

    private ArrowDirection arrowDirection;

    private BubbleDrawable bubbleDrawable;

    public BubbleLayout(final Context context) {
        this(context, null, 0);
    }

    public BubbleLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
        		R.styleable.bubbleLayout);
        // The arrow defaults to 12dp by 12dp. The other defaults are corner radius 0, stroke width
        // -1, an opaque white fill and a grey stroke.
        this.arrowWidth = a.getDimension(R.styleable.bubbleLayout_arrowWidth, dpToPixels(12, context));
        this.arrowHeight = a.getDimension(R.styleable.bubbleLayout_arrowHeight, dpToPixels(12, context));
        this.cornerRadius = a.getDimension(R.styleable.bubbleLayout_cornerRadius, 0);
        this.strokeWidth = a.getDimension(R.styleable.bubbleLayout_strokeWidth, -1f);
        this.backgroundColor = a.getColor(R.styleable.bubbleLayout_backgroundColor, 0xFFFFFFFF);
        this.shadowSize = a.getDimension(R.styleable.bubbleLayout_shadowSize, DEFAULT_SHADOW_SIZE);
        this.strokeColor = a.getColor(R.styleable.bubbleLayout_strokeColor, 0xFF888888);

        // An absent attribute gives LEFT's code, and fromValue also maps any unknown code to LEFT.
        final int value = a.getInt(R.styleable.bubbleLayout_arrowDirection, ArrowDirection.LEFT.getValue());

        this.arrowDirection = ArrowDirection.fromValue(value);
        a.recycle();
        // Must come after the sizes and direction are read, because applyPadding depends on both.
        applyPadding();
    }


    /**
     * Scales by densityDpi over the 160dpi baseline, e.g. 12dp at 320dpi gives 24px; the result is
     * not rounded.
     */
    protected static float dpToPixels(final float dp, final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final int densityDpi = displayMetrics.densityDpi;
        return dp * (densityDpi / 160f);
    }


    /**
     * Converts 7sp with the display metrics, so it follows the font scale, then truncates to whole
     * pixels.
     */
    public static int getDefaultSpacing(final Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7f,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Adds the arrow's extent on the arrow's side (width for left and right, height for top and
     * bottom), plus the shadow on every side, to the existing padding. E.g. padding 10 with LEFT,
     * arrowWidth 12 and shadow 4 gives left 26 and 14 elsewhere.
     */
    protected final void applyPadding() {
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();

        switch (this.arrowDirection) {
            case LEFT:
            case LEFT_BOTTOM:
            case LEFT_TOP:
                paddingLeft += this.arrowWidth;
                break;
            case RIGHT:
            case RIGHT_BOTTOM:
            case RIGHT_TOP:
                paddingRight += this.arrowWidth;
                break;
            case TOP:
            case TOP_LEFT:
            case TOP_RIGHT:
                paddingTop += this.arrowHeight;
                break;
            case BOTTOM:
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
                paddingBottom += this.arrowHeight;
                break;
            case NONE:
                break;
        }

        if (this.shadowSize > 0f) {
            paddingLeft += this.shadowSize;
            paddingRight += this.shadowSize;
            paddingTop += this.shadowSize;
            paddingBottom += this.shadowSize;
        }

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Rebuilds the drawable from the current size on every layout, so new sizes and settings take
     * effect here, not at draw time.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (width < 0 || height < 0) {
            return;
        }
        final RectF rectBody = new RectF(0f, 0f, width, height);
        this.bubbleDrawable = new BubbleDrawable(rectBody,
                                    this.arrowWidth, this.cornerRadius, this.arrowHeight, this.strokeWidth, this.shadowSize, this.strokeColor,
                                    this.backgroundColor, this.arrowDirection);

    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Before the first layout no drawable exists, and only the children are drawn.
        if (this.bubbleDrawable != null) {
            this.bubbleDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Mirrors applyPadding, so it must run while arrowDirection still holds the direction whose
     * padding was added.
     */
    protected final void removePadding() {
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();

        switch (this.arrowDirection) {
            case LEFT:
            case LEFT_BOTTOM:
            case LEFT_TOP:
                paddingLeft -= (int) this.arrowWidth;
                break;
            case RIGHT:
            case RIGHT_BOTTOM:
            case RIGHT_TOP:
                paddingRight -= (int) this.arrowWidth;
                break;
            case TOP:
            case TOP_LEFT:
            case TOP_RIGHT:
                paddingTop -= (int) this.arrowHeight;
                break;
            case BOTTOM:
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
                paddingBottom -= (int) this.arrowHeight;
                break;
            case NONE:
                break;
        }

        if (this.shadowSize > 0f) {
            paddingLeft -= (int) this.shadowSize;
            paddingRight -= (int) this.shadowSize;
            paddingTop -= (int) this.shadowSize;
            paddingBottom -= (int) this.shadowSize;
        }

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public final BubbleLayout setArrowDirection(final ArrowDirection direction) {
        // Order matters: removing after the assignment would subtract from the new side and leave
        // the old arrow padding in place.
        this.removePadding();
        this.arrowDirection = direction;
        this.applyPadding();
        return this;
    }
}
