/*
 * Renders one chat message as a bubble whose look depends on its BubbleType: agent, customer,
 * typing or system. The constructor inflates bubble_chat_line into this view and reads per-type
 * colours, borders, radii, text styles, sizes and spacing from BubbleChatLine attributes;
 * loadStyleAttributes can overwrite most of them from a SpeechChatLine style. setMessage picks one
 * set, writes it into the inherited fields strokeColor, shadowSize, backgroundColor and
 * cornerRadius, sets margins and the arrow, then fills the TextView through Html. setHtmlEnabled
 * and setLinkMovementMethod take effect on the next setMessage call.
 */
package com.ixnotec.chatui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnotec.chat.R;
import com.ixnotec.chat.span.HtmlTagHandler;
import com.ixnotec.chatui.bubble.ArrowDirection;
import com.ixnotec.chatui.bubble.BubbleLayout;
import com.ixnotec.chatui.bubble.BubbleType;
import com.ixnotec.util.TextUtil;

/**
 * A class that draws a bubble line.
 * 
 */
public class BubbleChatLine extends BubbleLayout {

    /**
     * Read from the compact_width resource; when true the 80dp side gap shrinks to 30dp and agent
     * and customer bubbles keep the arrow for the given direction.
     */
    boolean compactWidth;

    /**
     * Each width ends up in the inherited shadowSize field when setMessage selects that type.
     */
    private float agentBorderWidth;
    private float customerBorderWidth;
    private float typingBorderWidth;
    private float systemBorderWidth;

    private int agentBorderColor;
    private int customerBorderColor;
    private int typingBorderColor;
    private int systemBorderColor;

    private float agentCornerRadius;
    private float customerCornerRadius;
    private float typingCornerRadius;
    private float systemCornerRadius;

    private int agentBackgroundColor;
    private int customerBackgroundColor;
    private int typingBackgroundColor;
    private int systemBackgroundColor;
    
    private int agentTextColor;
    private int customerTextColor;
    private int typingTextColor;
    private int systemTextColor;

    private int agentTextStyle;
    private int customerTextStyle;
    private int typingTextStyle;
    private int systemTextStyle;
    
    /**
     * Icon resources, -1 when unset; in setMessage the showCustomerIcon flag gates both the agent
     * and the customer icon.
     */
    private int agentIconRes;
    private int customerIconRes;
    /**
     * showSenderName only adds the chat name while hasArrow is false.
     */
    private boolean showSenderName;
    private boolean showCustomerIcon;

    /**
     * Border width for bubbles whose style gives none: no border.
     */
    private float defaultStrokeWidth;
    /**
     * 80dp margin placed on the side away from the speaker, e.g. the right side of agent bubbles;
     * it is a margin, not a width limit.
     */
    private int defaultMaxWidth;
    /**
     * Fallback margins: 30dp at the sides and 10dp at top and bottom, used wherever a four-sided
     * value is zero.
     */
    private int defaultHorizontalPadding;
    private int defaultVerticalPadding;

    /**
     * Arrow sizes captured from BubbleLayout at construction so updateArrow can restore them after
     * a NONE direction zeroed them.
     */
    private float savedArrowWidth;
    private float savedArrowHeight;

    /**
     * These four-sided values become layout margins in setMessage, where 0 means the default, so a
     * margin of exactly zero falls back to 30dp, 80dp or 10dp.
     */
    private float customerPaddingLeft;
    private float customerPaddingRight;
    private float customerPaddingTop;
    private float customerPaddingBottom;
    private float typingPaddingLeft;
    private float typingPaddingRight;
    private float typingPaddingTop;
    private float typingPaddingBottom;
    private float systemPaddingLeft;
    private float systemPaddingRight;
    private float systemPaddingTop;
    private float systemPaddingBottom;
    private float agentPaddingLeft;
    private float agentPaddingRight;
    private float agentPaddingTop;
    private float agentPaddingBottom;

    /**
     * Inner padding, applied equally to all four sides with setPadding.
     */
    private float customerPadding;
    private float typingPadding;
    private float systemPadding;
    private float agentPadding;

