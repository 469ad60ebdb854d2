/*
 * Information screen that shows the safe_and_secure layout and tracks its own page view on top of
 * the base tracking. It also offers a call action for phone numbers stored on views.
 */
package com.lantenex.android.britishgas.accounts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.util.PopupDialogs;

public class SafeAndSecureInfoActivity extends BritishGasBaseActivity {

    @Override
    public final void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(R.layout.safe_and_secure);
    }


    @Override
    public final void trackScreen() {
        super.trackScreen();
        OmnitureTracker.trackPage(this, getString(R.string.safe_and_secure), getString(R.string.safe_and_secure));
    }

    /**
     * Takes the number from the clicked view's tag, which must be a String or the cast fails. The
     * number becomes a tel: URI for an ACTION_CALL intent, which is handed to the call popup.
     */
    public void call(View view) {
        String number = (String)view.getTag();
        PopupDialogs.showCallPopup(this, getString(R.string.app_name), getString(R.string.make_call), number, new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }
}
