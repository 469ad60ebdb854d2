/*
 * Single-method contract for anything that can be told to refresh.
 */
package com.lantenex.android.britishgas.menu;

public interface Refreshable {
    void refresh();
}
