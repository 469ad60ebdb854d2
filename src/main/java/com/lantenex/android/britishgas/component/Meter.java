/*
 * A LinearLayout that builds a row of Dial views on its first layout pass and sets each dial from
 * one character of digits. onMeasure derives the dial width from the measured width, and onLayout
 * passes it to the dials it creates. As a result, only the width measured before that first layout
 * reaches the dials.
 */
package com.lantenex.android.britishgas.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Meter extends LinearLayout {

    private List<Dial> dials;

    private String digits = "";

	private Context context;

    private int dialWidth;

    private int dialCount;

	public Meter(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
		this.context = context;
	}

    /**
     * A dialCount of 0 is replaced by 6 on the first call, and that count fixes both the width
     * split and the number of dials.
     */
    private int getDialCount() {
        if (dialCount == 0)
            dialCount = 6;
        return dialCount;
    }


    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 20 pixels are held back and the rest is split evenly; for example, a 620-pixel spec with
		// 6 dials gives (620 - 20) / 6 = 100.
		this.dialWidth = (View.MeasureSpec.getSize(widthMeasureSpec)-20)/(getDialCount());
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (dials == null) {
			dials = new ArrayList<>();
			for (int i = 0; i < getDialCount(); i++) {
				
				Dial child = new Dial(this.context);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				child.setLayoutParams(lp);
				child.setTargetWidth(dialWidth);
				child.setWillNotDraw(false);
				dials.add(child);
				addView(child);
			}
		}
		// digits starts empty. Character i goes to dial i, so it may hold at most
		// getDialCount() characters.
		for (int i = 0; i < digits.length(); i++) {
			char digit = digits.charAt(i);
			// Character.digit returns -1 for a character that is not a decimal digit, and that -1
			// is passed to the dial as is.
			dials.get(i).setSelectedIndex(Character.digit(digit, 10));
		}

	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return super.checkLayoutParams(p);
	}

	@Override
	protected LinearLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return super.generateLayoutParams(p);
	}

}
