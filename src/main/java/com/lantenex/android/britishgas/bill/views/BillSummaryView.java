/*
 * A FrameLayout that inflates the bill summary detail layout into itself and offers setters for
 * its label, its value and two subscript text views. Each setter looks up its view by id on every
 * call and does nothing if the layout has no such view.
 */
package com.lantenex.android.britishgas.bill.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;

public final class BillSummaryView extends FrameLayout {

    public BillSummaryView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_bill_summary_detail, this);
    }

    public void setLabel(int resId) {
        TextView label = ((TextView) this.findViewById(R.id.label));
        if (label != null) {
            label.setText(resId);
        }
    }

    public void setLabel(String text) {
        TextView label = ((TextView) this.findViewById(R.id.label));
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * The value and both subscripts are parsed with Html.fromHtml, so markup is rendered and
     * callers must escape literal angle brackets or ampersands.
     */
    public void setValue(String text) {
        TextView value = ((TextView) this.findViewById(R.id.value));
        if (value != null) {
            value.setText(Html.fromHtml(text));
        }
    }

    /**
     * Setting a subscript also makes it visible; nothing in this class hides it again.
     */
    public void setSubScriptRight(String text) {
        TextView subScriptRight = ((TextView) this.findViewById(R.id.subScriptRight));
        if (subScriptRight != null) {
            subScriptRight.setText(Html.fromHtml(text));
            subScriptRight.setVisibility(View.VISIBLE);
        }
    }

    public void setSubScriptLeft(String text) {
        TextView subScriptLeft = ((TextView) this.findViewById(R.id.subScriptLeft));
        if (subScriptLeft != null) {
            subScriptLeft.setText(Html.fromHtml(text));
            subScriptLeft.setVisibility(View.VISIBLE);
        }
    }

}
