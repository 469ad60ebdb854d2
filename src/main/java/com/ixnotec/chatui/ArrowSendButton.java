/*
 * Renders an image button that shows a recoloured arrow drawable and an optional rectangular
 * border taken from XML attributes, and sends the text of a linked EditText when pressed.
 * applyAttributes prepares the drawable, background, border Paint and target id once at
 * construction, and onDraw reads that Paint. onTouchEvent finds the input by id in the root view
 * and passes it, with the sender and bubble fields, to MessageSender.sendMessage.
 */
package com.ixnotec.chatui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.chat.R;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chatui.bubble.BubbleHandler;

public class ArrowSendButton extends ImageView {

    /**
     * Id of the EditText read on each press, looked up from the root view; -1 turns sending off.
     */
    private int targetInputId;
    private BubbleHandler bubble;
    /**
     * Border paint; it stays null unless both strokeColor and strokeWidth were given, and then
     * onDraw adds no border.
     */
    private Paint paint;
    private ErrorCallback sender;

    /**
     * This constructor skips applyAttributes, so no arrow drawable, border or clickable flag is
     * set; the target is the view with id chat_input.
     */
    public ArrowSendButton(Context context) {
        super(context);
        targetInputId = R.id.chat_input;
    }

    public ArrowSendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public ArrowSendButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attributeSet) {
        final TypedArray attr = getContext().obtainStyledAttributes(attributeSet,
                R.styleable.ArrowSendButton);
        // mutate() gives this button its own drawable state, so recolouring the layers leaves
        // other users of the same resource unchanged. Each of arrow_top_layer and
        // arrow_bottom_layer must be a RotateDrawable wrapping a GradientDrawable, or the casts
        // below throw ClassCastException.
        LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.arrow_send_button).mutate();
        // set fill color
        int fillColor = attr.getColor(R.styleable.ArrowSendButton_fillColor, -1);
        // The -1 fallback is never applied, because the colour is set only when the attribute is
        // present.
        if (attr.hasValue(R.styleable.ArrowSendButton_fillColor)) {
            ((GradientDrawable) ((RotateDrawable) ld.findDrawableByLayerId(R.id.arrow_top_layer))
                    .getDrawable()).setColor(fillColor);
            ((GradientDrawable) ((RotateDrawable) ld.findDrawableByLayerId(R.id.arrow_bottom_layer))
                    .getDrawable()).setColor(fillColor);
        }
        // set background color
        int backgroundColor = attr.getColor(R.styleable.ArrowSendButton_backgroundColor, -1);
        if (attr.hasValue(R.styleable.ArrowSendButton_backgroundColor)) {
            setBackgroundColor(backgroundColor);
        }
        // set border (draw on top)
        int backgroundStrokeColor = attr.getColor(R.styleable.ArrowSendButton_strokeColor, -1);
        float backgroundStrokeWidth = attr.getDimension(R.styleable.ArrowSendButton_strokeWidth, -1);
        if (attr.hasValue(R.styleable.ArrowSendButton_strokeColor) && backgroundStrokeWidth != -1) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(backgroundStrokeColor);
            paint.setStrokeWidth(backgroundStrokeWidth);
        }
        // set target input id
        int inputid = attr.getResourceId(R.styleable.ArrowSendButton_targetInputId,
                R.id.chat_input);
        // When the attribute is absent the result is chat_input, so the target matches the
        // one-argument constructor.
        if (inputid != -1) {
            targetInputId = inputid;
        }
        setImageDrawable(ld);
        // Being clickable makes super.onTouchEvent return true, so the view keeps receiving the
        // rest of the gesture after ACTION_DOWN.
        setClickable(true);
        attr.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint != null) {
            // Drawn after super.onDraw, so the border covers the whole view bounds on top of the
            // arrow image.
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs on every touch event, including moves and releases, before any sending.
        NuanMessaging.notifyUserActivity();
        // Sending fires on finger down, not on release, so one press sends once even if the finger
        // slides off; the found view must be an EditText or the cast throws.
        if (event.getAction() == MotionEvent.ACTION_DOWN && targetInputId != -1) {
            EditText input = (EditText) getRootView().findViewById(targetInputId);
            if (input != null) {
                // The bubble passed here is null before setBubble is called and after clearBubble.
                MessageSender.sendMessage(input, this.sender, this.bubble);
            }
        }
        // Returning the base result keeps the normal click and pressed-state handling.
        return super.onTouchEvent(event);
    }

    public final void setBubble(BubbleHandler bubbleHandler) {
        this.bubble = bubbleHandler;
    }

    public final void clearBubble() {
        bubble = null;
    }
}
