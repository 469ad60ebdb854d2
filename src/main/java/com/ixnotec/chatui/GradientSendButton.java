/*
 * A Button whose background is a top-to-bottom gradient between two attribute colours, with an
 * optional stroke, corner radius and trailing arrow glyph. On every ACTION_DOWN it looks up the
 * input view by inputId in the root view and hands it to MessageSender, so sending happens on
 * press rather than release. The event then goes on to Button's normal touch handling.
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

public class GradientSendButton extends android.widget.Button {

    private ErrorCallback messageListener;
    private BubbleHandler bubbleHandler;
    private int inputId; // this refers to the target message box/input on view

    /**
     * Without attributes the gradient background and arrow are not applied; only the default
     * target input is set.
     */
    public GradientSendButton(Context context) {
        super(context);
        inputId = R.id.message_input;
    }

    public GradientSendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public GradientSendButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        int initalColor;
        int finalColor;

        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.GradientSendButton);

        // When the attribute is absent, both colours fall back to colour resources.
        initalColor = arr.getColor(R.styleable.GradientSendButton_initialColor, getResources().getColor(R.color.send_button_initial_color));
        finalColor = arr.getColor(R.styleable.GradientSendButton_finalColor, getResources().getColor(R.color.send_button_final_color));

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{initalColor, finalColor});

        setBackgroundDrawable(gradient);

        // The stroke is drawn only when its colour is given (opaque white too). When only the
        // colour is given, the stroke width defaults to 5 px.
        int strokeColor = arr.getColor(R.styleable.GradientSendButton_strokeColor, -1);
        if (arr.hasValue(R.styleable.GradientSendButton_strokeColor)) {
            int strokeWidth = (int) arr.getDimension(R.styleable.GradientSendButton_strokeWidth, 5f);
            gradient.setStroke(strokeWidth, strokeColor);
        }
        // -1 marks an absent radius, so an explicit -1 dimension acts as absent too.
        float cornerRadius = arr.getDimension(R.styleable.GradientSendButton_cornerRadius, -1f);
        if (cornerRadius != -1f)
            gradient.setCornerRadius(cornerRadius);
        if (arr.getBoolean(R.styleable.GradientSendButton_showArrow, false)) {
            CharSequence text = getText();
            // Adds a space and the angle-bracket character to the text present at construction, so
            // "Send" becomes "Send ⟩".
            text = text + " \u27e9";
            setText(text);
        }
        inputId = arr.getResourceId(R.styleable.GradientSendButton_inputId, R.id.message_input);//default message input
        arr.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        NuanMessaging nuanMessaging = NuanMessaging.getInstance();
        // Each press sends. MessageSender clears the input, so a repeat press on the now empty
        // field does nothing.
        if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            if (inputId != -1) {
                // The view found under inputId must be an EditText, or the cast throws.
                EditText input = (EditText) getRootView().findViewById(inputId);
                if (input != null) {
                    MessageSender.sendMessage(input, messageListener, bubbleHandler);
                }
            }
        }
        return super.onTouchEvent(motionEvent);
    }

    public final void setBubbleHandler(BubbleHandler bubbleHandler) {
        this.bubbleHandler = bubbleHandler;
    }

    public final void clearBubbleHandler() {
        this.bubbleHandler = null;
    }
}
