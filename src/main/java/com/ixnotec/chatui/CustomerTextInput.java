/*
 * An EditText for typing chat messages. Pressing Enter on non-blank text does one of three things:
 * it shows chat info for any text containing "/chatinfo"; it sends the trimmed text live through
 * NuanMessaging when sendToAgent is set and a chat is in progress; or, with no chat running, it
 * queues the text with the offline handler. In every case except chat info it then clears the
 * field and echoes the text to the bubble handler. An internal TextWatcher, installed first in
 * every constructor, reports typing started on inserted characters and posts a runnable that
 * reports typing stopped after two quiet seconds. Because addTextChangedListener is overridden,
 * outside watchers are stored and reached only through that internal watcher.
 */
package com.ixnotec.chatui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixnotec.callback.ErrorCallback;
import com.ixnotec.callback.ResponseCallback;
import com.ixnotec.chat.R;
import com.ixnotec.chat.NuanMessaging;
import com.ixnotec.chat.response.BaseResponse;
import com.ixnotec.chatui.bubble.BubbleHandler;

public class CustomerTextInput extends EditText {

    private ErrorCallback messageListener;

    private BubbleHandler bubbleHandler;
    /**
     * Milliseconds of quiet after an edit before typing stopped is reported; it is also the delay
     * used when posting the runnable.
     */
    long typingTimeout = 2000;
    /**
     * Stamped in afterTextChanged, and only while a chat is in progress.
     */
    long lastTypingTime = 0;
    /**
     * Created with the looper of the thread that builds the view, so the timeout runnable runs on
     * that thread.
     */
    Handler handler = new Handler();

    // Set true the flag if the text input is able to send messages to agent
    boolean sendToAgent = false;
    private String hint;
    private int strokeColor;
    private float cornerRadius;
    private int fillColor;

    // Internal TextChangewatcher and external watcher set pending flag
    // In the first instance is internal, then external will be added by
    // addTextChangedListener() API being called from external
    boolean pendingInternalWatcher;

    // The external watcher is kept here and called from the internal watcher
    TextWatcher externalWatcher;

