package com.lantenex.android.britishgas.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A view which visually represents the "seasons" a particular dataset spans.
 */
public class GraphSeasonBar extends LinearLayout {

    private List<GraphSeason> seasons = new ArrayList<>();
    /**
     * 3 px is used only until onFinishInflate replaces it with 4 dp.
     */
    private int barHeight = 3;

    public GraphSeasonBar(Context context) {
        super(context);
    }

    public GraphSeasonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // The list is also reset here when the view is inflated from a layout. addSeason,
        // layoutSeasons and clearSeasons all need it to exist first.
        seasons = new ArrayList<>();
        barHeight = (int) CommonUtils.dpToPx(4, getContext());
    }

    /**
     * @param seasonsToAdd an array of seasons, usually three (one for each month in the quarter)
     */
    public final void addSeasons(GraphSeason[] seasonsToAdd) {
        for (GraphSeason graphSeason : seasonsToAdd) {
            addSeason(graphSeason);
        }
    }

    /**
     * @param season a period corresponding to one graph bar
     */
    public final void addSeason(GraphSeason season) {
        seasons.add(season);
    }

    /**
     * Display the season graph.
     */
    public final void layoutSeasons() {

        // Remove any existing view
        removeAllViews();

        // Runs of equal seasons merge into one weighted segment. For example, WINTER, WINTER,
        // SPRING gives WINTER with weight 2 and SPRING with weight 1. An empty list adds nothing.
        GraphSeason season = null;

        int weight = 0;

        // Merge adjacent seasons of the same type
        for (int i = 0; i < seasons.size(); i++) {
            GraphSeason currentSeason = seasons.get(i);

            // Set the initial season
            if (i == 0) {
                // On the first pass season equals currentSeason, so the else branch raises weight
                // from 0 to 1.
                season = currentSeason;
            }

            boolean lastRecord = (i == seasons.size() - 1);

            // If this is a different season, then we have found a change in sequence,
            // so let's add the current season's block to the main layout
            if (currentSeason != season) {
                if (season != null) {
                    addSeasonSegment(season, weight);
                }
                // Start a new season
                season = currentSeason;
                weight = 1;
            } else {
                // Add a unit of weight to the current season (contiguous)
                weight++;
            }

            // If this is the last record to iterate over then finish off the layout
            if (lastRecord) {
                // A run is only emitted when the next season differs, so the final run has to be
                // flushed here.
                addSeasonSegment(season, weight);
            }
        }
        // layoutSeasons removes old views but keeps the data, so calling it again redraws the same
        // list without duplicates.
        requestLayout();
    }

    /**
     * Add the visual representation of a run of contiguous equal seasons to the view.
     *
     * @param season represents a season
     * @param weight the number of entries in the run
     */
    @SuppressLint("NewApi")
    private void addSeasonSegment(GraphSeason season, float weight) {

        // Container including icon in a linear layout, so we can vertically align it
        // in relation to the block.
        LinearLayout iconContainer = new LinearLayout(getContext());
        iconContainer.setOrientation(LinearLayout.VERTICAL);
        iconContainer.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // Padding is in raw pixels, not dp.
        iconContainer.setPadding(4,10,4,0);

        // Zero width plus weight makes each segment's width proportional to the number of months
        // in its run.
        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                weight);

        addView(iconContainer,cParams);

        // Season icon view
        ImageView seasonIcon = new ImageView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            seasonIcon.setImageDrawable(getResources().getDrawable(season.getIcon(), null));
        } else {
            //noinspection deprecation
            seasonIcon.setImageDrawable(getResources().getDrawable(season.getIcon()));
        }

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        iconContainer.addView(seasonIcon, iconParams);

        // Main block
        ImageView block = new ImageView(getContext());
        if (CommonUtils.isPreMarshmallow()) {
            //noinspection deprecation
            block.setBackgroundColor(getResources().getColor(season.getColour()));
        } else {
            block.setBackgroundColor(getResources().getColor(season.getColour(), null));
        }

        // Layout for the block
        LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                barHeight
        );

        iconContainer.addView(block, bParams);
    }

    /**
     * Remove all seasons.
     */
    public final void clearSeasons() {

        // This clears both the drawn views and the data; layoutSeasons clears only the views.
        removeAllViews();
        seasons.clear();
    }
}
