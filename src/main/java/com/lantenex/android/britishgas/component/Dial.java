/*
 * Vertical wheel picker that draws the selected string in a centred highlight band with its
 * neighbours above and below, and lets the user drag, tap or fling to change the selection. Seven
 * rows around currentItem are rendered as one StaticLayout, shifted by itemOffset for movement of
 * part of a row. Each gesture adds to itemOffset, and whole rows crossed become a new currentItem,
 * which drops the layout so onDraw rebuilds it. Flings and snapping run on a Scroller polled
 * through a Handler, and settle snaps to the nearest row once motion ends. The text paint exists
 * only after setTargetWidth has set a positive width and prepareResources has run.
 */
package com.lantenex.android.britishgas.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.lantenex.android.britishgas.R;

import java.util.List;
import java.util.Vector;

public class Dial extends View {

    private StaticLayout layout;
    private Scroller scroller;
    /**
     * Pixel shift of the rows from rest, positive when content has moved down toward earlier
     * items; whole rows are moved into currentItem except at either end of the list.
     */
    private int itemOffset;
    /**
     * Last scroller Y seen, so the handler can turn the scroller's absolute positions into
     * per-frame deltas.
     */
    private int scrollOffset;

    private GradientDrawable gradientTop;
    private GradientDrawable gradientBottom;
    private GestureDetector gestureDetector;
    private Drawable drawable;
    private TextPaint paint;

    private int textSize;
    private int horizontalPadding;
    private List<String> items;
    /**
     * Measured width in pixels; 0 means not measured yet, which makes onDraw measure first.
     */
    private int textWidth;
    /**
     * Cached row height; 0 until a layout with enough lines exists to compute it.
     */
    private int itemHeight;
    private int currentItem;
    /**
     * Width the text size is fitted to in prepareResources; no paint is created while this is 0.
     */
    private int targetWidth;
    private boolean scrolling;
    private static final int[] GRADIENT_COLORS = { -15658735, 11184810, 11184810 };

    /** Handler message for a running fling/scroll */
    private final int MESSAGE_SCROLL = 0;
    /** Handler message for snapping onto an item */
    private final int MESSAGE_JUSTIFY = 1;

    public Dial(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        textSize = 10;
        horizontalPadding = 10;
        items = new Vector<String>();
		textWidth = 0;
		itemHeight = 0;
        currentItem = 0;
        targetWidth = 0;
		init(context);
	}

	public Dial(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		textSize = 10;
		horizontalPadding = 10;
		items = new Vector<String>();
		textWidth = 0;
		itemHeight = 0;
		currentItem = 0;
		targetWidth = 0;
		init(context);
	}

	public Dial(final Context context) {
		super(context);
		textSize = 10;
		horizontalPadding = 10;
		items = new Vector<String>();
		textWidth = 0;
		itemHeight = 0;
		currentItem = 0;
		targetWidth = 0;
		init(context);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// The layout is null after every selection change, so it is rebuilt here, measuring first
		// if no width is known.
		if (layout == null) {
		    if (textWidth == 0) {
			measureWidth(getWidth(), MeasureSpec.EXACTLY);
		    }
		    else {
		    	updateLayout(textWidth);
		    }
		}

        canvas.save();

        // Shifts the text up by a quarter of the text size, the same amount onMeasure trims from
        // each end of the height.
        final int top = -(textSize / 4);

        canvas.translate(0, top);

		canvas.save();
		canvas.translate(0, -layout.getLineTop(1) + itemOffset);

		paint.setColor(0xff000000);
		paint.drawableState = getDrawableState();

		layout.draw(canvas);

		canvas.restore();

		canvas.restore();

		final int halfHeight = getHeight() / 2;
		final int itemHalfHeight = getItemHeight() / 2;
		// The highlight band is one row tall and centred vertically, where the current item is
		// drawn.
		drawable.setBounds(0, halfHeight - itemHalfHeight, getWidth(), halfHeight + itemHalfHeight);
		drawable.draw(canvas);

		// The fades over the top and bottom fifth of the view are drawn last so they cover the
		// text.
		gradientTop.setBounds(0, 0, getWidth(), getHeight() / 5);
		gradientTop.draw(canvas);

        gradientBottom.setBounds(0, getHeight() - getHeight() / 5, getWidth(), getHeight());
		gradientBottom.draw(canvas);
	}

