/*
 * Decides where the app opens. It starts crash reporting and performance instrumentation, then
 * reads the stored logged-in property to choose between the login screen and the main menu. Either
 * target is started with flags that clear the existing task. When the launch came from a push
 * notification, the extras set by PushBroadcastReceiver cause the push open to be tracked along
 * with the login state and the message text. The target is started for a result, and this activity
 * stays beneath it until that result is RESULT_FIRST_USER.
 */
package com.lantenex.android.britishgas.menu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.appdynamics.eumagent.runtime.Instrumentation;
import com.lantenex.android.britishgas.BritishGasBaseActivity;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.testing.TestLog;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class BootActivity extends BritishGasBaseActivity {

    private static String TAG = "BootActivity";

    private boolean loggedIn;

    @Override
    protected final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Instrumentation.start("APPDYNAMICS_APP_KEY", this.getApplicationContext());
        TestLog.debug(TAG, " Boot activity ");
        // Defaults to false, so a missing property sends the user to login.
        loggedIn = PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.LOGGED_IN, false);
        TestLog.debug(TAG, " Is user logged in : " + loggedIn);
        Intent intent;
        // Starts empty but becomes null when the launching intent has no message-text extra,
        // because getStringExtra returns null for a missing key.
        String deepLinkPushMessage = "";
        boolean pushIntentFlag = false;
        if (getIntent() != null) {
            pushIntentFlag = getIntent().getBooleanExtra(PushBroadcastReceiver.MESSAGE_FLAG_EXTRA, false);
            deepLinkPushMessage = getIntent().getStringExtra(PushBroadcastReceiver.MESSAGE_TEXT_EXTRA);
        }
        if (!loggedIn) {
            TestLog.debug(TAG, " Not logged in ");
            intent = new Intent(this, LoginActivity.class);
            // On GINGERBREAD and older only FLAG_ACTIVITY_CLEAR_TASK is added; newer releases also
            // get FLAG_ACTIVITY_NEW_TASK.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        } else {
            intent = new Intent(this, MainMenuActivity.class);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        // The flag is only true for intents built by PushBroadcastReceiver, so ordinary launches
        // are not tracked as push opens.
        if (pushIntentFlag) {
            OmnitureTracker.trackPushNotification(this, loggedIn, deepLinkPushMessage);
        }
        // Request code 0 is not checked in onActivityResult; only the result code matters there.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TestLog.debug(TAG, " requestCode : " + requestCode + " resultCode : " + resultCode);
        // RESULT_FIRST_USER from the started screen closes this one too. Any other result code
        // leaves this activity in place.
        if (resultCode == RESULT_FIRST_USER) {
            finish();
        }
    }

    @Override
    protected final void onResumeActivity() {
        super.onResumeActivity();
    }
}
