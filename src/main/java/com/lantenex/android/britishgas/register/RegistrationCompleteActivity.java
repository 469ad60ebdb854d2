/*
 * Final registration screen: it shows the confirmation labels with an emboss effect and, on
 * submit, logs the new user in. submitClicked flips the ViewSwitcher, registers a
 * ServiceStatusObserver for the OAMAuthenticate status and starts the login service with the
 * session's credentials. The observer's listener then shows a toast on success, or a popup leading
 * to login on failure or cancellation. The submitting flag is shared by these paths: while it is
 * set, finish() does nothing and onDestroy unregisters the observer.
 */
package com.lantenex.android.britishgas.register;

import android.content.Intent;
import android.graphics.MaskFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lantenex.android.britishgas.R;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.dd.DirectDebitHelper;
import com.lantenex.android.britishgas.omniture.OmnitureTracker;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;
import com.lantenex.android.britishgas.svc.AccountRegistrationSvc;
import com.lantenex.android.britishgas.svc.impl.OAMLoginSvcImpl;
import com.lantenex.android.britishgas.svc.observer.ServiceStatusObserver;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.util.PopupDialogs;

public class RegistrationCompleteActivity extends RegistrationBaseActivity {

    /**
     * Read from the intent; only its ucrn text is used, as the success toast message.
     */
    private AccountRegistrationSvc.RegistrationResponse registrationResponse;
    private RegistrationSession registrationSession;
    private TextView labelOne, labelTwo, labelThree, labelFour, labelFive, labelSix;
    private ViewSwitcher switcher;
    /**
     * Created on each submit; the listener unregisters it once a final status or a cancellation
     * arrives.
     */
    ServiceStatusObserver oamAuthTask;
    String message = "";
    private Handler handler;
    
    @Override
    public final void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        
        this.handler = new Handler();
        setContentView(R.layout.register_step_complete);
        this.labelOne = (TextView) findViewById(R.id.labelIdRegisterComplete1);
        this.labelTwo = (TextView) findViewById(R.id.labelIdRegisterComplete2);
        this.labelThree = (TextView) findViewById(R.id.labelIdRegisterComplete3);
        this.labelFour = (TextView) findViewById(R.id.labelIdRegisterComplete4);
        this.labelFive = (TextView) findViewById(R.id.labelIdRegisterComplete5);
        this.labelSix = (TextView) findViewById(R.id.labelIdRegisterComplete6);
        // One emboss filter is shared by all six label paints, and each label is passed to
        // useSoftwareLayer first.
        final MaskFilter filter = DirectDebitHelper.createEmbossFilter();
        DirectDebitHelper.useSoftwareLayer(this.labelOne);
        DirectDebitHelper.useSoftwareLayer(this.labelTwo);
        DirectDebitHelper.useSoftwareLayer(this.labelThree);
        DirectDebitHelper.useSoftwareLayer(this.labelFour);
        DirectDebitHelper.useSoftwareLayer(this.labelFive);
        DirectDebitHelper.useSoftwareLayer(this.labelSix);
        this.labelOne.getPaint().setMaskFilter(filter);
        this.labelTwo.getPaint().setMaskFilter(filter);
        this.labelThree.getPaint().setMaskFilter(filter);
        this.labelFour.getPaint().setMaskFilter(filter);
        this.labelFive.getPaint().setMaskFilter(filter);
        this.labelSix.getPaint().setMaskFilter(filter);

