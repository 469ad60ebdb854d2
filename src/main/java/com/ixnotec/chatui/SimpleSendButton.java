/*
 * A Button styled from a background drawable and attributes, which sends the text of the input
 * named by inputId through MessageSender. onTouchEvent records a press on ACTION_DOWN and calls
 * performClick on the following ACTION_UP. performClick then runs Button's click handling before
 * the lookup and send, so any path that calls performClick also sends.
 */
package com.ixnotec.chatui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.chat.R;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chatui.bubble.BubbleHandler;

public class SimpleSendButton extends android.widget.Button {

    private ErrorCallback messageListener;
    private BubbleHandler bubbleHandler;
    /**
     * Set by ACTION_DOWN and cleared by the ACTION_UP that clicks, so an UP without a prior DOWN
     * sends nothing.
     */
    boolean pressed = false;
    private int inputId; // this refers to the target message box/input on view

    public SimpleSendButton(Context context) {
        super(context);
        inputId = R.id.message_input;
    }

    public SimpleSendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public SimpleSendButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        int color;

        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.SimpleSendButton);

        setBackgroundResource(R.drawable.simple_send_button_background);

        if (getBackground() instanceof GradientDrawable) {
            // mutate() gives this view its own drawable state, so colour and stroke changes stay
            // off other users of the same resource.
            GradientDrawable gradientDrawable = (GradientDrawable) getBackground().mutate();

            // A colour applies only when its attribute is given (opaque white too).
            color = arr.getColor(R.styleable.SimpleSendButton_fillColor, -1);
            // The existing comment's rule holds here: hasValue, not the -1 default, decides
            // whether a colour applies.
            if (arr.hasValue(R.styleable.SimpleSendButton_fillColor))
                gradientDrawable.setColor(color);

            color = arr.getColor(R.styleable.SimpleSendButton_strokeColor, -1);
            if (arr.hasValue(R.styleable.SimpleSendButton_strokeColor)) {
                // When only the stroke colour is given, the width defaults to 5 px, truncated to
                // int.
                int strokeWidth = (int) arr.getDimension(R.styleable.SimpleSendButton_strokeWidth, 5f);
                gradientDrawable.setStroke(strokeWidth, color);
            }

            float cornerRadius = arr.getDimension(R.styleable.SimpleSendButton_cornerRadius, -1f);
            if (cornerRadius != -1f)
                gradientDrawable.setCornerRadius(cornerRadius);

            // The arrow is added only inside this GradientDrawable branch, unlike
            // GradientSendButton where it is always possible.
            if (arr.getBoolean(R.styleable.SimpleSendButton_showArrow, false)) {
                CharSequence text = getText();
                text = text + " \u27e9";
                setText(text);
            }
        }

        inputId = arr.getResourceId(R.styleable.SimpleSendButton_inputId, R.id.message_input);// default message input
        arr.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // super runs first so Button keeps its pressed-state handling; its return value is
        // ignored.
        super.onTouchEvent(motionEvent);
        switch (motionEvent.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                pressed = true;
                return true;
            // An UP with pressed false falls through to default and returns false, as do all other
            // actions.
            case (MotionEvent.ACTION_UP):
                if (pressed) {
                    pressed = false;
                    performClick();
                    return true;
                }
            default:
                return false;
        }
    }

    @Override
    public boolean performClick()
    {
        // Registered click listeners run before the send below.
        super.performClick();
        NuanMessaging nuanMessaging = NuanMessaging.getInstance();
        if (inputId != -1) {
            EditText input = (EditText) getRootView().findViewById(inputId);
            if (input != null) {
                MessageSender.sendMessage(input, messageListener, bubbleHandler);
            }
        }
        // Always reports the click as handled, whether or not an input was found.
        return true;
    }

    public final void setBubbleHandler(BubbleHandler bubbleHandler) {
        this.bubbleHandler = bubbleHandler;
    }

    public final void clearBubbleHandler() {
        this.bubbleHandler = null;
    }
}
