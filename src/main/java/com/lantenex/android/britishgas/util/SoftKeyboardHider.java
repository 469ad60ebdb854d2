package com.lantenex.android.britishgas.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Key listener for a text field: Enter hides the soft keyboard.
 */
public class SoftKeyboardHider implements View.OnKeyListener {

    private final EditText field;

    public SoftKeyboardHider(final EditText field) {
        this.field = field;
    }

    /**
     * Hides the keyboard when Enter is released; the key is passed on either way.
     */
    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            final InputMethodManager manager = (InputMethodManager) field.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
            }
        }
        return false;
    }
}