        // submitClicked needs both extras, because it dereferences them without a null check.
        this.registrationResponse = getIntent().getParcelableExtra("registerStepTwo.withoutCustomerNumber.response");
        this.registrationSession = getIntent().getParcelableExtra("RegistrationSession");
        this.switcher = (ViewSwitcher) findViewById(R.id.switcher);
        
    }

    @Override
    public final void trackScreen() {
        OmnitureTracker.trackPage(this, getString(R.string.registration_confirmation),
                getString(R.string.registration_area));
    }
    
    
    
    /**
     * True from submit until the observer reports success, failure or cancellation. It blocks
     * finish() and tells onDestroy whether the observer is still registered.
     */
    boolean submitting = false;
    public void submitClicked(View view) {
        switcher = (ViewSwitcher) findViewById(R.id.switcher);
        switcher.showNext();
        submitting = true;
        // Captured now so the success handler can show it later as the toast text.
        message = registrationResponse.getUcrn();
        // Watches the OAMAuthenticate service status. Statuses other than SUCCESS and FAIL are
        // ignored, so the screen keeps waiting.
        oamAuthTask = new ServiceStatusObserver(this, handler,
                Service.Name.OAMAuthenticate, -1, null, true, new ServiceStatusObserver.ServiceStatusListener() {
                    
                    @Override
                    public void onStatusChanged(Service.Status status) {
                        switch (status) {
                            // Login done: the observer is released and RESULT_RETURN_HOME is set,
                            // but the screen itself is not finished here.
                            case SUCCESS:
                                submitting = false;
                                oamAuthTask.unregister();
                                setResult(RESULT_RETURN_HOME);
                                TestLog.debug("RegistrationCompleteActivity", "MESSAGE : " + message);
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                break;
                                
                            case FAIL:
                                submitting = false;
                                oamAuthTask.unregister();
                                // Uses the service's stored message, falling back to the generic
                                // login error when it is null or empty; the popup is given a
                                // LoginActivity intent.
                                String popupMessage = AccountHelper.getServiceMessage(RegistrationCompleteActivity.this,
                                        Service.Name.OAMAuthenticate);
                                if (popupMessage == null || popupMessage.length() == 0) {
                                    popupMessage = getString(R.string.login_screen_generic_error_message);
                                }
                                Intent i = new Intent(RegistrationCompleteActivity.this, LoginActivity.class);
                                OmnitureTracker.trackDetailed(RegistrationCompleteActivity.this,
                                        getString(R.string.registration_confirmation),
                                        getString(R.string.registration_area), popupMessage);
                                PopupDialogs.showIntentPopup(RegistrationCompleteActivity.this, popupMessage, i, RegistrationCompleteActivity.this);
                                break;
                                
                            default:
                                // Not handled
                                break;
                        }
                        
                    }

                    @Override
                    public void onCancelled() {
                            submitting = false;
                            oamAuthTask.unregister();
                            String popupMessage = AccountHelper.getServiceMessage(RegistrationCompleteActivity.this,
                                    Service.Name.OAMAuthenticate);
                            if (popupMessage == null || popupMessage.length() == 0) {
                                popupMessage = getString(R.string.login_screen_generic_error_message);
                            }
                            Intent i = new Intent(RegistrationCompleteActivity.this, LoginActivity.class);
                            OmnitureTracker.trackDetailed(RegistrationCompleteActivity.this,
                                    getString(R.string.registration_confirmation),
                                    getString(R.string.registration_area), popupMessage);
                            PopupDialogs.showIntentPopup(RegistrationCompleteActivity.this, popupMessage, i, RegistrationCompleteActivity.this);
                        
                    }
                });
        // The observer is marked loading and registered before the service starts, so a status
        // reported after startService reaches the listener.
        oamAuthTask.setLoadingStatus();
        oamAuthTask.register();
        // Credentials are stored as properties and also passed in the intent extras below.
        PropertiesHelper.setProperty(Cursors.Properties.Values.USERNAME, this.registrationSession.getUsername());
        PropertiesHelper.setProperty(Cursors.Properties.Values.PASSWORD, this.registrationSession.getPassword());
        Intent intent = new Intent(this, OAMLoginSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.OAMLoginSummaries");
        intent.putExtra("password", this.registrationSession.getPassword());
        intent.putExtra("username", this.registrationSession.getUsername());
        intent.putExtra("uaa_auth", true);
        intent.putExtra("uaa_token", true);
        intent.putExtra("uaa_user_info", false);
        startService(intent);
    }

    public void backClicked(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only while submitting, because every listener path has already unregistered
        // the observer before clearing the flag.
        if (oamAuthTask != null && submitting) {
            oamAuthTask.unregister();
        }
        super.onDestroy();
    }
    
    @Override
    public void finish() {
        // Ignored while submitting, so backClicked and other finish calls cannot close the screen
        // during login.
        if(!submitting) {
            super.finish();
        }
    }
}