	/**
	 * Joins items currentItem - 3 through currentItem + 3 with newlines, using a space where the
	 * index falls outside the list, so the layout always has seven lines; for currentItem 0 the
	 * lines are three spaces, then 0, 1, 2, 3.
	 */
	private String buildVisibleText() {
		final StringBuilder builder = new StringBuilder();
        for (int i = currentItem - 3; i <= currentItem + 3; ++i) {
			String s = null;

            if (i >= 0 && i < items.size()) {
                s = items.get(i);
            } else {
                s = " ";
            }

            if (s != null) {
                builder.append(s);
            }

            if (i < currentItem + 3) {
                builder.append("\n");
            }
        }
		return builder.toString();
	}

	@Override
    public boolean isEnabled() {
		return super.isEnabled();
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
	    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        width = measureWidth(width, widthMode);
        if (heightMode != MeasureSpec.EXACTLY) {
            int heightSize = 0;
            if (layout == null) {
                heightSize = 0;
            } else {
                // Five rows tall minus the quarter-text-size shift at each end: with rows 20
                // pixels high and text size 10, 100 - 2 * 2 = 96.
                heightSize = Math.max(getItemHeight() * 5 - (textSize / 4) * 2, getSuggestedMinimumHeight());
            }

            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(heightSize, height);
            } else {
                height = heightSize;
            }
        }

