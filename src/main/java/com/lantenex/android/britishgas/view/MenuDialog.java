/*
 * Wraps a themed dialog whose back key refreshes the supplied menu.
 */
package com.lantenex.android.britishgas.view;

import android.app.Dialog;
import android.content.Context;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.menu.Refreshable;

public final class MenuDialog extends Dialog {

    Refreshable menu;

    public MenuDialog(Context context, Refreshable m) {
        super(context,R.style.DialogTheme);
        menu = m;
    }

    @Override
    public final void onBackPressed() {
        // The superclass is not called, so back does not run the default dismissal; only the
        // menu's refresh runs.
        menu.refresh();
    }
}
