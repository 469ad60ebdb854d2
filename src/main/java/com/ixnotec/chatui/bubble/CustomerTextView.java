/*
 * Sets up a customer bubble's text view in its constructor. It reads the chatTextView attributes,
 * adds an optional icon on the left, then gives the text the same padding on every side.
 */
package com.ixnotec.chatui.bubble;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ixnotec.chat.R;

public class CustomerTextView extends AppCompatTextView {


    /**
     * @param context
     *            Context passed from system.
     * @param attrs
     *            Attributes from the layout
     */
    public CustomerTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = getContext().obtainStyledAttributes(attrs,
        		R.styleable.chatTextView);
        // The shared showBubbleIcons flag must be true before the customerIcon attribute is even
        // consulted.
        final boolean isFound = this.getResources().getBoolean(R.bool.showBubbleIcons);
            if (isFound) {
                int drawableId;
                boolean enableIcon = false;

                    // A missing customerIcon resolves to -1, which leaves the view without an
                    // icon.
                    drawableId = a.getResourceId(
                            R.styleable.chatTextView_customerIcon, -1);
                    enableIcon = drawableId != -1;

                if (enableIcon) {
                    final Drawable drawable = this.getResources().getDrawable(drawableId);
                    this.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    this.setCompoundDrawablePadding((int) (this.getResources().getDimension(R.dimen.customerIconPadding)));
                }
            }

        // Applied last, this overrides whatever padding the layout declared; each dimension is
        // cast down to whole pixels.
        this.setPadding((int) (this.getResources().getDimension(R.dimen.customerTextPadding)),
                (int) (this.getResources().getDimension(R.dimen.customerTextPadding)),
                (int) (this.getResources().getDimension(R.dimen.customerTextPadding)),
                (int) (this.getResources().getDimension(R.dimen.customerTextPadding)));

        // Releases the styled attributes once every value has been read from them.
        a.recycle();
    }


}
