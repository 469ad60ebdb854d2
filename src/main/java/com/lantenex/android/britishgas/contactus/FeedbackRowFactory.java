package com.lantenex.android.britishgas.contactus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.view.cells.CellViews;

/**
 * Factory for the "give feedback on Twitter" list row.
 */
public final class FeedbackRowFactory {

    /**
     * Creates a list row showing only the Twitter feedback sub-heading with an arrow.
     * 
     * @param context Context reference of calling activity.
     * @param parent Parent view container.
     * @param textColor Colour applied to the sub-heading text.
     * @return the created row view
     */
    public static View createFeedbackRow(final Context context, final ViewGroup parent, final int textColor) {
        // The cell is built with an empty heading and the Twitter text as sub-heading. The heading
        // is then hidden and the sub-heading text and visibility are set again, so the row shows
        // one line however the cell treats an empty heading.
        final View feedback = CellViews.createCellWithSubHeading(parent, "", context.getString(R.string.options_give_feedback_twitter), null,
                R.drawable.d4_4_2_list_element_arrow);
        final TextView heading = (TextView) feedback.findViewById(R.id.heading);
        heading.setText("");
        heading.setVisibility(View.GONE);

        final TextView subHeading = (TextView) feedback.findViewById(R.id.subHeading);
        subHeading.setVisibility(View.VISIBLE);
        subHeading.setText(context.getString(R.string.options_give_feedback_twitter));
        subHeading.setTextColor(textColor);

        return feedback;
    }
}
