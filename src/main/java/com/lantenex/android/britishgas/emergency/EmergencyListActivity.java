/*
 * Lists the contacts of one emergency type, chosen by the _id extra, as cells, and offers a call
 * popup when a contact's button is tapped. Each button carries its EmergencyContact as the tag, so
 * onClick reads the contact straight from the view. The header shows the emergency name, or an
 * image when the name equals the dynoRod string.
 */
package com.lantenex.android.britishgas.emergency;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.error.ErrorReporter;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors.Properties.Values;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.util.CommonUtils;
import com.lantenex.android.britishgas.util.PopupDialogs;
import com.lantenex.android.britishgas.view.cells.CellViews;

/**
 * Fetches the emergency contacts of an emergency type and displays them with
 * icons in a list.
 * 
 *
 */
public class EmergencyListActivity extends BritishGasBaseActivity implements View.OnClickListener {

    /**
     * The variable for emergency name.
     */
    private String emergencyName;

    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        // Everything runs in one try, so a missing _id extra or any failed lookup goes to
        // ErrorReporter.reportAndFinish.
        try {
            super.onCreateActivity(savedInstanceState);

            setContentView(R.layout.emergency_list);
            final int emergencyId = getIntent().getExtras().getInt("_id");
            final ViewGroup layout = (ViewGroup) findViewById(R.id.list);
            for (final EmergencyContact contact : AccountHelper.getEmergencyContacts(EmergencyListActivity.this,
                    emergencyId)) {
                // Both values use the same blank test. A null or whitespace-only number such as "
                // " gives the arrow icon and no number, while any other number gives icon 0 and is
                // passed to the cell.
                final int iconResId = (contact.getNumber() == null || contact.getNumber().trim()
                        .equalsIgnoreCase("")) ? R.drawable.d4_4_2_list_element_arrow : 0;
                final String number = (contact.getNumber() == null || contact.getNumber().trim()
                        .equalsIgnoreCase("")) ? null : contact.getNumber();
                final View view = CellViews.createCellWithButton(layout, contact.getTitle(), null,
                        contact.getCaption(), iconResId, number);
                final Button button = (Button) view.findViewById(R.id.standardButton);
                button.setTag(contact);
                c.a(button, EmergencyListActivity.this);
                layout.addView(view);
            }
            final TextView title = (TextView) findViewById(R.id.titleTextView);
            emergencyName = AccountHelper.getEmergencyContactName(this, emergencyId);
            // For the dynoRod name, header child 0 is replaced by a full-width image with 6 px top
            // and bottom padding, and the text title is left unset.
            if (emergencyName.equals(getString(R.string.dynoRod))) {
                final LinearLayout head = (LinearLayout) findViewById(R.id.headerView);
                head.removeViewAt(0);
                final ImageView imageV = new ImageView(this);
                imageV.setImageResource(R.drawable.d4_1_4_title_bar_dyno);
                imageV.setPadding(0, 6, 0, 6);
                head.addView(imageV, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                title.setText(emergencyName);
            }
        } catch (final Exception e) {
            ErrorReporter.reportAndFinish(this, e);
        }

    }

    @Override
    public final void trackScreen() {
        // Only the electrical emergencies name, compared ignoring case, is tracked as a page.
        if (emergencyName.equalsIgnoreCase(getString(R.string.electrical_emergencies))) {
            OmnitureTracker.trackPage(this, getString(R.string.emergency_electrical_list),
                    getString(R.string.in_an_emergency));
        }
    }

    @Override
    public void onClick(final View v) {
        // Call support.
        if (CommonUtils.hasTelephony(this)) {

            // The tracking id joins the dash string, the emergency name and the dialog string; the
            // tel: URI and popup then use the tapped contact's number.
            final String trackingId = getString(R.string.emergency_dash) + " " + emergencyName + " "
                    + getString(R.string.emergency_dash_dialog);

            OmnitureTracker.trackLink(EmergencyListActivity.this, trackingId, getString(R.string.in_an_emergency),
                    trackingId, PropertiesHelper.getBooleanProperty(Values.LOGGED_IN, false));

            final EmergencyContact contact = (EmergencyContact) v.getTag();
            final String uri = "tel:" + contact.getNumber();
            final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
            PopupDialogs.showCallPopup(this, contact.getTitle(), contact.getCaption(), contact.getNumber(), intent);
        } else { // Not supporting Call feature
            // Without telephony, pre-Marshmallow devices get a call-not-available message and
            // newer ones the call permission overlay.
            if (CommonUtils.isPreMarshmallow()) {
                PopupDialogs.showSimplePopup(this, getString(R.string.contact_us_message_details_title),
                        getString(R.string.call_not_available), getString(R.string.popup_ok_button));
            } else {
                PopupDialogs.showPermissionPopup(getString(R.string.permission_info_overlay_title), this,
                        getString(R.string.permission_info_overlay_message_call));
            }
        }
    }
}
