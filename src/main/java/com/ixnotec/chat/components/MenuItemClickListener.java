/*
 * Forwards a view click to the activity's onOptionsItemSelected with a fixed MenuItem, so a custom
 * view acts like that menu entry.
 */
package com.ixnotec.chat.components;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

public final class MenuItemClickListener implements View.OnClickListener {
    private final Activity activity;
    private final MenuItem menuItem;

    public MenuItemClickListener(Activity activity, MenuItem menuItem) {
        this.activity = activity;
        this.menuItem = menuItem;
    }

    public final void onClick(View v) {
        this.activity.onOptionsItemSelected(this.menuItem);
    }
}