    private float agentTextSize;
    private float typingTextSize;
    private float systemTextSize;
    private float customerTextSize;

    /**
     * Type and direction from the most recent setMessage call; the branches and the text step read
     * these fields.
     */
    BubbleType type;
    ArrowDirection direction;
    /**
     * False until loadStyleAttributes sets it; when false and compactWidth is off, setMessage
     * removes the arrow from agent and customer bubbles.
     */
    boolean hasArrow;
    /**
     * Affects only non-agent types; agent and agent URL messages ignore it.
     */
    boolean htmlEnabled = false;

    TextView textView;
    ImageView iconView;
    /**
     * Null until setLinkMovementMethod is called; used only on the htmlEnabled text path.
     */
    private LinkMovementMethod movementMethod;

    /**
     * Instantiates a new bubble chat line.
     * 
     * @param context
     *            the context
     */
    public BubbleChatLine(Context context) {
        this(context, null, 0);
    }

    /**
     * Instantiates a new bubble chat line.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public BubbleChatLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new bubble chat line.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    public BubbleChatLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Load attributes
        final TypedArray attrsArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.BubbleChatLine);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children to this view; the layout must contain bubble_icon and
        // bubble_text for the lookups below.
        inflater.inflate(R.layout.bubble_chat_line, this, true);

        this.iconView = (ImageView) findViewById(R.id.bubble_icon);

        this.textView = (TextView) findViewById(R.id.bubble_text);

        
        this.agentBorderColor = attrsArray.getColor(
                R.styleable.BubbleChatLine_agentBorderColor,
                Color.GRAY);
         this.customerBorderColor = attrsArray.getColor(
                 R.styleable.BubbleChatLine_customerBorderColor,
                 Color.GRAY);
         this.typingBorderColor = attrsArray.getColor(
                 R.styleable.BubbleChatLine_typingBorderColor,
                 Color.GRAY);
         this.systemBorderColor = attrsArray.getColor(
                 R.styleable.BubbleChatLine_systemBorderColor, 
                 Color.GRAY);
         
        this.agentBorderWidth = attrsArray.getDimension(
                R.styleable.BubbleChatLine_agentBorderWidth,
                defaultStrokeWidth);
        this.customerBorderWidth = attrsArray.getDimension(
                R.styleable.BubbleChatLine_customerBorderWidth,
                defaultStrokeWidth);
        this.typingBorderWidth = attrsArray.getDimension(
                R.styleable.BubbleChatLine_typingBorderWidth,
                defaultStrokeWidth);
        this.systemBorderWidth = attrsArray.getDimension(
                R.styleable.BubbleChatLine_systemBorderWidth,
                defaultStrokeWidth);
        
        this.agentCornerRadius = attrsArray.getDimension(
                R.styleable.BubbleChatLine_agentCornerRadius, 0);
        this.customerCornerRadius = attrsArray.getDimension(
                R.styleable.BubbleChatLine_customerCornerRadius, 0);
        this.typingCornerRadius = attrsArray.getDimension(
                R.styleable.BubbleChatLine_typingCornerRadius, 0);
        this.systemCornerRadius = attrsArray.getDimension(
                R.styleable.BubbleChatLine_systemCornerRadius, 0);

        // Agent and typing default to white, system to transparent, and customer to its own parsed
        // colour.
        this.agentBackgroundColor = attrsArray.getColor(
                R.styleable.BubbleChatLine_agentBackgroundColor,
                Color.WHITE);
        this.customerBackgroundColor = attrsArray.getColor(
                R.styleable.BubbleChatLine_customerBackgroundColor,
                Color.parseColor("#d4ebf2"));
        this.typingBackgroundColor = attrsArray.getColor(
                R.styleable.BubbleChatLine_typingBackgroundColor,
                Color.WHITE);
        this.systemBackgroundColor = attrsArray.getColor(
                R.styleable.BubbleChatLine_systemBackgroundColor,
                Color.TRANSPARENT);
        
        this.agentTextColor = attrsArray.getColor(R.styleable.BubbleChatLine_agentTextColor, Color.BLACK);
        this.customerTextColor = attrsArray.getColor(R.styleable.BubbleChatLine_customerTextColor, Color.BLACK);
        this.typingTextColor = attrsArray.getColor(R.styleable.BubbleChatLine_typingTextColor, Color.GRAY);
        this.systemTextColor = attrsArray.getColor(R.styleable.BubbleChatLine_systemTextColor, Color.GRAY);
        
        this.agentTextStyle = attrsArray.getInt(R.styleable.BubbleChatLine_agentTextStyle, Typeface.NORMAL);
        this.customerTextStyle = attrsArray.getInt(R.styleable.BubbleChatLine_customerTextStyle, Typeface.NORMAL);
        this.typingTextStyle = attrsArray.getInt(R.styleable.BubbleChatLine_typingTextStyle, Typeface.NORMAL);
        // System text defaults to bold italic; the other three types default to normal.
        this.systemTextStyle = attrsArray.getInt(R.styleable.BubbleChatLine_systemTextStyle, Typeface.BOLD_ITALIC);
        
        // -1 marks a missing icon for the checks below and in setMessage.
        this.agentIconRes = attrsArray.getResourceId(
                R.styleable.BubbleChatLine_agentIcon, -1);
        this.customerIconRes = attrsArray.getResourceId(
                R.styleable.BubbleChatLine_customerIcon, -1);
        
        // compute paddings in DP
        this.defaultMaxWidth = (int) dpToPixels(80, context);
        this.defaultHorizontalPadding = (int) dpToPixels(30, context);
        this.defaultVerticalPadding = (int) dpToPixels(10, context);

        // Agent defaults are left 30dp and right 0, and that 0 later turns into the 80dp gap, or
        // 30dp when compact; typing and system follow the same pattern.
        agentPaddingLeft = attrsArray.getDimension(R.styleable.BubbleChatLine_agentPaddingLeft, defaultHorizontalPadding);
        agentPaddingRight = attrsArray.getDimension(R.styleable.BubbleChatLine_agentPaddingRight, 0);
        agentPaddingTop = attrsArray.getDimension(R.styleable.BubbleChatLine_agentPaddingTop, defaultVerticalPadding);
        agentPaddingBottom = attrsArray.getDimension(R.styleable.BubbleChatLine_agentPaddingBottom, defaultVerticalPadding);

        // Customer defaults mirror the agent ones: with no attributes and compactWidth off, left 0
        // becomes 80dp, right is 30dp and top and bottom are 10dp, leaving the wide gap on the
        // left.
        customerPaddingLeft = attrsArray.getDimension(R.styleable.BubbleChatLine_customerPaddingLeft, 0);
        customerPaddingRight = attrsArray.getDimension(R.styleable.BubbleChatLine_customerPaddingRight, defaultHorizontalPadding);
        customerPaddingTop = attrsArray.getDimension(R.styleable.BubbleChatLine_customerPaddingTop, defaultVerticalPadding);
        customerPaddingBottom = attrsArray.getDimension(R.styleable.BubbleChatLine_customerPaddingBottom, defaultVerticalPadding);

        typingPaddingLeft = attrsArray.getDimension(R.styleable.BubbleChatLine_typingPaddingLeft, defaultHorizontalPadding);
        typingPaddingRight = attrsArray.getDimension(R.styleable.BubbleChatLine_typingPaddingRight, 0);
        typingPaddingTop = attrsArray.getDimension(R.styleable.BubbleChatLine_typingPaddingTop, defaultVerticalPadding);
        typingPaddingBottom = attrsArray.getDimension(R.styleable.BubbleChatLine_typingPaddingBottom, defaultVerticalPadding);

        systemPaddingLeft = attrsArray.getDimension(R.styleable.BubbleChatLine_systemPaddingLeft, defaultHorizontalPadding);
        systemPaddingRight = attrsArray.getDimension(R.styleable.BubbleChatLine_systemPaddingRight, 0);
        systemPaddingTop = attrsArray.getDimension(R.styleable.BubbleChatLine_systemPaddingTop, defaultVerticalPadding);
        systemPaddingBottom = attrsArray.getDimension(R.styleable.BubbleChatLine_systemPaddingBottom, defaultVerticalPadding);

        // Inner padding defaults to 0; setMessage applies it as-is for agent and customer but
        // skips a zero for typing and system.
        agentPadding = attrsArray.getDimension(R.styleable.BubbleChatLine_agentPadding, 0);
        customerPadding = attrsArray.getDimension(R.styleable.BubbleChatLine_customerPadding, 0);
        typingPadding = attrsArray.getDimension(R.styleable.BubbleChatLine_typingPadding, 0);
        systemPadding = attrsArray.getDimension(R.styleable.BubbleChatLine_systemPadding, 0);

        // One default serves all four text sizes.
        float defspacing = getDefaultSpacing(context);
        agentTextSize = attrsArray.getDimension(
                R.styleable.BubbleChatLine_agentTextSize,
                defspacing);
        customerTextSize = attrsArray.getDimension(
                R.styleable.BubbleChatLine_customerTextSize,
                defspacing);
        typingTextSize = attrsArray.getDimension(
                R.styleable.BubbleChatLine_typingTextSize,
                defspacing);
        systemTextSize = attrsArray.getDimension(
                R.styleable.BubbleChatLine_systemTextSize,
                defspacing);

        // save arrow preset for later deactivate (no arrow case)
        this.savedArrowWidth = this.arrowHeight;
        // The names are crossed here and crossed again on restore in updateArrow, so arrowHeight
        // and arrowWidth each get their own value back.
        this.savedArrowHeight = this.arrowWidth;

        // Initial icon before any setMessage: the agent icon wins when both are set, and
        // setMessage decides again per type.
        if (this.agentIconRes != -1) {
            this.iconView.setImageResource(this.agentIconRes);
            this.iconView.setVisibility(View.VISIBLE);
        } else if (this.customerIconRes != -1) {
            this.iconView.setImageResource(this.customerIconRes);
            this.iconView.setVisibility(View.VISIBLE);
        } else {
            this.iconView.setVisibility(View.GONE);
        }
        // These flags come from resources rather than per-view attributes, so every bubble line
        // shares them.
        this.compactWidth = getResources().getBoolean(R.bool.compact_width);
        this.showCustomerIcon = getResources().getBoolean(R.bool.show_customer_icon);
        this.showSenderName = getResources().getBoolean(R.bool.show_sender_name);
        // Recycled last; the array must not be read after this point.
        attrsArray.recycle();
    }

    /**
     * Load style attributes.
     * 
     * @param attrsArray
     *            the attrs array
     * @param context
     *            the context
     */
    public final void loadStyleAttributes(TypedArray attrsArray, Context context) {
        
        // draw arrow by default?
        this.hasArrow = true;
        // This reads the bubble attributes of the SpeechChatLine styleable rather than BubbleChatLine, and it overwrites only
        // colours, widths, radii, text and inner padding. The four-sided margins and icons keep
        // their constructor values. The caller owns attrsArray and must recycle it.
        this.showSenderName = false;
        
        // set defaults
        float defstroke = dpToPixels(2, context);
        // Agent and customer bubbles here get 2dp borders and 12dp corners by default, while
        // typing and system keep a zero radius.
        float defradius = dpToPixels(12, context);
        
        this.agentBorderColor = attrsArray.getColor(R.styleable.SpeechChatLine_agentBorderColor, Color.parseColor("#82817c"));
        this.customerBorderColor = attrsArray.getColor(R.styleable.SpeechChatLine_customerBorderColor, Color.parseColor("#162b4f"));
        this.typingBorderColor = attrsArray.getColor(R.styleable.SpeechChatLine_typingBorderColor, Color.GRAY);
        this.systemBorderColor = attrsArray.getColor(R.styleable.SpeechChatLine_systemBorderColor, Color.GRAY);
        this.agentBorderWidth = attrsArray.getDimension(R.styleable.SpeechChatLine_agentBorderWidth, defstroke);
        this.customerBorderWidth = attrsArray.getDimension(R.styleable.SpeechChatLine_customerBorderWidth, defstroke);
        // Typing and system widths fall back to defaultStrokeWidth rather than to defstroke.
        this.typingBorderWidth = attrsArray.getDimension(R.styleable.SpeechChatLine_typingBorderWidth, defaultStrokeWidth);
        this.systemBorderWidth = attrsArray.getDimension(R.styleable.SpeechChatLine_systemBorderWidth, defaultStrokeWidth);

        this.agentCornerRadius = attrsArray.getDimension(R.styleable.SpeechChatLine_agentCornerRadius, defradius);
        this.customerCornerRadius = attrsArray.getDimension(R.styleable.SpeechChatLine_customerCornerRadius, defradius);
        this.typingCornerRadius = attrsArray.getDimension(R.styleable.SpeechChatLine_typingCornerRadius, 0);
        this.systemCornerRadius = attrsArray.getDimension(R.styleable.SpeechChatLine_systemCornerRadius, 0);

        this.agentBackgroundColor = attrsArray.getColor(R.styleable.SpeechChatLine_agentBackgroundColor, Color.parseColor("#f2f0d7"));
        this.customerBackgroundColor = attrsArray.getColor(R.styleable.SpeechChatLine_customerBackgroundColor, Color.parseColor("#d5deed"));
        this.typingBackgroundColor = attrsArray.getColor(R.styleable.SpeechChatLine_typingBackgroundColor, Color.TRANSPARENT);
        this.systemBackgroundColor = attrsArray.getColor(R.styleable.SpeechChatLine_systemBackgroundColor, Color.TRANSPARENT);

        this.agentTextColor = attrsArray.getColor(R.styleable.SpeechChatLine_agentTextColor, Color.BLACK);
        this.customerTextColor = attrsArray.getColor(R.styleable.SpeechChatLine_customerTextColor, Color.BLACK);
        this.typingTextColor = attrsArray.getColor(R.styleable.SpeechChatLine_typingTextColor, Color.GRAY);
        this.systemTextColor = attrsArray.getColor(R.styleable.SpeechChatLine_systemTextColor, Color.GRAY);

        this.agentTextStyle = attrsArray.getInt(R.styleable.SpeechChatLine_agentTextStyle, Typeface.NORMAL);
        this.customerTextStyle = attrsArray.getInt(R.styleable.SpeechChatLine_customerTextStyle, Typeface.NORMAL);
        this.typingTextStyle = attrsArray.getInt(R.styleable.SpeechChatLine_typingTextStyle, Typeface.NORMAL);
        this.systemTextStyle = attrsArray.getInt(R.styleable.SpeechChatLine_systemTextStyle, Typeface.BOLD_ITALIC);

        // Inner padding again defaults to 0, with the same per-type handling in setMessage.
        this.agentPadding = attrsArray.getDimension(R.styleable.SpeechChatLine_agentPadding, 0);
        this.customerPadding = attrsArray.getDimension(R.styleable.SpeechChatLine_customerPadding, 0);
        this.typingPadding = attrsArray.getDimension(R.styleable.SpeechChatLine_typingPadding, 0);
        this.systemPadding = attrsArray.getDimension(R.styleable.SpeechChatLine_systemPadding, 0);

        float defspacing = getDefaultSpacing(context);
        this.agentTextSize = attrsArray.getDimension(R.styleable.SpeechChatLine_agentTextSize, defspacing);
        this.customerTextSize = attrsArray.getDimension(R.styleable.SpeechChatLine_customerTextSize, defspacing);
        this.typingTextSize = attrsArray.getDimension(R.styleable.SpeechChatLine_typingTextSize, defspacing);
        this.systemTextSize = attrsArray.getDimension(R.styleable.SpeechChatLine_systemTextSize, defspacing);
    }

