/*
 * Callback contract through which something reports a new width and height.
 */
package com.lantenex.android.britishgas.view;

public interface SizeListener {

    void onDimensionsChanged(int width, int height);
}
