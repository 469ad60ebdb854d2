/*
 * Creates click and long-click listeners that open TestPageActivity from the given context. Each
 * listener builds a new intent on every press.
 */
package com.lantenex.android.britishgas.testing;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class TestPageLauncher {
    public static View.OnClickListener createClickListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                final Intent intent = new Intent(context, TestPageActivity.class);
                context.startActivity(intent);
            }
        };
    }

    public static View.OnLongClickListener createLongClickListener(final Context context) {
        return new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                final Intent intent = new Intent(context, TestPageActivity.class);
                context.startActivity(intent);
                // Returning false leaves the long click unconsumed, so the view's other handling
                // of the press still runs after the activity starts.
                return false;
            }
        };
    }
}
