/*
 * Row of step bubbles: one view per earlier step, one current-step view, then one per remaining
 * step, rebuilt in full whenever the step or the count changes. Both values start from the
 * android-namespace attribute "1" in XML, so this view needs a non-null AttributeSet.
 */
package com.lantenex.android.britishgas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;

public class BubbleTracker extends LinearLayout {
    private int stepCount;
    public static String androidNamespace = "http://schemas.android.com/apk/res/android";
    private int     currentStep;
    private LayoutInflater inflater;

    public BubbleTracker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TestLog.debug("Bubble Tracker", " Bubble Tracker ");
        inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both reads use the same attribute; when it is absent currentStep is 1 and stepCount 3,
        // giving current, other, other.
        currentStep = attrs.getAttributeIntValue(androidNamespace, "1", 1);
        stepCount = attrs.getAttributeIntValue(androidNamespace, "1", 3);
        rebuildSteps();
    }

    /**
     * For currentStep 2 and stepCount 4 this adds one other-step view, the current view, then two
     * other-step views: four children. When currentStep exceeds stepCount the trailing loop adds
     * nothing.
     */
    private void rebuildSteps() {
        removeAllViewsInLayout();
        int i;
        TextView v;
        for (i = 1; i < currentStep; i++) {
            // Inflated without attaching so the parent's layout params apply, then added
            // explicitly.
            v = (TextView) inflater.inflate(R.layout.cc_btracker_another_step, this, false);
            addView(v);
        }

        v = (TextView) inflater.inflate(R.layout.cc_btracker_current_step, this, false);
        addView(v);

        if (currentStep != stepCount) {
            for (i = currentStep + 1; i <= stepCount; i++) {
                v = (TextView) inflater.inflate(R.layout.cc_btracker_another_step, this, false);
                addView(v);
            }
        }
    }

    /**
     * Each setter rebuilds at once, so setting both rebuilds twice.
     */
    public final void setCurrentStep(int argCurrentStep) {
        currentStep = argCurrentStep;
        rebuildSteps();
    }

    public final void setStepCount(int argStepCount) {
        stepCount = argStepCount;
        rebuildSteps();
    }
}
