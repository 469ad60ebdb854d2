package com.lantenex.android.britishgas.accounts.consumption;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.R;

/**
 * Dial image whose needle layer (topDial) turns by drawable level. A click animates the needle and
 * the kWh and cost figures from zero to their targets.
 */
public class DialView extends ImageView
{

  /**
   * This will hold our density value used to scale text for the
   * correct screen density.
   */
  float density = 0.0f;
  private int minValue = 0;
  private int targetValue = 0;
  private int targetCost = 0;
  private int maxValue = 0;
  private int currentValue = 0;
  private int currentCost = 0;

  /**
   * These values hold ratios for where the text shall be placed on the Y axis. Each
   * ratio states the ratio of the y axis for it to start.
   */
  private float valueTextRatio = 0.61f;
  private float costTextRatio = 0.69f;
  private float rangeTextRatio = 0.81f;

  /**
   * This value sets the baseline font size factor before it is scaled by the screen density.
   * Normal medium density devices will scale this value by a factor of 1 and end up with
   * font size 15.
   */
  private int textSizeFactor = 15;
  private Paint paint = new Paint(android.graphics.Paint.LINEAR_TEXT_FLAG);

  public DialView(Context context)
  {
    super(context);
  }
  public DialView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  public DialView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  /**
   * Values are truncated toward zero, e.g. 12.9 becomes 12.
   */
  public final void setMinValue(double v)
  {
    this.minValue = (int) v;
  }
  public final void setTargetValue(double v)
  {
    this.targetValue = (int) v;
  }
  public final void setTargetCost(double v)
  {
    this.targetCost = (int) v;
  }
  public final void setMaxValue(double v)
  {
    this.maxValue = (int) v;
  }
  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    int vwidth = getWidth();
    int vheight = getHeight();
    // Integer division puts the min label at one eighth and the max label at seven eighths of the
    // width. For a width of 405 these are 50 and 350.
    float range_padding = vwidth / 8;
    paint.setAntiAlias(true);
    // density stays 0 until onFinishInflate reads the display metrics. At density 2.0 the text is
    // 30 px.
    paint.setTextSize(textSizeFactor * density);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(Color.DKGRAY);
    final String current_value = this.currentValue + " kWh";
    canvas.drawText(current_value, vwidth / 2, this.valueTextRatio * vheight, paint);
    paint.setColor(Color.BLACK);
    final String current_cost =
        getResources().getString(R.string.comparison_result_currency_symbol) + this.currentCost;
    canvas.drawText(current_cost, vwidth / 2, this.costTextRatio * vheight, paint);
    paint.setColor(Color.GRAY);
    canvas.drawText(this.minValue + " kWh", range_padding, this.rangeTextRatio * vheight,
        paint);
    canvas.drawText(this.maxValue + " kWh", range_padding * 7, this.rangeTextRatio * vheight,
        paint);
  }
  /**
   * After the view is inflated we take the correct reference to the needle and configure.
   */
  @SuppressLint("NewApi")
  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    this.setScaleType(ScaleType.CENTER_INSIDE);
    this.setAdjustViewBounds(true);
    LayerDrawable layeredDrawable;
    // From API 22 the theme-aware getDrawable overload is used. Both branches must load the same
    // layer list and topDial id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
    {
      layeredDrawable =
          (LayerDrawable)getResources().getDrawable(R.drawable.layered_dial, null);
      this.setImageDrawable(layeredDrawable);
      this.needle = (RotateDrawable) layeredDrawable.findDrawableByLayerId(R.id.topDial);
    }
    else
    {
     layeredDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.layered_dial);
     this.setImageDrawable(layeredDrawable);
     this.needle = (RotateDrawable) layeredDrawable.findDrawableByLayerId(R.id.topDial);
    }
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) (this.getContext().getSystemService(Context.WINDOW_SERVICE)))
    .getDefaultDisplay().getMetrics(metrics);
    // Screen density scales textSizeFactor in onDraw.
    this.density = metrics.density;
    c.a(this,new OnClickListener()
    {
      @Override
      public void onClick(final View view)
      {
        targetToAnimate();
      }
    });
    // Clicking replays the animation from zero each time.
    this.setClickable(true);
    requestLayout();
  }

  public final void targetToAnimate()
  {
    // animate the needle level from '0' to the target value's position
    // level takes it from 0 to 10000 (10000 = max), so the target level is
    // the target's share of the range between min and max *10000

    double maxLevel = this.maxValue - this.minValue;
    // The level runs 0–10000 across min to max. For min 0, max 400 and target 100: 100 * 10000 /
    // 400 = 2500, a quarter turn of the range.
    double currentLevel = (this.targetValue - this.minValue) * 10000; // scale between max and min values
    double targetLevel = (currentLevel/maxLevel);

    Animation animation = new LevelAnimation((int) (targetLevel));
    // Tension 1.9 makes the needle pass the target and settle back within 2000 ms. Because the
    // figures also scale with interpolatedTime, they briefly exceed their targets too.
    animation.setInterpolator(new OvershootInterpolator(1.9f));
    animation.setDuration(2000);
    this.startAnimation(animation);
  }

  public final class LevelAnimation extends Animation
  {

    private int targetLevel;

    public LevelAnimation(final int targetLevelParam)
    {
      this.targetLevel = targetLevelParam;
    }

    /**@see android.view.animation.Animation#applyTransformation(float, android.view.animation.Transformation)*/
    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t)
    {
      super.applyTransformation(interpolatedTime, t);
      // The level grows with interpolated time. At 0.5 of a 2500 target it is 1250.
      double level = this.targetLevel * interpolatedTime;
      if (DialView.this.needle != null)
      {
        DialView.this.needle.setLevel((int) level);
      }
      // onDraw prints these values on the next redraw.
      DialView.this.currentValue = (int) (targetValue * interpolatedTime);
      DialView.this.currentCost = (int) (targetCost * interpolatedTime);
    }
  }
  RotateDrawable needle;
}
