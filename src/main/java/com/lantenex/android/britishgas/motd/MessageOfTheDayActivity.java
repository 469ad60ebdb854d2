/*
 * Shows a message passed in by whoever starts this screen, in a single text view, with an OK
 * button that closes the screen. The footer slider of the standard layout is hidden.
 */
package com.lantenex.android.britishgas.motd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.view.StandardView;

/**
 * Message of the day activity
 */
public class MessageOfTheDayActivity extends BritishGasBaseActivity {

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.message_of_the_day);

        // The starting intent must carry an extras bundle, because getExtras() is dereferenced
        // directly. A missing "message" key just leaves the text view empty.
        String message = getIntent().getExtras().getString("message");

        TextView text = (TextView) findViewById(R.id.motd_text);
        text.setText(message);

        c.a(findViewById(R.id.motd_ok_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the previous screen; nothing is passed back as a result.
                MessageOfTheDayActivity.this.finish();
            }
        });
        StandardView view = (StandardView) findViewById(R.id.view);
        view.hideFooterSlider();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls return the newest one. The
        // text set in onCreateActivity is not re-read here.
        setIntent(intent);
    }
}
