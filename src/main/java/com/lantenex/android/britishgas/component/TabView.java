package com.lantenex.android.britishgas.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class TabView extends ImageView implements Checkable {

	private boolean checked;
	private Drawable checkedDrawable, uncheckedDrawable;

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Keeps the flag and the shown image in step. The image matches the last state passed in,
	 * when a drawable for that state is present; otherwise the current image is kept.
	 */
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (checked) {
			if (checkedDrawable != null) {
				setImageDrawable(checkedDrawable);
			}
		} else {
			if (uncheckedDrawable != null) {
				setImageDrawable(uncheckedDrawable);
			}
		}
	}

	@Override
	public void toggle() {
		// Flips the flag first, then setChecked shows the drawable for the new state.
		checked = !checked;
		setChecked(checked);
	}

}
