/*
 * Shows and removes a dim layer inside the contentX FrameLayout, whose first child is treated as
 * the page and any later child as an overlay. createOverlay builds a full-size dim view that
 * clears all overlays when touched, but it does not attach that view. clearOverlay removes every
 * child after the first and restores the footer and slider that dimFooter darkens and hides.
 */
package com.lantenex.android.britishgas.view.cells;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.util.CommonUtils;

public final class OverlayHelper {

    @SuppressLint("NewApi")
    public static View createOverlay(final Activity activity) {
        FrameLayout fl = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fl.setLayoutParams(lp);
        // The two-argument getColor exists only from API 23, so it is used only when
        // isPreMarshmallow is false. The NewApi suppression covers that branch.
        if (CommonUtils.isPreMarshmallow())
            fl.setBackgroundColor(activity.getResources().getColor(R.color.PreviewBackgroundDim));
        else
            fl.setBackgroundColor(activity.getResources().getColor(R.color.PreviewBackgroundDim, null));

        fl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is consumed only when clearOverlay actually removed something.
                return clearOverlay(activity);
            }
        });

        return fl;
    }

    /** Return true if an overlay has been applied. */
    public static boolean hasExtraContent(Activity activity) {
        FrameLayout c = (FrameLayout) activity.findViewById(R.id.contentX);
        return c.getChildCount() > 1;
    }

    /** Return true if an overlay has been cleared. */
    public static boolean clearOverlay(Activity activity) {
        FrameLayout c = (FrameLayout) activity.findViewById(R.id.contentX);

        // Taken before removing, so the result tells whether any overlay was present.
        boolean changed = hasExtraContent(activity);

        // Removes from the end so the first child stays. With three children, indexes 2 then 1 are
        // removed and true is returned.
        while (c.getChildCount() > 1)
            c.removeViewAt(c.getChildCount() - 1);

        View bar = activity.findViewById(R.id.footerContainer);
        if (bar != null)
            bar.setBackgroundColor(Color.TRANSPARENT);

        View sl = activity.findViewById(R.id.slider);
        if (sl != null)
            sl.setVisibility(View.VISIBLE);

        return changed;
    }

    @SuppressLint("NewApi")
    public static void dimFooter(Activity activity) {
        // The footer and slider are optional, so each is changed only if found.
        View bar = activity.findViewById(R.id.footerContainer);
        if (bar != null) {
            if (CommonUtils.isPreMarshmallow()) {
                bar.setBackgroundColor(activity.getResources().getColor(R.color.PreviewBackgroundDim));
            }
            else
                bar.setBackgroundColor(activity.getResources().getColor(R.color.PreviewBackgroundDim, null));
        }

        View sl = activity.findViewById(R.id.slider);

        if (sl != null)
            sl.setVisibility(View.INVISIBLE);
    }
}
