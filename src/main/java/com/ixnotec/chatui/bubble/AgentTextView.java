/*
 * Configures an agent bubble's text view entirely in its constructor. It reads the chatTextView
 * styled attributes, may place an icon at the left edge, and then applies one uniform padding to
 * all four sides.
 */
package com.ixnotec.chatui.bubble;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ixnotec.chat.R;

public class AgentTextView extends AppCompatTextView {
	  
	  
	   /**
     * @param context
     *            Context passed from system.
     * @param attrs
     *            Attributes from the layout
     */
    public AgentTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = getContext().obtainStyledAttributes(attrs,
        		R.styleable.chatTextView);
        // Icons need this resource flag as well as the layout attribute; when the flag is false,
        // the agentIcon attribute is never read.
        final boolean isFound = this.getResources().getBoolean(R.bool.showBubbleIcons);
            if (isFound) {
                int drawableId;
                boolean enableIcon = false;

                    // -1 marks an absent attribute, so only a real drawable resource turns the
                    // icon on.
                    drawableId = a.getResourceId(
                    		R.styleable.chatTextView_agentIcon, -1);
                    enableIcon = drawableId != -1;

                if (enableIcon) {
                    final Drawable drawable = this.getResources().getDrawable(drawableId);
                    this.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    this.setCompoundDrawablePadding((int) (this.getResources().getDimension(R.dimen.agentIconPadding)));
                }
            }
        // This runs after the icon step and replaces any padding declared in the layout XML; the
        // float dimension is truncated, so 8.75px becomes 8.
        this.setPadding((int) (this.getResources().getDimension(R.dimen.agentTextPadding)),
                (int) (this.getResources().getDimension(R.dimen.agentTextPadding)),
                (int) (this.getResources().getDimension(R.dimen.agentTextPadding)),
                (int) (this.getResources().getDimension(R.dimen.agentTextPadding)));
        a.recycle();
    }
    
}
