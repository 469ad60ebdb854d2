/*
 * Pull-up handle that returns to the home screen: the slider is snapshotted on touch and dragged
 * with an image of the home screen trailing beneath it, then either bounces back or slides up and
 * finishes the activity with RESULT_RETURN_HOME. Touches on the home text view go through onTouch,
 * which feeds a GestureDetector for taps and flings and handles release itself; onDraw paints
 * according to the handlePressed, settling, closeAnimating and finishPending flags set along the
 * way. Closing uses SlideAnimation to drive animatedY, bouncing back uses a TranslateAnimation,
 * and onAnimationEnd either posts the exit or restores the slider. The home bitmaps and handle
 * offset are static and shared by every instance, and the context must be a BritishGasBaseActivity
 * because several methods cast it.
 */
package com.lantenex.android.britishgas.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;

public class HomeHandleView extends LinearLayout implements GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Set through the static setters before drawing; onDraw falls back to the other orientation's
     * bitmap when one is null.
     */
    private static Bitmap portraitBitmap;
    private static Bitmap landscapeBitmap;

    // This is the Home Screen Background.
    private static Bitmap currentBitmap;
    // Snapshot of the slider view, drawn while the handle moves
    private Bitmap handleBitmap;

    private TextView homeView;
    private View sliderView;
    /**
     * True from a press until release or an animation starts; while set, onDraw follows the
     * finger.
     */
    private boolean handlePressed = false;
    /**
     * True during the bounce-back, when the handle is drawn at the top of the translated view.
     */
    private boolean settling = false;
    private boolean closing = false;
    /**
     * Set once a close animation ends, so the fully raised home image stays drawn until the posted
     * exit runs.
     */
    private boolean finishPending = false;
    private boolean closeAnimating = false;
    private boolean highlighted = false;
    /**
     * Current Y of the closing slide, written each frame by SlideAnimation.
     */
    private int animatedY = 0;
    /**
     * Raw screen Y of the latest touch, compared with view and bitmap heights in pixels.
     */
    private int touchY;
    private GestureDetector gestureDetector;
    /**
     * Duration for the next animation; onFling may shorten it and each animation start sets it
     * back to 800.
     */
    private int animDuration = 800;

    // offset of top of homebmp to top of handle
    private static int handleOffset;

    /**
     * Neither constructor binds children; that happens in onFinishInflate, so this view works only
     * when inflated with children home and slider.
     */
    public HomeHandleView(Context context) {
        super(context);
    }

    public HomeHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setPortraitBitmap(Bitmap b) {
        portraitBitmap = b;
    }
    public static void setLandscapeBitmap(Bitmap b) {
        landscapeBitmap = b;
    }
    public static void setHandleOffset(int i) {
        handleOffset = i;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // select the home screen bitmap for the current orientation.
        int orientation = getResources().getConfiguration().orientation;
        // currentBitmap is reassigned on every draw, so after a rotation the next frame uses the
        // other image.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            currentBitmap = (landscapeBitmap == null) ? portraitBitmap : landscapeBitmap;
        } else {
            currentBitmap = (portraitBitmap == null) ? landscapeBitmap : portraitBitmap;
        }

        Paint p = null;
        // The highlight tints only the handle snapshot with ButtonPressedMiddle using SRC_ATOP,
        // which leaves transparent pixels clear; the home image is always drawn without paint.
        if(highlighted) {
            p = new Paint();
            PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(getResources().getColor(R.color.ButtonPressedMiddle), PorterDuff.Mode.SRC_ATOP);
            p.setColorFilter(filter);
        }

        // Branch order matters: an active drag wins over settling, which wins over closing and
        // then the pending finish.
        if (handlePressed && handleBitmap != null && currentBitmap != null) {

            // Finger below the home image's height: the handle rests at the bottom of the view.
            if (touchY > currentBitmap. getHeight()) {
                canvas.drawBitmap(handleBitmap, 0, getHeight() - handleBitmap.getHeight(), p);
            }
            else if ((touchY - 2 * handleBitmap.getHeight() + handleOffset) > 0) {
                int dragY = touchY - handleBitmap.getHeight();
                bringToFront();
                canvas.drawBitmap(handleBitmap, 0, dragY - handleBitmap.getHeight(), p);
                canvas.drawBitmap(currentBitmap, 0, dragY - handleOffset, null);
            }
            else {
                // Near the top the image is pinned fully raised, its first handleOffset pixels
                // above the view.
                canvas.drawBitmap(currentBitmap, 0, -handleOffset, null);
            }

        } else if (settling && handleBitmap != null && currentBitmap != null && !closeAnimating) {
            // Drawn at the view's own origin because the TranslateAnimation moves the whole view.
            canvas.drawBitmap(handleBitmap, 0, 0, p);
            canvas.drawBitmap(currentBitmap, 0, handleBitmap.getHeight() - handleOffset, null);

        } else if (closeAnimating && handleBitmap != null && currentBitmap != null) {
            // Same geometry as a drag with animatedY in place of touchY; when animatedY reaches
            // the handle height, dragY is 0 and the image sits at -handleOffset, matching the
            // pinned state.
            int dragY = animatedY - handleBitmap.getHeight();
            canvas.drawBitmap(handleBitmap, 0, dragY - handleBitmap.getHeight(), p);
            canvas.drawBitmap(currentBitmap, 0, dragY - handleOffset, null);

        } else if (finishPending && currentBitmap != null) {
            // finish pending
            canvas.drawBitmap(currentBitmap, 0, -handleOffset, null);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Resets all state so a freshly inflated view starts idle.
        animatedY = 0;
        closing = false;
        finishPending = false;
        closeAnimating = false;
        highlighted = false;
        settling  = false;
        handlePressed = false;

        homeView = (TextView) findViewById(R.id.home);
        sliderView = findViewById(R.id.slider);
        // Only the home view receives touches; both ids must exist in the inflated layout.
        homeView.setClickable(true);
        homeView.setOnTouchListener(this);
        // ViewGroups skip onDraw by default; this turns it on so the snapshots get painted.
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(getContext(), this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Recorded before the detector runs so onFling and onSingleTapUp see this event's
        // position.
        touchY = (int) event.getRawY();
        // True only when onFling or onSingleTapUp returned true; the other callbacks return false.
        boolean gestureHandled = gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                highlighted = true;
                // The snapshot taken here is what every later draw and animation uses.
                captureHandleBitmap();
                break;
            case MotionEvent.ACTION_UP:
                highlighted = false;
                if (!settling) {
                    int h = getHeight();
                    // Release in the top third closes the handle after any navigate-away
                    // confirmation: animated while the handle is still visible, immediate
                    // otherwise. A tap or fling already handled above is not closed twice.
                    // Release lower bounces back. Relies on the snapshot taken at ACTION_DOWN.
                    if (touchY < h / 3) {
                        if (!gestureHandled) {
                            closeAfterConfirm();
                        }
                    } else {
                        handlePressed = false;
                        if (!closeAnimating) {
                            animateSlideBack(touchY);
                        }
                    }
                }
                break;
            // ACTION_MOVE lands here; the invalidate below alone redraws the drag at the new
            // touchY.
            default:
                break;
        }
        invalidate();
        // The result comes from this layout's own onTouchEvent; under the listener contract a
        // false return lets homeView handle the event too.
        return super.onTouchEvent(event);
    }

    private void captureHandleBitmap() {
        handlePressed = true;
        // The drawing cache is read only while enabled, and the bitmap built from it is kept after
        // the cache is turned off; the slider is then hidden so only the snapshot shows.
        sliderView.setDrawingCacheEnabled(true);
        handleBitmap = Bitmap.createBitmap(sliderView.getDrawingCache());
        sliderView.setDrawingCacheEnabled(false);
        sliderView.setVisibility(View.GONE);
    }

    /**
     * Slides up from the last touch position; needs handleBitmap from an earlier capture, since
     * animateCloseTo reads its height.
     */
    public final void closeHandle() {
        animateCloseTo(touchY);
        bringToFront();
    }

    private void animateCloseTo(int yCloseTo) {
        // closing tells onAnimationEnd to exit instead of restoring the slider; the drag and
        // settle flags are cleared so onDraw takes the closing branch.
        closing = true;
        bringToFront();
        handlePressed = false;
        settling = false;

        closeAnimating = true;
        // Ends at the handle height, the point where onDraw shows the image fully raised.
        Animation slideAnim = new SlideAnimation(yCloseTo, 0 + handleBitmap.getHeight());
        slideAnim.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationStart(Animation animation) {
                // The header switches to the menu title with the flame shown as the slide starts.
                BritishGasBaseActivity activity = (BritishGasBaseActivity) getContext();
                StandardView standardView = activity.getStandardView();
                standardView.setHeaderTitleRes(R.string.menu_title);
                standardView.setFlameVisible(true);
            }

            public final void onAnimationEnd(Animation animation) {
            }

            public final void onAnimationRepeat(Animation animation) {}
        });

        setAnimation(slideAnim);
        slideAnim.setDuration(animDuration);
        startAnimation(slideAnim);

        // reset to the default of 800 milliseconds
        animDuration = 800;
    }

    @Override
    protected void onAnimationEnd() {
        // Runs when whichever animation was started on this view ends.
        super.onAnimationEnd();

        if (closing) {
            finishPending = true;
            // Posting runs the exit later on the main thread, after this callback and the flag
            // resets below.
            homeView.post(new Runnable() {
                public final void run() {
                    exitActivity();
                }
            });
        } else {
            // After a bounce-back the live slider replaces the snapshot.
            sliderView.setVisibility(View.VISIBLE);
            sliderView.bringToFront();
        }

        settling = false;
        closeAnimating = false;
        // touchY stays 0 until the next touch records it.
        touchY = 0;
        closing = false;
    }

    /**
     * Called by SlideAnimation on each frame.
     */
    public final void setAnimatedY(int y) {
        animatedY = y;
    }

    private void animateSlideBack(int yAt) {
        bringToFront();
        handlePressed = false;
        closeAnimating = false;
        settling = true;
        // With yAt 500, handle height 100 and getBottom 1000, the view is translated from 300 to
        // 900 and bounces at the end.
        int yTo = getBottom();
        // Height 0 when no snapshot exists, so the offsets reduce to yAt and getBottom.
        int handleHeight = (handleBitmap != null) ? handleBitmap.getHeight() : 0;
        TranslateAnimation  anim =
                new TranslateAnimation(0, 0, yAt - 2 * handleHeight, yTo - handleHeight);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationStart(Animation animation) {
                sliderView.bringToFront();
            }

            public final void onAnimationEnd(Animation animation) {}

            public final void onAnimationRepeat(Animation animation) {}
        });

        setAnimation(anim);
        anim.setDuration(animDuration);
        anim.setInterpolator(new BounceInterpolator());
        startAnimation(anim);

        // reset to the default of 800 milliseconds
        animDuration = 800;
    }

    /**
     * Moves nothing itself: each frame it writes an interpolated Y into animatedY and redraws the
     * outer view, which paints the handle at that height.
     */
    public final class SlideAnimation extends Animation {
        private int targetY;
        private double startY;

        public SlideAnimation (int fromY, int toY) {
            targetY = toY;
            startY = fromY;
        }

        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear in interpolatedTime: from 600 to 100, time 0.5 gives 350.
            setAnimatedY((int) (startY + (targetY - startY) * interpolatedTime));
            invalidate();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        // Positive vY is downward and bounces back. Upward faster than 500 px/s closes, with
        // duration scaled by distance over speed: touchY 600 at -1500 px/s gives 400 ms. Slower
        // upward flings are left to the release.
        if (vY > 0) {
            animateSlideBack(touchY);
            return true;
        } else if (vY < -500) {
            animDuration = (int)((touchY / Math.abs(vY)) * 1000);
            closeAfterConfirm();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // This and the other empty callbacks return false, so only taps and flings count as
        // handled in onTouch.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                  float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        // On confirmation, redoes the press at the tap position and closes with animation from
        // there; returning true keeps a release in the top third from closing again.
        runAfterConfirm(new Runnable() {
            public final void run() {
                highlighted = true;
                touchY = (int)e.getRawY();
                captureHandleBitmap();
                invalidate();
                closeHandle();
            }
        });
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * After any navigate-away confirmation, closes the handle while it is still visible, or
     * leaves the screen at once otherwise.
     */
    private void closeAfterConfirm() {
        runAfterConfirm(new Runnable() {
            public final void run() {
                // Same test as the drag branch in onDraw: with handle height 100, offset 20 and
                // touchY 150 the value is -30, so the activity exits without animation.
                if ((touchY - 2 * handleBitmap.getHeight() + handleOffset) > 0) {
                    closeHandle();
                } else {
                    exitActivity();
                }
            }
        });
    }

    private  void runAfterConfirm(final Runnable action) {

        // The cast throws ClassCastException unless the context is a BritishGasBaseActivity.
        BritishGasBaseActivity activity = (BritishGasBaseActivity) getContext();

        // With a warning, the action runs only after Continue, and Cancel just closes the dialog,
        // leaving the view as it is; without one it runs at once on this thread.
        if (activity.shouldWarnOnNavigateAway()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setMessage(R.string.navigate_away_warning);
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int id) {
                    action.run();
                }
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            action.run();
        }
    }

    private void exitActivity() {
        BritishGasBaseActivity activity = (BritishGasBaseActivity) getContext();
        BritishGasBaseActivity.prepareReturnToHome();
        // The result is set before finish so the caller receives RESULT_RETURN_HOME.
        activity.setResult(BritishGasBaseActivity.RESULT_RETURN_HOME);
        activity.finish();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Clears drag and bounce state and shows the live slider again; this callback fires only
        // when the activity handles the configuration change itself.
        super.onConfigurationChanged(newConfig);
        settling = false;
        handlePressed = false;
        sliderView.setVisibility(View.VISIBLE);
    }
}
