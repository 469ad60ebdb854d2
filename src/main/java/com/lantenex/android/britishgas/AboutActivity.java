/*
 * Builds a scrollable screen in code with two lines: the app label from the package manager, and
 * the build text from getBuildInfo, which any Context of this app can call.
 */
package com.lantenex.android.britishgas;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The About screen from the options list: the app's name, version and build details.
 */
public class AboutActivity extends BritishGasBaseActivity {

    /**
     * Version and back end of this build, e.g. "Version 1.0 - Production".
     */
    public static String getBuildInfo(final Context context) {
        // The cast needs a context whose application object is BritishGasApplication.
        final BritishGasApplication application =
                (BritishGasApplication) context.getApplicationContext();
        // getAppVersion gives "" when package info cannot be read, so the text starts "Version  -
        // ".
        return "Version " + BritishGasApplication.getAppVersion() + " - "
                + application.getBackEndServer().getDisplayName();
    }

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Turns 16 dp into pixels: density 2.0 gives 32, and 1.5 gives 24 because the cast
        // truncates.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        final TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        title.setTextSize(20);
        content.addView(title);

        final TextView version = new TextView(this);
        version.setText(getBuildInfo(this));
        content.addView(version);

        // A ScrollView holds exactly one child, so the lines sit in the LinearLayout.
        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }
}