    /**
     * Sets the message.
     * 
     * @param type
     *            the type
     * @param message
     *            the message
     * @param chatname
     *            the chatname
     * @param arrowdir
     *            the arrowdir
     */
    public final void setMessage(BubbleType type, String message, String chatname, ArrowDirection arrowdir) {
        // Stored first because the branches and the text step below read the fields rather than
        // the parameters.
        this.type = type;
        this.direction = arrowdir;

        // All three agent types share the agent style; only AGENT_MESSAGE and AGENT_URL_MESSAGE
        // also take the agent text path further down.
        if ((this.type == BubbleType.AGENT_MESSAGE) || (this.type == BubbleType.AGENT_URL_MESSAGE)
                || (this.type == BubbleType.VIRTUAL_AGENT_MESSAGE)) {

            // The icon needs both a resource and the show_customer_icon flag, even for agent
            // bubbles.
            if ((this.agentIconRes != -1) && this.showCustomerIcon) {
                this.iconView.setImageResource(this.agentIconRes);
                this.iconView.setVisibility(View.VISIBLE);
            } else {
                this.iconView.setVisibility(View.GONE);
            }
            // Style values are copied into BubbleLayout fields, with the border width going to
            // shadowSize.
            this.strokeColor = this.agentBorderColor;
            this.shadowSize = this.agentBorderWidth;
            this.backgroundColor = this.agentBackgroundColor;
            this.cornerRadius = this.agentCornerRadius;

            this.textView.setTextColor(this.agentTextColor);
            // Sizes come from getDimension and are already in pixels, hence COMPLEX_UNIT_PX rather
            // than scaled units.
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.agentTextSize);
            // A null typeface with a style selects the default family in that style, so any
            // earlier font family on the TextView is replaced.
            this.textView.setTypeface(null,this.agentTextStyle);
            // Agent bubbles keep the wide gap on the right: by default marginLeft is 30dp and
            // marginRight is 80dp, or 30dp when compactWidth.
            int marginLeft = (int) (this.agentPaddingLeft == 0 ? this.defaultHorizontalPadding : this.agentPaddingLeft);
            int marginRight = (int) (this.agentPaddingRight == 0 ? this.defaultMaxWidth : this.agentPaddingRight);
            if (this.compactWidth) {
                marginRight = (int) (this.agentPaddingRight == 0 ? this.defaultHorizontalPadding : this.agentPaddingRight);
            }
            int marginTop = (int) (this.agentPaddingTop == 0 ? this.defaultVerticalPadding : this.agentPaddingTop);
            int marginBottom = (int) (this.agentPaddingBottom == 0 ? this.defaultVerticalPadding : this.agentPaddingBottom);
            if (this.compactWidth || this.hasArrow) {
                // The caller's direction is used as given, so passing NONE still zeroes the arrow
                // even when hasArrow is true.
                this.updateArrow(this.direction);
            } else {
                this.updateArrow(ArrowDirection.NONE);
            }

            // Applied even when agentPadding is 0, unlike the typing and system branches.
            this.setPadding((int) this.agentPadding, (int) this.agentPadding, (int) this.agentPadding,
                    (int) this.agentPadding);
            applyPadding();
            // Needs MarginLayoutParams from the parent by this point; see setViewMargins.
            setViewMargins(this, marginLeft, marginTop, marginRight, marginBottom);

        } else if (this.type == BubbleType.CUSTOMER_MESSAGE) {
            if ((this.customerIconRes != -1) && this.showCustomerIcon) {
                this.iconView.setImageResource(this.customerIconRes);
                this.iconView.setVisibility(View.VISIBLE);
            } else {
                this.iconView.setVisibility(View.GONE);
            }
            this.strokeColor = this.customerBorderColor;
            this.shadowSize = this.customerBorderWidth;
            this.backgroundColor = this.customerBackgroundColor;
            this.cornerRadius = this.customerCornerRadius;
            this.textView.setTextColor(this.customerTextColor);
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.customerTextSize);
            this.textView.setTypeface(null,this.customerTextStyle);

