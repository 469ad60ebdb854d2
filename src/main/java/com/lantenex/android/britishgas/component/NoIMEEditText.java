/*
 * An EditText that reports it is not a text editor, so the input method framework opens no soft
 * keyboard for it.
 */
package com.lantenex.android.britishgas.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class NoIMEEditText extends EditText {

	public NoIMEEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onCheckIsTextEditor() {
		return false;
	}

}
