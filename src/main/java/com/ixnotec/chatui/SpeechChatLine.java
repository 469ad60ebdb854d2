/*
 * A FrameLayout chat row that inflates speech_chat_line and drives its two avatars and a
 * BubbleChatLine. The constructor reads every style attribute once: the bubble reads its own from
 * the same TypedArray before it is recycled, and this class keeps one margin set per message kind
 * plus avatar border settings. setMessage then uses the BubbleType to choose which avatar shows,
 * which margins go on this view's own layout params, and which arrow side the bubble gets.
 */
package com.ixnotec.chatui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixnotec.chat.R;
import com.ixnotec.chatui.bubble.ArrowDirection;
import com.ixnotec.chatui.bubble.BubbleType;

public class SpeechChatLine extends FrameLayout {

    private
    int agentAvatarResId;
    private int customerAvatarResId;

    private CircularImageView agentAvatar, customerAvatar;
    private BubbleChatLine bubble;

    public SpeechChatLine(Context context) {
        // Both shorter constructors chain down to the three-argument one, with null attributes and
        // 0 style.
        this(context, null);
    }

    public SpeechChatLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeechChatLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.SpeechChatLine);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the findViewById calls below can find its
        // children.
        inflater.inflate(R.layout.speech_chat_line, this, true);

        agentAvatarResId = arr.getResourceId(R.styleable.SpeechChatLine_agentAvatar, R.drawable.agent_avatar_default);
        customerAvatarResId = arr.getResourceId(R.styleable.SpeechChatLine_customerAvatar, R.drawable.customer_avatar_default);
        agentAvatar = (CircularImageView) findViewById(R.id.agent_avatar);
        customerAvatar = (CircularImageView) findViewById(R.id.customer_avatar);

        bubble = (BubbleChatLine) findViewById(R.id.bubble_chat_line);
        // The bubble must read its attributes here, before the recycle at the end of the
        // constructor.
        bubble.loadStyleAttributes(arr, context);

        // Margins are pixel dimensions defaulting to 0. They are truncated when applied, so 10.5
        // becomes 10.
        agentMarginLeft = arr.getDimension(R.styleable.SpeechChatLine_agentMarginLeft, 0f);
        agentMarginRight = arr.getDimension(R.styleable.SpeechChatLine_agentMarginRight, 0f);
        agentMarginTop = arr.getDimension(R.styleable.SpeechChatLine_agentMarginTop, 0f);
        agentMarginBottom = arr.getDimension(R.styleable.SpeechChatLine_agentMarginBottom, 0f);

        customerMarginLeft = arr.getDimension(R.styleable.SpeechChatLine_customerMarginLeft, 0f);
        customerMarginRight = arr.getDimension(R.styleable.SpeechChatLine_customerMarginRight, 0f);
        customerMarginTop = arr.getDimension(R.styleable.SpeechChatLine_customerMarginTop, 0f);
        customerMarginBottom = arr.getDimension(R.styleable.SpeechChatLine_customerMarginBottom, 0f);

        typingMarginLeft = arr.getDimension(R.styleable.SpeechChatLine_typingMarginLeft, 0f);
        typingMarginRight = arr.getDimension(R.styleable.SpeechChatLine_typingMarginRight, 0f);
        typingMarginTop = arr.getDimension(R.styleable.SpeechChatLine_typingMarginTop, 0f);
        typingMarginBottom = arr.getDimension(R.styleable.SpeechChatLine_typingMarginBottom, 0f);

        systemMarginLeft = arr.getDimension(R.styleable.SpeechChatLine_systemMarginLeft, 0f);
        systemMarginRight = arr.getDimension(R.styleable.SpeechChatLine_systemMarginRight, 0f);
        systemMarginTop = arr.getDimension(R.styleable.SpeechChatLine_systemMarginTop, 0f);
        systemMarginBottom = arr.getDimension(R.styleable.SpeechChatLine_systemMarginBottom, 0f);

        // The avatar border defaults to opaque white, 4 px wide.
        avatarBorderColor = arr.getColor(R.styleable.SpeechChatLine_avatarBorderColor, 0xFFFFFFFF);
        avatarBorderWidth = (int) arr.getDimension(R.styleable.SpeechChatLine_avatarBorderWidth, 4f);

        bubbleBorderColor = arr.getColor(R.styleable.SpeechChatLine_bubbleBorderColor, 0xFFFFFFFF);
        bubbleBorderWidth = (int) arr.getDimension(R.styleable.SpeechChatLine_bubbleBorderWidth, 4f);
        arr.recycle();
    }

    /**
     * These fields are declared after the constructor but assigned inside it.
     */
    private float
            agentMarginLeft, agentMarginRight, agentMarginTop, agentMarginBottom,
            customerMarginLeft, customerMarginTop, customerMarginRight, customerMarginBottom,
            typingMarginLeft, typingMarginRight, typingMarginTop, typingMarginBottom,
            systemMarginLeft, systemMarginRight, systemMarginTop, systemMarginBottom;

    private int
            avatarBorderColor, avatarBorderWidth,
            bubbleBorderColor, bubbleBorderWidth;

    // set parameters of the message box
    public final void setMessage(BubbleType bubbleType, String message) {

        // All three agent kinds share the agent avatar, the agent margins and a left-pointing
        // arrow.
        if ((bubbleType == BubbleType.AGENT_MESSAGE) || (bubbleType == BubbleType.AGENT_URL_MESSAGE) || (bubbleType == BubbleType.VIRTUAL_AGENT_MESSAGE)) {
            agentAvatar.setImageResource(agentAvatarResId);
            customerAvatar.setVisibility(GONE);
            agentAvatar.setVisibility(VISIBLE);
            agentAvatar.setBorderColor(avatarBorderColor);
            agentAvatar.setBorderWidth(avatarBorderWidth);
            // This view's layout params must be MarginLayoutParams, so setMessage works only once
            // the row has such params from its parent.
            setMargins(this,
                    (int)agentMarginLeft,
                    (int)agentMarginTop,
                    (int)agentMarginRight,
                    (int)agentMarginBottom);

            bubble.setMessage(bubbleType, message, null, ArrowDirection.LEFT);
        } else if (bubbleType == BubbleType.CUSTOMER_MESSAGE) {
            customerAvatar.setImageResource(customerAvatarResId);
            agentAvatar.setVisibility(GONE);
            customerAvatar.setVisibility(VISIBLE);
            customerAvatar.setBorderColor(avatarBorderColor);
            customerAvatar.setBorderWidth(avatarBorderWidth);
            setMargins(this,
                    (int)customerMarginLeft,
                    (int)customerMarginTop,
                    (int)customerMarginRight,
                    (int)customerMarginBottom);

            bubble.setMessage(bubbleType, message, null,ArrowDirection.RIGHT);
        } else {
            // Any kind other than agent or customer shows no avatar. Typing rows get the typing
            // margins; all others get the system margins.
            customerAvatar.setVisibility(GONE);
            agentAvatar.setVisibility(GONE);

            if (bubbleType == BubbleType.TYPING_MESSAGE)
                setMargins(this,
                        (int)typingMarginLeft,
                        (int)typingMarginTop,
                        (int)typingMarginRight,
                        (int)typingMarginBottom);
            else
                setMargins(this,
                        (int)systemMarginLeft,
                        (int)systemMarginTop,
                        (int)systemMarginRight,
                        (int)systemMarginBottom);

            bubble.setMessage(bubbleType, message, null, ArrowDirection.NONE);
        }
    }

    private static void setMargins (View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        p.setMargins(left, top, right, bottom);
        // Setting the params again makes the parent lay the row out with the new margins.
        view.setLayoutParams(p);
    }

    public final void setMovementMethod(LinkMovementMethod movementMethod) {
        bubble.setLinkMovementMethod (movementMethod);
    }
    public final void setTextSelectable(Boolean value) {
        // Passes the flag to the bubble's setHtmlEnabled.
        bubble.setHtmlEnabled(value);
    }
}