            // A set value such as 16dp is used unchanged with or without compactWidth; only a zero
            // switches between the 80dp and 30dp fallbacks.
            int marginLeft = (int) (this.customerPaddingLeft == 0 ? this.defaultMaxWidth : this.customerPaddingLeft);
            if (this.compactWidth) {
                marginLeft = (int) (this.customerPaddingLeft == 0 ? this.defaultHorizontalPadding
                        : this.customerPaddingLeft);
            }
            int marginRight = (int) (this.customerPaddingRight == 0 ? this.defaultHorizontalPadding : this.customerPaddingRight);
            int marginTop = (int) (this.customerPaddingTop == 0 ? this.defaultVerticalPadding : this.customerPaddingTop);
            int marginBottom = (int) (this.customerPaddingBottom == 0 ? this.defaultVerticalPadding : this.customerPaddingBottom);
            setViewMargins(this, marginLeft, marginTop, marginRight, marginBottom);

            if (this.compactWidth || this.hasArrow) {
                this.updateArrow(this.direction);
            } else {
                this.updateArrow(ArrowDirection.NONE);
            }

            this.setPadding((int) this.customerPadding, (int) this.customerPadding, (int) this.customerPadding,
                    (int) this.customerPadding);
            applyPadding();

        } else if (this.type == BubbleType.TYPING_MESSAGE) {
            this.strokeColor = this.typingBorderColor;
            this.shadowSize = this.typingBorderWidth;
            this.backgroundColor = this.typingBackgroundColor;
            this.cornerRadius = this.typingCornerRadius;

            this.textView.setTextColor(this.typingTextColor);
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.typingTextSize);
            this.textView.setTypeface(null,this.typingTextStyle);

            // A typing bubble gets no icon and, below, no arrow, whatever hasArrow or compactWidth
            // say.
            this.iconView.setVisibility(View.GONE);
            int marginLeft = (int) (this.typingPaddingLeft == 0 ? this.defaultHorizontalPadding : this.typingPaddingLeft);
            // Margins follow the agent rule: left 30dp, right 80dp or 30dp when compact, and 10dp
            // top and bottom by default.
            int marginRight = (int) (this.typingPaddingRight == 0 ? this.defaultMaxWidth : this.typingPaddingRight);
            if (this.compactWidth) {
                marginRight = (int) (this.typingPaddingRight == 0 ? this.defaultHorizontalPadding : this.typingPaddingRight);
            }
            int marginTop = (int) (this.typingPaddingTop == 0 ? this.defaultVerticalPadding : this.typingPaddingTop);
            int marginBottom = (int) (this.typingPaddingBottom == 0 ? this.defaultVerticalPadding : this.typingPaddingBottom);

            // Padding is set only when non-zero; otherwise the view keeps whatever padding it
            // already has.
            if (this.typingPadding != 0) {
                this.setPadding((int) this.typingPadding, (int) this.typingPadding, (int) this.typingPadding,
                        (int) this.typingPadding);
                applyPadding();
            }
            setViewMargins(this, marginLeft, marginTop, marginRight, marginBottom);
            // Zeroes the arrow size for typing bubbles.
            this.updateArrow(ArrowDirection.NONE);
        } else if (this.type == BubbleType.SYSTEM_MESSAGE) {
            // System bubbles follow the typing rules: no icon, no arrow, padding only when
            // non-zero, and the wide gap on the right by default.
            this.strokeColor = this.systemBorderColor;
            this.shadowSize = this.systemBorderWidth;
            this.backgroundColor = this.systemBackgroundColor;
            this.cornerRadius = this.systemCornerRadius;
            this.textView.setTextColor(this.systemTextColor);
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.systemTextSize);
            this.textView.setTypeface(null,this.systemTextStyle);

            this.iconView.setVisibility(View.GONE);
            int marginLeft = (int) (this.systemPaddingLeft == 0 ? this.defaultHorizontalPadding : this.systemPaddingLeft);

            int marginRight = (int) (this.systemPaddingRight == 0 ? this.defaultMaxWidth : this.systemPaddingRight);
            if (this.compactWidth) {
                marginRight = (int) (this.systemPaddingRight == 0 ? this.defaultHorizontalPadding : this.systemPaddingRight);
            }

            int marginTop = (int) (this.systemPaddingTop == 0 ? this.defaultVerticalPadding : this.systemPaddingTop);

            int marginBottom = (int) (this.systemPaddingBottom == 0 ? this.defaultVerticalPadding : this.systemPaddingBottom);

            if (this.systemPadding != 0) {
                this.setPadding((int) this.systemPadding, (int) this.systemPadding, (int) this.systemPadding,
                        (int) this.systemPadding);
                applyPadding();
            }
            setViewMargins(this, marginLeft, marginTop, marginRight, marginBottom);
            this.updateArrow(ArrowDirection.NONE);
        }
        
        // loadStyleAttributes sets hasArrow true and showSenderName false, which turns this prefix
        // off. Example: chatname "Support" and message "hi" give "<b>Support:</b> hi", parsed
        // below with the name in bold.
        if (showSenderName && !hasArrow && chatname != null) {
            // append sender name at the begin of the message.
            message = "<b>" + chatname + ":</b> " + message;
        }
        
        // decide which method to use to interpret the message text depending on bubble type and whether HTML is enabled
        if ((this.type == BubbleType.AGENT_URL_MESSAGE) || (this.type == BubbleType.AGENT_MESSAGE)) {
            // Agent and agent URL text is parsed with plain Html.fromHtml and URL click handling
            // whatever htmlEnabled says; VIRTUAL_AGENT_MESSAGE is not in this test and follows the
            // htmlEnabled choice.
            textView.setText(Html.fromHtml(message));
            // set up textview to properly handle links.
            textView.setMovementMethod(UrlClickMovementMethod.getInstance());
        } else if (htmlEnabled) {
            // set up textview to properly handle links.
            textView.setMovementMethod(this.movementMethod);
            // Created after the text size and typeface were set above, so the paint it receives
            // already reflects them.
            HtmlTagHandler tagHandler = new HtmlTagHandler(textView.getPaint());
            // prepareHtml runs before parsing, and TextUtil.trimTrailingNewlines receives the parsed result.
            String html = HtmlTagHandler.prepareHtml(message);
            textView.setText(TextUtil.trimTrailingNewlines(Html.fromHtml(html, null, tagHandler)));
        } else {
            // decode message to format as HTML
            textView.setText(Html.fromHtml(message));

        }
    }

    /**
     * NONE zeroes the arrow size between the inherited removePadding and applyPadding calls; any
     * other direction restores the sizes saved by the constructor and sets the direction, leaving
     * padding to the caller's later applyPadding. The final invalidate redraws the bubble with the
     * new shape.
     */
    private void updateArrow(ArrowDirection direction) {
        if (direction == ArrowDirection.NONE) {
            this.removePadding();
            this.arrowHeight = dpToPixels(0, this.getContext());
            this.arrowWidth = dpToPixels(0, this.getContext());
            this.applyPadding();
        } else {
            this.arrowHeight = this.savedArrowWidth;
            this.arrowWidth = this.savedArrowHeight;
            this.setArrowDirection(direction);
        }
        this.invalidate();
    }

    /**
     * Casts the view's current layout params, so the view must already have MarginLayoutParams;
     * other params throw ClassCastException and missing params cause a NullPointerException.
     */
    private static void setViewMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        margins.setMargins(left, top, right, bottom);
        // Setting the params again makes the view request a new layout with the margins.
        view.setLayoutParams(margins);
    }

    /**
     * Takes effect on the next setMessage, and only for non-agent messages with HTML enabled.
     */
    public final void setLinkMovementMethod (LinkMovementMethod linkMovementMethod) {
        this.movementMethod = linkMovementMethod;
    }
    
    /**
     * The Boolean is unboxed on assignment, so passing null throws NullPointerException; the value
     * is used from the next setMessage call.
     */
    public final void setHtmlEnabled (Boolean isHtmlEnabled) {
        this.htmlEnabled = isHtmlEnabled;
    }
}