    InputMethodManager inputMethodManager;
    private Runnable typingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable fires only when at least typingTimeout - 500 ms (1500) have passed
            // since the last edit. For example, lastTypingTime 10000 and a run at 12000 gives
            // 12000 > 11500, so typing stopped is reported.
            if (System.currentTimeMillis() > lastTypingTime + typingTimeout - 500) {
                // Clearing the flag lets the next inserted character report typing started again;
                // the stop itself is sent only while a chat is in progress.
                typingSent = false;
                if(NuanMessaging.getInstance().isChatInProgress()) {
                    NuanMessaging.getInstance().setTyping(typingSent);
                }
            }
        }
    };
    /**
     * True from the typing-started report until the timeout, so onTextChanged does not report
     * again on every keystroke.
     */
    boolean typingSent;

    /**
     * This constructor skips readAttributes, so sendToAgent stays false, no hint or background is
     * set, and the InputMethodManager has to be fetched here instead.
     */
    public CustomerTextInput(Context context) {
        super(context);

        // pendingInternalWatcher is set inside initTextWatcher, so this call takes the one real
        // platform registration before any outside caller.
        initTextWatcher();

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public CustomerTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTextWatcher();

        readAttributes(attrs);
    }

    public CustomerTextInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initTextWatcher();

        readAttributes(attrs);
    }

    /**
     * Two dp: densityDpi / 160 is the scale, so 480 dpi gives 2 * 3 = 6 px and 240 dpi gives 3 px.
     */
    private static float computeDefaultPadding(Context context)
    {
        return (2 * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Reads the CustomerTextInput attributes and installs the default background. When that
     * background is a StateListDrawable, its first child GradientDrawable gets the stroke, corner
     * and fill. Also fetches the InputMethodManager that onFocusChanged uses.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.CustomerTextInput);

        sendToAgent = arr.getBoolean(R.styleable.CustomerTextInput_sendToAgent, false);

        hint = arr.getString(R.styleable.CustomerTextInput_hint);

        // Set default background
        setBackgroundResource(R.drawable.customer_text_input_background);

        if (getBackground() instanceof StateListDrawable) {
            StateListDrawable shape = (StateListDrawable) getBackground();
            // The stroke, radius and fill are all applied to the first child of the state list,
            // reached through its constant state.
            DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) shape.getConstantState();
            GradientDrawable gradientDrawable = (GradientDrawable) dcs.getChildren()[0];

            // Opaque white 0xFFFFFFFF marks "not given" for both stroke and fill. An explicit
            // opaque white therefore leaves the drawable's own colour in place.
            strokeColor = arr.getColor(R.styleable.CustomerTextInput_strokeColor, 0xFFFFFFFF);
            // The cast truncates the width. At 420 dpi the default is 2 × 2.625 = 5.25, which
            // becomes 5 px.
            float strokeWidth = (int) arr.getDimension(R.styleable.CustomerTextInput_strokeWidth, computeDefaultPadding(getContext()));

            // Every side of the padding grows by the stroke width, even when no stroke colour is
            // set, so the text stays inside the border.
            setPadding(getPaddingLeft() + (int)strokeWidth,
                    getPaddingTop() + (int)strokeWidth,
                    getPaddingRight() + (int)strokeWidth,
                    getPaddingBottom() + (int)strokeWidth);

            if (strokeColor != 0xFFFFFFFF)
                gradientDrawable.setStroke((int)strokeWidth, strokeColor);

            // -1 marks an absent radius; the drawable's own radius is kept in that case.
            cornerRadius = arr.getDimension(R.styleable.CustomerTextInput_cornerRadius, -1f);

            if (cornerRadius != -1f)
                gradientDrawable.setCornerRadius(cornerRadius);

            fillColor = arr.getColor(R.styleable.CustomerTextInput_fillColor, 0xFFFFFFFF);

            if (fillColor != 0xFFFFFFFF)
                gradientDrawable.setColor(fillColor);
        }

        arr.recycle();

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hint may be null when the attribute is absent. onFocusChanged clears it once focus
        // arrives.
        setHint(hint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only an Enter key-down is handled. Other keys, and Enter on a field that is blank after
        // trimming, fall through to EditText. A handled Enter returns true so nothing else gets
        // it.
        NuanMessaging nuanMessaging = NuanMessaging.getInstance();
        if ((keyCode == KeyEvent.KEYCODE_ENTER)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            final String userInput = this.getText().toString().trim();
            if (userInput.isEmpty()) {
                return super.onKeyDown(keyCode, event);
            }

            // The match is on containment, not equality, so any text holding "/chatinfo" is
            // swallowed: the field is cleared, chat info is shown, and nothing is sent or echoed.
            if (userInput.contains("/chatinfo")) {
                setText("");
                if (bubbleHandler != null) {
                    bubbleHandler.showChatInfo();
                }
                return true;
            }

            // Live sending needs both sendToAgent and a chat in progress. When sendToAgent is
            // false during a chat, neither branch runs, but the text is still cleared and echoed
            // below.
            if (sendToAgent && nuanMessaging.isChatInProgress()) {
                // The success callback does nothing; only errors are forwarded to messageListener
                // when it is set.
                NuanMessaging.getInstance().sendMessage(userInput, new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(BaseResponse error) {
                        if (messageListener != null) {
                            messageListener.onError(error);
                        }
                    }
                });
            } else if (nuanMessaging.getOfflineHandler() != null && !nuanMessaging.isChatInProgress()) {
                // The offline handler is asked to send right after each message is added.
                nuanMessaging.getOfflineHandler().addMessage(userInput);
                nuanMessaging.getOfflineHandler().send();
            }
            // Clearing and echoing happen for every non-blank, non-chatinfo input, whether or not
            // a branch above sent it.
            setText("");
            if (bubbleHandler != null) {
                bubbleHandler.addCustomerMessage(userInput);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onEditorAction(int imeOptions) {
        super.onEditorAction(imeOptions);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The hint is blanked on gaining focus and is not restored on losing it.
        if(focused) {
            setHint("");
        }
        // Runs on every focus change, gained or lost, and toggles the soft keyboard for this
        // window.
        inputMethodManager.toggleSoftInputFromWindow(getWindowToken(), 0, 0);
    }

    private void initTextWatcher()
    {
        pendingInternalWatcher = true;

        // Add our internal watcher
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(externalWatcher != null)
                    externalWatcher.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The outside watcher is told first, before the typing state is updated.
                if(externalWatcher != null)
                    externalWatcher.onTextChanged(s, start, before, count);
                // A count above zero means characters were inserted, so pure deletions never start
                // a typing report.
                if (!typingSent && count > 0 && NuanMessaging.getInstance().isChatInProgress()) {
                    typingSent = true;
                    NuanMessaging.getInstance().setTyping(typingSent);
                }
                // Each change cancels the pending stop; afterTextChanged reposts it only while a
                // chat is in progress.
                handler.removeCallbacks(typingTimeoutRunnable);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (externalWatcher != null)
                    externalWatcher.afterTextChanged(s);
                if(NuanMessaging.getInstance().isChatInProgress()) {
                    lastTypingTime = System.currentTimeMillis();
                    handler.removeCallbacks(typingTimeoutRunnable);
                    // For edits at 0 ms and 1500 ms, the second edit cancels the first post, and
                    // the runnable runs at 3500 ms to report typing stopped.
                    handler.postDelayed(typingTimeoutRunnable, typingTimeout);
                }
            }
        });
    }

    // Override the addTextChangedWatcher to make sure the internal watcher is only added once
    @Override
    public void addTextChangedListener(TextWatcher watcher)
    {
        // The first call, made by initTextWatcher, reaches TextView. Each later call replaces the
        // stored watcher, so at most one outside watcher receives events, relayed by the internal
        // watcher.
        if(pendingInternalWatcher)
        {
            super.addTextChangedListener(watcher);
            pendingInternalWatcher = false;
            return;
        }

        externalWatcher = watcher;
    }

    /**
     * The bubble handler receives echoed messages and chat-info requests. Both uses are
     * null-checked, so clearing it simply stops them.
     */
    public final void setBubbleHandler(BubbleHandler bubbleHandler) {
        this.bubbleHandler = bubbleHandler;
    }

    public final void clearBubbleHandler() {
        this.bubbleHandler = null;
    }
}
