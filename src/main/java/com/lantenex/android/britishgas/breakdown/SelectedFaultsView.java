/*
 * Shows a small image for each selected fault in a row, and slides a set of related views in or
 * out depending on whether anything is selected. It acts as a FaultSelectionListener and rebuilds
 * its children from the full selected set on each change. Its images come from
 * ProductImageMapper.getDrawable, sized by dimension resources.
 */
package com.lantenex.android.britishgas.breakdown;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lantenex.android.britishgas.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the smaller (selected) faults in a linear layout.
 */
public class SelectedFaultsView extends LinearLayout implements FaultSelectionListener {

	private ProductImageMapper imageMapper;
	private Set<View> faultViews;
	private int faultWidth = 0, faultHeight = 0, faultMargin = 0;

	public SelectedFaultsView(Context context) {
		super(context);
		init(context);
	}

	public SelectedFaultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.imageMapper = ProductImageMapper.getInstance(context);
		Resources resources = getResources();
		this.faultWidth = (int) resources.getDimension(R.dimen.selected_fault_width);
		this.faultHeight = (int) resources.getDimension(R.dimen.selected_fault_height);
		this.faultMargin = (int) resources.getDimension(R.dimen.selected_fault_margin);
	}

	/**
	 * Adds a view to the set of Faults to be animated when visibility updated.
	 */
	public final void addFaultView(View view) {
		// The set is created here and nowhere else, so at least one view must be added before the
		// first selection change. Added views start hidden.
		if (this.faultViews == null) {
			this.faultViews = new HashSet<>();
		}
		view.setVisibility(GONE);
		this.faultViews.add(view);
	}

	/**
	 * Sets the visibility of all the fault views, and animates them.
	 */
	private void setFaultsVisibility(int visibility) {
		for (View view : faultViews) {
			// Only views whose visibility actually changes get a slide animation, so repeated
			// updates with the same state do not replay it.
			if (view != null && view.getVisibility() != visibility) {
				if (visibility == View.GONE) {
					view.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fault_slide_out));
				} else {
					view.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fault_slide_in));
				}
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Replaces the contents of the layout with the current set of selected
	 * faults.
	 */
	@Override
	public final void onFaultsChanged(Set<FaultDto> selectedFaults, FaultDto changed) {
		// Clears and recreates every image rather than adding or removing the changed fault, so
		// image order follows the set's iteration order.
		removeAllViews();
		int newVisibility = View.GONE;
		for (FaultDto fault : selectedFaults) {
			// Create the image
			ImageView imageView = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.faultWidth, this.faultHeight);
			params.leftMargin = faultMargin;
			params.rightMargin = faultMargin;
			params.topMargin = faultMargin;
			params.bottomMargin = faultMargin;
			imageView.setLayoutParams(params);
			imageView.setImageDrawable(imageMapper.getDrawable(fault.getCode()));
			addView(imageView);
			// Any selected fault makes the related views visible; an empty set hides them.
			newVisibility = View.VISIBLE;
		}
		setFaultsVisibility(newVisibility);
		invalidate();
	}
}
