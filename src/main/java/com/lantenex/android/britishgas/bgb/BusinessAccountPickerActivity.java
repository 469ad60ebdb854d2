/*
 * Asks the user to download a separate app from a store page through a popup that cannot be
 * cancelled. onCreateActivity inflates the layout, sets the header and builds the dialog; populate
 * then fills in the dialog's texts and buttons and shows it, so it depends on the dialog already
 * existing. Both visible buttons dismiss the popup and finish the activity, and onDestroy
 * dismisses it if it is still showing. onClick, when used as a listener, opens
 * BusinessAddAccountTypeActivity.
 */
package com.lantenex.android.britishgas.bgb;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.c;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.view.StandardView;

public class BusinessAccountPickerActivity extends BritishGasBaseActivity implements View.OnClickListener {
    
    Dialog dialog;
    /**
     * Stays false unless the launching intent carries the login-page extra set to true; it only
     * decides whether the footer slider is hidden.
     */
    private boolean fromLoginPage = false;
   
    @Override
    protected final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        
        if (getIntent().hasExtra("login_page_tile_identifier")) {
            fromLoginPage = getIntent().getBooleanExtra("login_page_tile_identifier", false);
        }
        setContentView(R.layout.energy_accounts_menu);
        
        StandardView view = getStandardView();
        view.setHeaderTitleRes(R.string.bgb_accounts);
        
        // Hide footer slider when opened from the login page
        if (fromLoginPage) {
            view.hideFooterSlider();    
        }
        
        /* Build the popup */
        dialog = new Dialog(BusinessAccountPickerActivity.this, R.style.Theme_Popup);
        dialog.setContentView(R.layout.custom_popup);
    }

    @Override
    protected final void populate() {
        super.populate();
             
        // With cancelling off, the back key and outside taps do not close the popup, so the user
        // must press download or cancel, and each of those ends the activity.
        dialog.setCancelable(false);
        // The window and its attributes are checked in turn so the transition animation is set
        // only when both exist, avoiding a null dereference.
        if (dialog.getWindow() != null) {
            if (dialog.getWindow().getAttributes() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.Popup_Transition;
            }
        }
    
        ((TextView) dialog.findViewById(R.id.content)).setText(getResources().getString(R.string.bgb_customers_download_message));
        ((TextView) dialog.findViewById(R.id.title)).setText(getResources().getString(R.string.bgb_customers_title));
        
        final View.OnClickListener downLoadListener = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentPlay = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.bgbPlayStoreUrl)));
                // NEW_TASK starts the store page in its own task, so it is not stacked on top of
                // this activity, which finishes straight after.
                intentPlay.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentPlay);
                // Dismissing before finish keeps the dialog window from outliving the activity.
                dialog.dismiss();
                finish();
            }
        };
        
        Button downloadButton = (Button)dialog.findViewById(R.id.call);
        downloadButton.setText(getResources().getString(R.string.bgb_notice_for_bgb_customers_button_download));
        
        c.a(downloadButton, downLoadListener);
        
        final View.OnClickListener cancelClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        };
        
        Button cancelButton = (Button)dialog.findViewById(R.id.cancel);
        cancelButton.setText("Cancel");
        
        c.a(cancelButton, cancelClickListener);
               
        ((Button) dialog.findViewById(R.id.ok)).setVisibility(View.GONE);
        
        // Showing here, after every view in the dialog is set up, means the popup never appears
        // half-filled.
        dialog.show();
        
    }
    
    @Override
    protected void onDestroy() {
        // If the activity is destroyed while the popup is still up, for example on a rotation,
        // dismissing it here keeps Android from reporting a leaked window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

   @Override
    public void onClick(View v) {
        final Intent intent = new Intent(this, BusinessAddAccountTypeActivity.class);
        // Request code 1 matches the code used by the other business account screens.
        startActivityForResult(intent, 1);
    }
   
}
