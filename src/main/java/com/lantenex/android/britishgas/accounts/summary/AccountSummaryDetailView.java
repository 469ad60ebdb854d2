/*
 * A label, a value and an optional subscript for one line of the account summary, inflated from a
 * layout into this frame. Each setter looks up its TextView by id on every call and does nothing
 * when the view is missing. The value and subscript strings are parsed as HTML. The subscript
 * becomes visible only once text has been set for it.
 */
package com.lantenex.android.britishgas.accounts.summary;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;

public final class AccountSummaryDetailView extends FrameLayout
{

    public AccountSummaryDetailView(Context context)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this frame as the root, so the layout's views become children of this
        // view.
        inflater.inflate(R.layout.account_summary_detail, this);
    }

    public final void setLabel(int ResourceId)
    {
        TextView label = (TextView) findViewById(R.id.label);

        if (label != null)
        {
            label.setText(ResourceId);
        }
    }
    public final TextView getLabelView()
    {
        TextView label = (TextView) findViewById(R.id.label);
        // May return null if the layout has no label view.
        return label;
    }

    public final void setValue(String text)
    {
        TextView value = (TextView) findViewById(R.id.value);

        if (value != null)
        {
            // Tags in the text are rendered as styled text instead of being shown literally.
            value.setText(Html.fromHtml(text));
        }
    }

    public final void setValueNotApplicable()
    {
        TextView value = (TextView) findViewById(R.id.value);

        if (value != null)
        {
            // Shows the fixed not-applicable text in place of a value.
            value.setText(R.string.account_summary_not_applicable);
        }
    }

    public final void setSubScript(String text)
    {
        TextView subscript = (TextView) findViewById(R.id.subScript);

        if (subscript != null)
        {
            subscript.setText(Html.fromHtml(text));
            // The subscript is made visible when text is set, and this class never hides it again.
            subscript.setVisibility(View.VISIBLE);
        }
    }
}
