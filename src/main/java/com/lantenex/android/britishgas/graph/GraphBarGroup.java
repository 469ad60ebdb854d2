package com.lantenex.android.britishgas.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;

/**
 * A combined bar and label view for use with the energy graphing library.
 */
public class GraphBarGroup extends LinearLayout {

    private ViewGroup barGroup;
    private GraphBar primaryBar;
    private GraphBar secondaryBar;
    private String label;
    private LinearLayout.LayoutParams barParams;

    public GraphBarGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets up the bar group parameters and label.
     *
     * @param primary         the first bar to add
     * @param secondary       the second bar to add (optional)
     * @param pLabel          the label for the bar group
     * @param barHorizMargins amount of space to put between bars
     * @param horzMargins     amount of space on each side of the bar group
     */
    public final void bind(GraphBar primary,
                           GraphBar secondary,
                           String pLabel,
                           int barHorizMargins,
                           int horzMargins) {
        // bind must run after inflation, because the layout has to hold views with ids barGroup
        // and label.
        barGroup = findViewById(R.id.barGroup);

        // Set up the class variables
        primaryBar = primary;
        secondaryBar = secondary;
        label = pLabel;

        // Make evenly-weighted layout parameters with the given margins
        barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        // Both bars share these params with weight 1, so two bars split the width evenly and a
        // lone bar takes all of it.
        barParams.setMargins(barHorizMargins, 0, barHorizMargins, 0);

        // Set the margins around the entire bar group as necessary
        barGroup.setPadding(horzMargins, 0, horzMargins,0);

        // Initialise the bars
        if (primaryBar != null) {
            barGroup.addView(primaryBar, barParams);
        }
        if (secondaryBar != null) {
            barGroup.addView(secondaryBar, barParams);
        }

        // Set the text label
        TextView labelView = findViewById(R.id.label);
        labelView.setText(label);
    }

    /**
     * Set the progress of this bar group and redraw as appropriate.
     *
     * @param progress animation progress such that 0 = no animation, 1 = full animation.
     */
    public final void setProgress(float progress) {
        // The secondary bar is optional, so each bar is checked before scaling.
        if (primaryBar != null) {
            primaryBar.setScale(progress);
        }
        if (secondaryBar != null) {
            secondaryBar.setScale(progress);
        }
        invalidate();
    }

    public final double getMaxValue() {
        // The 1.0 floor applies only when there is no primary bar. A primary value below 1, such
        // as 0.4, replaces it. The container's own maximum still starts at 1.0.
        double maxval = 1.0;

        if (primaryBar != null) {
            maxval = primaryBar.getValue();
        }

        if (secondaryBar != null &&
                secondaryBar.getValue() > maxval) {
            maxval = secondaryBar.getValue();
        }

        return maxval;
    }

    public final GraphBar getPrimaryBar() {
        return primaryBar;
    }

    public final GraphBar getSecondaryBar() {
        return secondaryBar;
    }
}
