/*
 * Shows a popup with an HTML message and, when a phone number extra is given, a button that calls
 * it. onCreateActivity reads the "Html" and "Number" extras, sets the title, renders the HTML, and
 * shows or hides the call button. The number is stored as the button's tag, so the click handler
 * builds the call URI from the tag rather than from a field. On a tap, the popup layout is hidden,
 * then the app either dials or explains why it cannot, depending on telephony support and Android
 * version.
 */
package com.lantenex.android.britishgas.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;

public class PopupWithPhoneDialerActivity extends BritishGasBaseActivity {
    private static final String TAG = PopupWithPhoneDialerActivity.class.getSimpleName();
    private View popUpLayout;
    /**
     * Holds this activity so the anonymous click handler can pass it to CommonUtils and
     * PopupDialogs.
     */
    private Context context = null;

    public static enum TYPE {
        Error, Warning, Information
    }

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        context = this;
        setContentView(R.layout.popup_with_phone_dialler);
        popUpLayout = findViewById(R.id.popUpPhoneLayout);

        TYPE type = TYPE.Information;
        String html = getIntent().getStringExtra("Html");
        String number = getIntent().getStringExtra("Number");

        TextView textView = (TextView) findViewById(R.id.title);
        if (type == TYPE.Error) {
            textView.setText(getString(R.string.popup_error_title_generic));
        } else if (type == TYPE.Warning) {
            TestLog.warning(TAG, "Warning Image not implemented");
        } else {
            textView.setText("Information");
        }

        TextView htmlTextView = (TextView) findViewById(R.id.html);
        htmlTextView.setText(Html.fromHtml(html));

        Button button = (Button) findViewById(R.id.numToCall);
        // A null number hides the call button, so no tag is set and the click handler is never
        // reached from the screen.
        if (number != null) {
            button.setText("Call " + number);
            button.setTag(number);
            View numberDialWarning = findViewById(R.id.numWarning);
            if (numberDialWarning != null) {
                numberDialWarning.setVisibility(View.VISIBLE);
            }
            // Same view as numberDialWarning, looked up again as a TextView so its text can be
            // set.
            TextView phoneTextView = (TextView) findViewById(R.id.numWarning);
            if (numberDialWarning != null) {
                numberDialWarning.setVisibility(View.VISIBLE);
                // Numbers starting with 0800 get their own message; every other number gets the
                // general call warning.
                if (number.startsWith("0800")) {
                    phoneTextView.setText(getString(R.string.call_message_for_0800_numbers));
                } else {
                    phoneTextView.setText(getString(R.string.call_number_warning_text));
                }
            }
        } else {
            button.setVisibility(View.GONE);
        }
        c.a(button, new OnClickListener() {
            @Override
            public void onClick(final View view) {
                popUpLayout.setVisibility(View.INVISIBLE);
                if (CommonUtils.hasTelephony(context)) {
                    // ACTION_CALL places the call directly; the URI is "tel: " (with its space)
                    // followed by the tag.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + view.getTag())));
                } else if (!CommonUtils.isPreMarshmallow()) {
                    PopupDialogs.showPermissionPopup(context.getString(R.string.permission_info_overlay_title), context,
                            context.getString(R.string.permission_info_overlay_message_call));
                } else {
                    PopupDialogs.showCancelPopup(context, getString(R.string.contact_us_message_details_title),
                            getString(R.string.call_not_available), getString(R.string.popup_ok_button), PopupWithPhoneDialerActivity.this);
                }

            }
        });
    }

    /**
     * Finishes whatever view is passed in.
     */
    public void closeOverlay(final View view) {
        finish();
    }

}
