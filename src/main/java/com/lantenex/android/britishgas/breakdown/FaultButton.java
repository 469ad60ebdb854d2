/*
 * Draws one fault as a fixed-size image button with its short description wrapped onto up to two
 * lines near the bottom, and toggles its selection on click. Background images come from
 * ProductImageMapper in the selected, unselected or inactive state. A button built disabled uses
 * the inactive image for both states and cannot be clicked. Each selection change goes to the
 * shared FaultSelection before the background is swapped, and FaultSelection passes it on to its
 * listeners, such as SelectedFaultsView. The fault is set as the view's tag and its fault id as
 * the view id.
 */
package com.lantenex.android.britishgas.breakdown;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.view.cells.TextWrapper;

import java.util.List;

public final class FaultButton extends Button implements View.OnClickListener {

	private FaultDto fault;
	private FaultSelection listener;
	private Drawable selectedDrawable;
	private Drawable unselectedDrawable;
	private Animation fadeInAnimation, fadeOutAnimation;

	private int buttonWidth = 0, buttonHeight = 0, fontSize = 0;
	private float marginWidth = 0.0f;
	private int selectedFontColour = 0, normalFontColour = 0, marginColour = 0;

	private Paint paint = new Paint();

	@SuppressLint("NewApi")
	public FaultButton(Context context, FaultDto fault, FaultSelection listener, boolean enabled) {
		super(context);
		// Animations
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);

		// Assign the fault
		this.fault = fault;
		this.listener = listener;
		// Show the drawable
		if (enabled) {
			selectedDrawable = ProductImageMapper.getInstance(context).getFaultDrawable(fault.getCode(),
					ProductImageMapper.FaultState.SELECTED);
			unselectedDrawable = ProductImageMapper.getInstance(context).getFaultDrawable(fault.getCode(),
					ProductImageMapper.FaultState.NOT_SELECTED);
		} else {
			selectedDrawable = ProductImageMapper.getInstance(context).getFaultDrawable(fault.getCode(),
					ProductImageMapper.FaultState.INACTIVE);
			unselectedDrawable = ProductImageMapper.getInstance(context).getFaultDrawable(fault.getCode(),
					ProductImageMapper.FaultState.INACTIVE);
			// Set the button to not clickable
			this.setEnabled(false);
		}
		// setBackground exists only from Jelly Bean, so older platforms use setBackgroundDrawable;
		// either way the button starts with the unselected image.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(unselectedDrawable);
		} else {
			setBackground(unselectedDrawable);
		}
		// Set the click listener
		com.appdynamics.eumagent.runtime.c.a(this, this);

		Resources resources = getResources();
		this.buttonWidth = resources.getDimensionPixelSize(R.dimen.large_fault_button_width);
		this.buttonHeight = resources.getDimensionPixelSize(R.dimen.large_fault_button_height);
		this.fontSize = (int) resources.getDimension(R.dimen.fault_button_font_size);
		this.marginWidth = resources.getDimension(R.dimen.large_fault_button_margin);
		if (CommonUtils.isPreMarshmallow()) {
			this.marginColour = resources.getColor(R.color.fault_margin_colour);
			this.selectedFontColour = resources.getColor(R.color.fault_selected_font_colour);
			this.normalFontColour = resources.getColor(R.color.fault_normal_font_colour);
		} else {
			this.marginColour = resources.getColor(R.color.fault_margin_colour, null);
			this.selectedFontColour = resources.getColor(R.color.fault_selected_font_colour, null);
			this.normalFontColour = resources.getColor(R.color.fault_normal_font_colour, null);
		}
		setTag(fault);
		setId(fault.getFaultId());
	}

	/**
	 * Sets the dimensions of this view.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs, so the button is always the large fault size from
		// resources, whatever the layout asks for.
		this.setMeasuredDimension(this.buttonWidth, this.buttonHeight);
	}

	/**
	 * Overrides the base onDraw method to draw the fault description over the
	 * image.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int buttonheight = getHeight();
		// The text baseline sits at 90% of the height; for a 200 px button that is y = 180.
		int yPosition = (int) (buttonheight * 0.9);
		// Set the margin fill
		this.paint.setColor(marginColour);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(this.marginWidth);
		this.paint.setAntiAlias(true);
		this.paint.setTextSize(this.fontSize);
		// If enabled use the normal font colour, otherwise the selected one
		if (isEnabled()) {
			this.paint.setColor(this.normalFontColour);
		} else {
			this.paint.setColor(this.selectedFontColour);
		}
		this.paint.setTextAlign(Paint.Align.CENTER);
		this.paint.setStyle(Paint.Style.FILL);
		// Wrap the text on 2 lines to avoid cutting too many words
		String wordArray[] = fault.getShortDescription().split("\\s+");
		Paint textPaint = this.paint;
		float[] widths = new float[wordArray.length];
		for (int i = 0; i < wordArray.length; i++) {
			widths[i] = textPaint.measureText(wordArray[i]);
		}
		List<String> wrappedTextList = TextWrapper.wrapText(wordArray, widths, getWidth() - 8);
		float centreWidth = getWidth() / 2.0f;
		// A single line is drawn on the baseline; otherwise the first two lines straddle it by
		// half the font size, so baseline 180 and font size 20 put them at 170 and 190. Lines
		// beyond the second are not drawn.
		if (wrappedTextList.size() == 1) {
			canvas.drawText(wrappedTextList.get(0), centreWidth, yPosition, this.paint);
		} else {
			float yOffset = this.fontSize / 2.0f;
			canvas.drawText(wrappedTextList.get(0), centreWidth, yPosition - yOffset, this.paint);
			canvas.drawText(wrappedTextList.get(1), centreWidth, yPosition + yOffset, this.paint);
		}
	}

	/**
	 * Clicking flips the current state through setSelected, so listener notification and the
	 * background swap both happen there.
	 */
	@Override
	public final void onClick(View v) {
		// Toggle the selected state
		setSelected(!isSelected());
	}

	/**
	 * Sets the selected state of this button.
	 */
	@Override
	public final void setSelected(boolean selected) {
		super.setSelected(selected);
		// Reads the state back after the super call so the listener matches what the view now
		// reports; setting the same state again still calls select or deselect.
		if (isSelected()) {
			listener.select(fault);
		} else {
			listener.deselect(fault);
		}
		// Animate the swap in of the Bitmap
		startAnimation(fadeOutAnimation);
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(isSelected() ? selectedDrawable : unselectedDrawable);
		} else {
			setBackground(isSelected() ? selectedDrawable : unselectedDrawable);
		}
		startAnimation(fadeInAnimation);
		invalidate();
	}

}
