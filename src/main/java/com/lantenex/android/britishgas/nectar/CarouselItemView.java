/*
 * Builds one carousel page. The constructor inflates carousel_item_layout, fills its date,
 * description and points text views with the given strings, and adds the inflated view as this
 * layout's only child. Values are shown exactly as passed, so any formatting belongs to the
 * caller.
 */
package com.lantenex.android.britishgas.nectar;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;

/**
 * The class for a carousel item view
 *
 */
public final class CarouselItemView extends RelativeLayout {
    private TextView dateView;
    private TextView descriptionView;
    private TextView pointsView;

    /**
     *
     * @param activity
     *            {@link Activity}
     * @param description
     *            String
     * @param date
     *            String
     * @param points
     *            String
     */
    public CarouselItemView(final Activity activity, final String description, final String date, final String points) {
        super(activity);
        // With a null root, the layout params on the inflated root are not applied. addView at the
        // end attaches the row with this RelativeLayout's default params instead.
        View rowView = activity.getLayoutInflater().inflate(R.layout.carousel_item_layout, null, false);

        dateView = (TextView) rowView.findViewById(R.id.carouselDate);
        descriptionView = (TextView) rowView.findViewById(R.id.carouselDescription);
        pointsView = (TextView) rowView.findViewById(R.id.carouselPoints);

        dateView.setText(date);
        descriptionView.setText(description);
        pointsView.setText(points);

        addView(rowView);
    }
}
