package com.lantenex.android.britishgas.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a spinner's text choices, shown with the platform's simple spinner item layout.
 */
public class SpinnerAdapter<T> extends ArrayAdapter<T> {

    public SpinnerAdapter(final Context context, final List<? extends T> items) {
        super(context, android.R.layout.simple_spinner_item, new ArrayList<T>(items));
    }
}