        setMeasuredDimension(width, height);
	}

	/**
	 * Finds the longest item by character count and sets textWidth to its drawn width plus both
	 * paddings and 10 spare pixels; a drawn width of 6 with padding 10 gives 36. An exact spec
	 * keeps the given width, otherwise textWidth is used, never below the suggested minimum.
	 */
	private int measureWidth(final int width, final int mode) {
		prepareResources();
		String st = null;
		for (final String s : items) {
			if (st == null || s.length() > st.length()) {
				st = s;
			}
		}
		textWidth = (int) Math.ceil(Layout.getDesiredWidth(st, paint));
		textWidth += horizontalPadding * 2 + 10;
		int i = mode != MeasureSpec.EXACTLY ? textWidth : width;
		i = Math.max(i, getSuggestedMinimumWidth());
		updateLayout(textWidth);
		return i;
	}

	/**
	 * A new layout is built when none exists or the current one is wider than asked; otherwise the
	 * existing layout is widened in place.
	 */
	private void updateLayout(final int width) {

		if (layout == null || layout.getWidth() > width) {
			layout = new StaticLayout(buildVisibleText(), paint, width, android.text.Layout.Alignment.ALIGN_CENTER,
					1.0F, 0.0F, false);
		}
		else {
			layout.increaseWidthTo(width);
		}
	}

	private int getItemHeight() {
		if (itemHeight != 0) {
			return itemHeight;
		}
		else {
			if (layout != null && layout.getLineCount() > 2) {
				itemHeight = layout.getLineTop(2) - layout.getLineTop(1);
				return itemHeight;
			}
			else {
				return getHeight() / 5;
			}
		}
	}

	/**
	 * Dropping the layout makes the next onDraw rebuild the text around currentItem; itemOffset is
	 * zeroed because it is measured against the old rows.
	 */
	private void resetLayout() {
		layout = null;
		itemOffset = 0;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// A disabled dial still consumes touches but ignores them.
		if (!isEnabled()) {
			return true;
		}
		// An up event the detector did not handle, such as the end of a slow drag, snaps to the
		// nearest row; taps and flings start their own snapping.
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			settle();
		}
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Turns a tap into a drag by the distance from the tap to the centre, so the tapped row
        // moves toward the middle, then snaps. Taps beyond the first or last item are ignored, and
        // a tap less than a row below centre counts as exactly one row below.
        @Override
		public final boolean onSingleTapUp(final MotionEvent e) {
            final int me = getHeight() / 2;
            int y = (int) e.getY();
			if (y < me) {
				// Counts rows from centre to the tapped row: with height 100, rows 20 and a tap at
				// y 15, (50 - 10 - 15) / 20 + 1 = 2, which needs currentItem of at least 2.
				final int i = (me - getItemHeight() / 2 - y) / getItemHeight() + 1;
				if (currentItem - i < 0) {
					return true;
                }
			} else if (y > me) {
                final int j = (y - me) / getItemHeight() + 1;
                // The upper bound is the last index of the current items.
                if (currentItem + j > items.size() - 1) {
                    return true;
                }

				if (Math.abs(me - y) < getItemHeight()) {
					y = me + getItemHeight();
                }
			}

            if (!scrolling) {
                scrolling = true;
            }

            itemOffset += me - y;
            int rowsMoved = itemOffset / getItemHeight();
            int dst = currentItem - rowsMoved;
            if (dst < 0) {
                rowsMoved = currentItem;
                dst = 0;
            } else if (dst >= items.size()) {
                rowsMoved = currentItem - items.size() + 1;
                dst = items.size() - 1;
            }

            final int oldItemOffset = itemOffset;
            if (dst != currentItem) {
                setSelectedIndex(dst);
            } else {
                invalidate();
            }

            itemOffset = oldItemOffset - rowsMoved * getItemHeight();
            if (itemOffset > getHeight()) {
                itemOffset = itemOffset % getHeight() + getHeight();
            }

			settle();
			return true;
		}

        @Override
		public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                        final float distanceY) {
			if (!scrolling) {
                scrolling = true;
            }

			// Moving the finger down gives a negative distanceY and so a positive offset, which
			// moves content toward earlier items.
			itemOffset += (int) -distanceY;

			// Whole rows crossed become a new index: rows 20 high and an offset of 45 give 2 rows,
			// index currentItem - 2 and 5 pixels left over. At the ends the move is clamped: from
			// index 1 the same drag stops at index 0 with offset 25.
			int rowsMoved = itemOffset / getItemHeight();

			int dst = currentItem - rowsMoved;
			if (dst < 0) {
				rowsMoved = currentItem;
				dst = 0;
			}
			else if (dst >= items.size()) {
				rowsMoved = currentItem - items.size() + 1;
				dst = items.size() - 1;
			}

			// setSelectedIndex resets itemOffset to 0, so the offset is saved first and restored
			// minus the rows consumed.
			final int oldItemOffset = itemOffset;
			if (dst != currentItem) {
				setSelectedIndex(dst);
			}
			else {
				invalidate();
			}

			itemOffset = oldItemOffset - rowsMoved * getItemHeight();
			// Offsets larger than the view height are folded into the range from one to two view
			// heights.
			if (itemOffset > getHeight()) {
			    itemOffset = itemOffset % getHeight() + getHeight();
            }
			return true;
		}

        @Override
		public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                        final float velocityY) {
			// Starts the fling from the current row's absolute position plus the partial offset,
			// limited to 0 through items * row height, at half the gesture velocity with the sign
			// flipped so upward flings move to later items.
			scrollOffset = currentItem * getItemHeight() + itemOffset;
			final int maxY = items.size() * getItemHeight();
			final int minY = 0;
			scroller.fling(0, scrollOffset, 0, (int) -velocityY / 2, 0, 0, minY, maxY);
			sendScrollMessage(MESSAGE_SCROLL);
			return true;
		}
	};

	/**
	 * Snaps itemOffset to a row with a 400 ms scroll. Past half a row, with a neighbour in that
	 * direction, it targets the neighbour and overshoots by one pixel so the row division counts
	 * it: rows 20 high and offset 15 give distance 15 - 21 = -6, the handler adds 6, and offset 21
	 * moves to the previous item leaving 1. Otherwise it scrolls back to 0, and a distance of 1 or
	 * less just finishes.
	 */
	private void settle() {
		// Reset because startScroll below begins at Y 0 and the handler measures deltas from this
		// value.
		scrollOffset = 0;
		int distance = itemOffset;
		final int dy = getItemHeight();
        boolean flag = false;

		if (distance > 0) {
			if (currentItem < items.size() && currentItem > 0) {
                flag = true;
            }
		} else {
            if (currentItem < items.size() - 1) {
				flag = true;
            }
        }

		if (flag && Math.abs(distance) > dy / 2.0F) {
			if (distance < 0) {
				distance += dy + 1;
            } else {
				distance -= dy + 1;
            }
		}

        if (Math.abs(distance) > 1) {
            scroller.startScroll(0, 0, 0, distance, 400);
            sendScrollMessage(MESSAGE_JUSTIFY);
		} else {
			finishScroll();
		}
	}

	/**
	 * Out-of-range indexes are ignored; a real change drops the layout and zeroes itemOffset,
	 * which is why the gesture code saves the offset around this call.
	 */
	public final void setSelectedIndex(final int index) {
		if (index < 0 || index >= items.size()) {
			return;
		}
		if (index != currentItem) {
			resetLayout();
			currentItem = index;
            invalidate();
        }
	}

	public final int getSelectedIndex() {
 		return currentItem;
	}

	/**
	 * Each message advances the scroller and applies the change in Y to itemOffset with the same
	 * row logic as onScroll, reversed so that increasing Y means later items. It re-posts itself
	 * until the scroller is done; a finished fling then snaps through settle, while a finished
	 * snap ends through finishScroll.
	 */
	private final Handler scrollHandler = new Handler() {
        @Override
		public final void handleMessage(final Message msg) {
			scroller.computeScrollOffset();
			final int currY = scroller.getCurrY();

			// Scroller Y is absolute, so subtracting the previous value gives this frame's
			// movement.
			int delta = scrollOffset - currY;
			scrollOffset = currY;
            if (delta != 0) {
				itemOffset += delta;
				int rowsMoved = itemOffset / getItemHeight();
				int dst = currentItem - rowsMoved;
				if (dst < 0) {
					rowsMoved = currentItem;
					dst = 0;
                } else if (dst >= items.size()) {
                    rowsMoved = currentItem - items.size() + 1;
                    dst = items.size() - 1;
                }

				final int oldItemOffset = itemOffset;
				if (dst != currentItem) {
					setSelectedIndex(dst);
				} else {
                    invalidate();
                }

				itemOffset = oldItemOffset - rowsMoved * getItemHeight();
				if (itemOffset > getHeight()) {
					itemOffset = itemOffset % getHeight() + getHeight();
                }
			}
			final int delta2 = currY - scroller.getFinalY();
            // Reaching the final Y ends the scroller at once rather than waiting out its duration.
            if (Math.abs(delta2) <= 0) {
                scroller.forceFinished(true);
            }

            if (!scroller.isFinished()) {
                scrollHandler.sendEmptyMessage(msg.what);
            } else if (msg.what == MESSAGE_SCROLL) {
                settle();
            } else {
                finishScroll();
            }
		}
	};

	private void cancelScrollMessages() {
		scrollHandler.removeMessages(MESSAGE_SCROLL);
		scrollHandler.removeMessages(MESSAGE_JUSTIFY);
	}

	private void sendScrollMessage(final int what) {
		// Pending messages of both kinds are removed first so only one scroll loop runs.
		cancelScrollMessages();
		scrollHandler.sendEmptyMessage(what);
	}

	/**
	 * Ends any motion by clearing the flag and dropping the layout and offset, so the dial redraws
	 * at rest on currentItem.
	 */
	final void finishScroll() {
		if (scrolling) {
			scrolling = false;
		}
		resetLayout();
		invalidate();
	}

	/**
	 * Stores the given list itself; currentItem, the measured width and the layout are left as
	 * they are.
	 */
	public final void setItems(final List<String> list) {
		items = list;
	}

	private void init(final Context context) {
		items = new Vector<String>();
        // Digits 0 to 9 are the items until setItems replaces them.
        for (int i = 0; i < 10; ++i) {
			items.add(String.valueOf(i));
        }

		gestureDetector = new GestureDetector(context, gestureListener);
		// With long press off, holding a finger still before dragging keeps delivering scroll
		// events.
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
	}

	private void prepareResources() {

        // The paint is built once, and only after a positive target width is set. Text size is
        // scaled so a "0" plus both paddings fills targetWidth - 10, and padding scales by the
        // same factor: text size 10, a "0" 6 pixels wide, padding 10 and target 62 give a factor
        // of 52 / 26 = 2, so size 20 and padding 20.
        if (paint == null && targetWidth > 0) {
			paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
			paint.setTextSize(textSize);
			float desiredWidth = (float) Math.ceil(Layout.getDesiredWidth("0", paint));
			if (desiredWidth != targetWidth && desiredWidth > 0.0F) {
				final float newSize = (float) (targetWidth - 10) / (desiredWidth + horizontalPadding * 2);
				desiredWidth = textSize * newSize;
				horizontalPadding = (int) (horizontalPadding * newSize);
				paint.setTextSize(desiredWidth);
            }
        }

		if (drawable == null) {
			// Newer SDKs use the overload that takes a theme argument, passed as null here.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				drawable = getContext().getResources().getDrawable(R.drawable.wheel_val, null);
			} else {
				drawable = getContext().getResources().getDrawable(R.drawable.wheel_val);
			}
		}

        if (gradientTop == null) {
            gradientTop = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, GRADIENT_COLORS);
		}

        if (gradientBottom == null) {
            gradientBottom = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP, GRADIENT_COLORS);
		}

		// The background is set again on every measureWidth call.
		setBackgroundResource(R.drawable.wheel_bg);

	}

	public final void setTargetWidth(final int value) {
		targetWidth = value;
	}
}
