/*
 * Draws a direct debit dial whose needle is a RotateDrawable layer and whose face is one of three
 * colour layers. setPlanStatus picks the needle level and face colour for a plan status, then
 * starts a DialAnimation that moves the needle and cross-fades from the old face to the new one.
 * The animation also steps an integer value and reports it to an optional DialListener.
 * onFinishInflate must run first, because it loads the layers and sets the ON_TARGET starting
 * state that setPlanStatus assumes.
 */
package com.lantenex.android.britishgas.dd;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.svc.DirectDebitSvc;
import com.lantenex.android.britishgas.testing.TestLog;

public class DirectDebitDial extends ImageView {
    private RotateDrawable topDial;
    private BitmapDrawable greenDial;
    private BitmapDrawable amberDial;
    private BitmapDrawable redDial;
    private DirectDebitSvc.DirectDebitPlanStatus planStatus;
    private int level = 0;
    private Animation animation;

    public DirectDebitDial(Context context) {
        super(context);
    }

    public DirectDebitDial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DirectDebitDial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both branches load the same layered drawable; the newer branch passes a null theme to the
     * two-argument getDrawable.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayerDrawable sliderDrawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            sliderDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.dd_layered_dial, null);
            topDial = (RotateDrawable)sliderDrawable.findDrawableByLayerId(R.id.topDial);
            redDial = (BitmapDrawable)sliderDrawable.findDrawableByLayerId(R.id.dialFrontRed);
            amberDial = (BitmapDrawable)sliderDrawable.findDrawableByLayerId(R.id.dialFrontAmber);
            greenDial = (BitmapDrawable)sliderDrawable.findDrawableByLayerId(R.id.dialFrontGreen);
            setImageDrawable(sliderDrawable);
        } else {
            sliderDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.dd_layered_dial);
            topDial = (RotateDrawable)sliderDrawable.findDrawableByLayerId(R.id.topDial);
            redDial = (BitmapDrawable)sliderDrawable.findDrawableByLayerId(R.id.dialFrontRed);
            amberDial = (BitmapDrawable)sliderDrawable.findDrawableByLayerId(R.id.dialFrontAmber);
            greenDial = (BitmapDrawable)sliderDrawable.findDrawableByLayerId(R.id.dialFrontGreen);
            setImageDrawable(sliderDrawable);
        }
        // Starting as ON_TARGET with only the green face opaque matches the face that
        // setPlanStatus treats as current for that status.
        planStatus = DirectDebitSvc.DirectDebitPlanStatus.ON_TARGET;
        redDial.setAlpha(0);
        amberDial.setAlpha(0);
    }

    public final class DialAnimation extends Animation {
        private int startLevel;
        private int endLevel;
        private int levelRange;
        private BitmapDrawable currentDrawable;
        private BitmapDrawable targetDrawable;
        private int startValue;
        private int endValue;
        private DirectDebitSvc.DirectDebitPlanStatus targetStatus;

        /**
         * Dial rotation animation.
         * @param from start level
         * @param to end level
         * @param current current colour dial
         * @param target target colour dial
         * @param s start value
         * @param e end value
         * @param status status to animate to
         */
        public DialAnimation(int from, int to, BitmapDrawable current, BitmapDrawable target, int s, int e,
                DirectDebitSvc.DirectDebitPlanStatus status) {
            // The needle moves over levelRange = to - from, for example from 0 to 5000 gives a
            // range of 5000.
            startLevel = from;
            endLevel = to;
            levelRange = endLevel - startLevel;
            targetDrawable = target;
            currentDrawable = current;
            startValue = s;
            endValue = e;
            targetStatus = status;
            TestLog.debug("DirectDebitDial", String.format("ANIMATE start %d end %d range %d ",
                    from, to, levelRange));
        }

        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The needle is interpolated linearly, so with the range of 5000 at time 0.5 it sits
            // at level 2500.
            double newLevel = startLevel + (levelRange * interpolatedTime);
            topDial.setLevel((int)newLevel);
            int newValue = startValue + (int)((endValue - startValue) * interpolatedTime);
            // The shared level field follows the animation, so an interrupted animation leaves it
            // at the last value shown.
            level = newValue;
            if (listener != null) {
                final int notifyLevel = newValue;
                // The listener call is posted to the view's message queue rather than made inside
                // the transformation pass.
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLevelChanged(notifyLevel);
                    }
                });
            }

            if (targetDrawable != currentDrawable) {
                int alpha = (int)(interpolatedTime * 255);
                // The overshoot interpolator drives time below 0 and above 1, for example 1.1
                // gives alpha 280, so out-of-range alphas are skipped and the last in-range fade
                // stays in place.
                if (alpha > 255 || alpha < 0) {
                } else {
                    targetDrawable.setAlpha(alpha);
                    currentDrawable.setAlpha(255 - alpha);
                }
            }
        }
    }

    public interface DialListener {
        /**
         * Animation Listener.
         * @param newLevel int
         */
        void onLevelChanged(int newLevel);
    }

    DialListener listener;

    public final void setListener(DialListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a 3000 ms animation, after a 300 ms delay, from the needle's present level and the
     * last value toward the new status and value.
     */
    public final void setPlanStatus(DirectDebitSvc.DirectDebitPlanStatus status, int level) {
        int topLevel = 0;
        BitmapDrawable target = null;
        BitmapDrawable current = null;
        // Credit statuses drive the needle to positive levels and debt statuses to negative ones,
        // with the green, amber or red face chosen by severity.
        switch (status) {
        case EXTREME_CREDIT:
            topLevel = 10000;
            target = greenDial;
            break;
        case SLIGHT_CREDIT:
            topLevel = 5000;
            target = greenDial;
            break;
        case EXTREME_DEBT:
            topLevel = -10000;
            target = redDial;
            break;
        case SLIGHT_DEBT:
            topLevel = -5000;
            target = amberDial;
            break;
        case ON_TARGET:
            topLevel = 0;
            target = greenDial;
        default:
        }
        // The face to fade from comes from the previous status, with every credit status and
        // ON_TARGET using green.
        switch (planStatus) {
        case EXTREME_CREDIT:
        case SLIGHT_CREDIT:
        case ON_TARGET:
            current = greenDial;
            break;
        case EXTREME_DEBT:
            current = redDial;
            break;
        case SLIGHT_DEBT:
            current = amberDial;
            break;
        default:
        }
        // Only the face being faded from stays visible, so an interrupted fade leaves no partial face.
        redDial.setAlpha(0);
        amberDial.setAlpha(0);
        greenDial.setAlpha(0);
        current.setAlpha(255);
        TestLog.debug("DirectDebitDial", String.format("Switching btween ]%s[ and ]%s[", planStatus, status));
        // Starting from the needle's present level lets a new call continue from wherever an
        // earlier animation stopped.
        int start = topDial.getLevel();
        animation = new DialAnimation(start, topLevel, current, target, this.level, level, status);
        animation.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
        animation.setDuration(3000);
        animation.setStartOffset(300);
        startAnimation(animation);
        // Status and value are stored straight away, so the next call fades from this status even
        // if this animation has not finished.
        planStatus = status;
        this.level = level;
    }
}
