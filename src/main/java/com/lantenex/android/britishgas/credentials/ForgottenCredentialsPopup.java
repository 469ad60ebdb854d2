/*
 * Shows a popup offering two recovery routes: forgottenEmail opens RetrieveEmailActivity, and
 * forgottenPassword opens ResetPasswordActivity and passes on the isEmailAlreadyRegistered flag
 * read in onCreateActivity. Each of the three click handlers finishes this popup.
 */
package com.lantenex.android.britishgas.credentials;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;

public class ForgottenCredentialsPopup extends BritishGasBaseActivity {
	
	/**
	 * Read from the launching intent's extra, false when the extra is absent; only
	 * forgottenPassword forwards it.
	 */
	private boolean emailRegistered;

	@Override
	public final void onCreateActivity(final Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		Intent intent = getIntent();
		emailRegistered = intent.getBooleanExtra("isEmailAlreadyRegistered", false);
		setContentView(R.layout.forgotten_credentials_popup);
	}

	@Override
	public final void trackScreen() {
		OmnitureTracker.trackPage(this, getString(R.string.forgotten_details_dialog), getString(R.string.forgotten_details_area));
	}

	public void onClick(View view) {
		finish();
	}

	public void forgottenEmail(View view) {
		Intent intent = new Intent(ForgottenCredentialsPopup.this, RetrieveEmailActivity.class);
		startActivityForResult(intent, 1);
		finish();
	}

	public void forgottenPassword(View view) {
		Intent intent = new Intent(ForgottenCredentialsPopup.this, ResetPasswordActivity.class);
		intent.putExtra("isEmailAlreadyRegistered", emailRegistered);
		startActivityForResult(intent, 1);
		finish();
	}
		
	
}
