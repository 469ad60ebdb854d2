/*
 * A shared LinkMovementMethod that, while NuanMessaging has a link click handler, catches the
 * release of a touch on a URLSpan with a non-empty URL. It passes that URL to the registered
 * OnUrlClickListener and does not hand the event to LinkMovementMethod. To find the span, it maps
 * touch coordinates to a text offset through the widget's Layout; every other touch goes to
 * LinkMovementMethod.
 */
package com.ixnotec.chatui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixnotec.chat.NuanMessaging;

public final class UrlClickMovementMethod extends LinkMovementMethod {
    /**
     * Created on first call and shared afterwards, so all users share the single listener set
     * through setOnUrlClickListener.
     */
    public static UrlClickMovementMethod getInstance() {
        if (instance == null)
            instance = new UrlClickMovementMethod();

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP && NuanMessaging.getInstance().getLinkClickHandler() != null) {
            int x = (int)event.getX();
            int y = (int)event.getY();

            // Moves the touch into layout coordinates by removing padding and adding scroll. For
            // example, y 120 with top padding 20 and scrollY 300 gives 400.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Finds the clickable spans that cover the touched character offset.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link == null || link.length == 0)
                return super.onTouchEvent(widget, buffer, event);

            String url = "";

            if (action == MotionEvent.ACTION_UP &&
                    link[0] instanceof URLSpan) {
                url = ((URLSpan)link[0]).getURL();

                // A null or empty URL falls through, clearing the selection and going to
                // LinkMovementMethod.
                if (url != null && url.isEmpty() == false) {

                    if (urlClickListener != null)
                        urlClickListener.onClick(url);

                    // Returning false without calling super keeps LinkMovementMethod from opening
                    // the link, even when no listener is set.
                    return false;
                }
            }

            Selection.removeSelection(buffer);
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    public interface OnUrlClickListener {
        void onClick(String url);
    }

    public final void setOnUrlClickListener(OnUrlClickListener urlClickListener) {
        this.urlClickListener = urlClickListener;
    }

    private OnUrlClickListener urlClickListener;

    private static UrlClickMovementMethod instance; // Singleton aka single instance
}
