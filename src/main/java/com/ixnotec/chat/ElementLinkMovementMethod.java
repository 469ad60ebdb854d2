/*
 * Routes taps on links in chat text views, and on tagged buttons, to one registered click listener
 * through a single shared movement method. Touch handling finds the ElementURLSpan under the
 * finger and, on release, passes its attributes to the listener. Buttons carry an attribute map as
 * their tag, which TagClickListener turns into ElementAttributes with the button text as the
 * element text. Links whose href does not start with "http" also notify the messaging instance's
 * link click listeners.
 */
package com.ixnotec.chat;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnotec.chat.span.ElementAttributes;
import com.ixnotec.chat.span.ElementURLSpan;

import java.util.Map;

public final class ElementLinkMovementMethod extends LinkMovementMethod {
	/**
	 * Singleton instance.
	 */
	private static ElementLinkMovementMethod instance;

	/**
	 * Private constructor.
	 */
	private ElementLinkMovementMethod() {
	}

	private ElementClickListener listener;

	/**
	 * Returns singleton instance.
	 * 
	 * @return Singleton instance.
	 */
	public static ElementLinkMovementMethod sharedInstance() {
		// The instance is created on the first call, and later calls return the same object, so a
		// listener set through one caller is shared by all callers.
		if (instance == null) {
			instance = new ElementLinkMovementMethod();
		}
		return instance;
	}

	@Override
	public final boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {

		// Without buffer and event, the span to click is taken from the view's tag.
		if (buffer == null && event == null) {
			// A caller can fire a click directly by putting the span in the view's tag and passing
			// a null buffer and event. The tag is then cleared.
			dispatchSpanClick((ElementURLSpan) widget.getTag());
			widget.setTag(null);
			return true;
		}

		final int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts the touch point from view coordinates to text layout coordinates by
			// removing padding and adding the scroll offset.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off,
					ClickableSpan.class);

			if (link != null && link.length != 0) {
				// Down events on a link are consumed to keep the gesture, but only the up event
				// fires the click.
				if(action == MotionEvent.ACTION_UP && link[0] instanceof ElementURLSpan) {
	                ElementURLSpan span = (ElementURLSpan)link[0];
	                
	                if(span != null){
	                   dispatchSpanClick(span);
	                }
				}

				Selection.removeSelection(buffer);
				return true;
			}
			return action == MotionEvent.ACTION_DOWN;
		}

		Selection.removeSelection(buffer);
		return super.onTouchEvent(widget, buffer, event);
	}

	private void dispatchSpanClick(ElementURLSpan span) {
		ElementAttributes a = span.getAttributes();
		if(listener != null) {
			listener.onClick(a);
		}
		if(! (a.getAttribute("href").startsWith("http") || a.getAttribute("href").startsWith("https")) ) {
		  NuanMessaging.getInstance().notifyLinkClickListeners();
		}
	}

	public final void setOnElementClickListener(ElementClickListener l) {
		listener = l;
	}

	private TagClickListener tagClickListener = new TagClickListener();

	public final class TagClickListener implements View.OnClickListener {

		TagClickListener() {
		}

		@Override
		public final void onClick(View v) {
			// Nothing is reported when no listener is set or the button has no tag.
			if (listener != null && v.getTag() != null) {
				final Map<String, String> attrs = (Map<String, String>) v
						.getTag();
				final ElementAttributes fAttrs = new ElementAttributes();
				for (String key : attrs.keySet()) {
					fAttrs.setAttribute(key, attrs.get(key));
				}
				fAttrs.setText(((Button) v).getText().toString());
				listener.onClick(fAttrs);
			}
		}
	}

	public final TagClickListener getTagClickListener() {
		return tagClickListener;
	}
	
	public interface ElementClickListener{
		void onClick(ElementAttributes span);
	}
}
