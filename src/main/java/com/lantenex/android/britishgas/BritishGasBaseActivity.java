package com.lantenex.android.britishgas;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.android.britishgas.svc.impl.OAMLoginSvcImpl;
import com.lantenex.android.britishgas.testing.TestLog;
import com.lantenex.android.britishgas.view.StandardView;

/**
 * The activity every screen of the app extends. It passes each lifecycle step on to one hook
 * (onCreateActivity, onStartActivity, onResumeActivity, onPauseActivity, onStopActivity,
 * onDestroyActivity; around them onBindServices/onUnbindServices, and on resume clearViews,
 * populate and trackScreen), reads the account id the screen was started for from the "account.id"
 * extra, finds the screen's StandardView frame and unwinds to the home screen on result code 2.
 */
public class BritishGasBaseActivity extends AppCompatActivity {

    /**
     * Result code that asks the calling screen to load its data again.
     */
    public static final int RESULT_RELOAD = 3;

    /**
     * Result code that sends every screen back to the home screen.
     */
    public static final int RESULT_RETURN_HOME = 2;

    private static final String TAG = "BritishGasBaseActivity";

    /** Why the app is leaving the current screen, set by the prepare methods below. */
    private static String pendingExit;

    /**
     * The account the screen was started for (extra "account.id"), or -1 when none was given.
     */
    protected int accountId = -1;

    private StandardView standardView;

    private boolean screenActive;

    private long lastUserActivity;

    /**
     * Call before the app opens another app from a tile.
     */
    public static void prepareExternalLaunch() {
        pendingExit = "external launch";
    }

    /**
     * Call before a screen returns to the home screen with result code 2.
     */
    public static void prepareReturnToHome() {
        pendingExit = "return to home";
    }

    /**
     * Call before the user is logged out and the app restarts.
     */
    public static void prepareLogout() {
        pendingExit = "logout";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountId = getIntent().getIntExtra("account.id", -1);
        notifyUserActivity();
        onCreateActivity(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onBindServices();
        onStartActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenActive = true;
        pendingExit = null;
        onResumeActivity();
        clearViews();
        populate();
        trackScreen();
    }

    @Override
    protected void onPause() {
        screenActive = false;
        onPauseActivity();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (pendingExit != null) {
            TestLog.debug(TAG, getClass().getSimpleName() + " stopped for " + pendingExit);
        }
        onStopActivity();
        onUnbindServices();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        onDestroyActivity();
        super.onDestroy();
    }

    /** Create step: the screen sets its content view and reads its extras here. */
    protected void onCreateActivity(final Bundle savedInstanceState) {
    }

    /** Start step. */
    protected void onStartActivity() {
    }

    /** Resume step. */
    protected void onResumeActivity() {
    }

    /** Pause step. */
    protected void onPauseActivity() {
    }

    /** Stop step. */
    protected void onStopActivity() {
    }

    /** Destroy step. */
    protected void onDestroyActivity() {
    }

    /** Binds the screen's services; runs when the screen starts, before onStartActivity. */
    protected void onBindServices() {
    }

    /** Unbinds the screen's services; runs when the screen stops, after onStopActivity. */
    protected void onUnbindServices() {
    }

    /**
     * Empties the views that {@link #populate()} fills; runs on every resume just before it.
     */
    protected void clearViews() {
    }

    /** Fills the screen from stored data; runs on every resume, after onResumeActivity. */
    protected void populate() {
    }

    /** Sends the screen's page view to analytics; runs on every resume, after populate. */
    protected void trackScreen() {
    }

    /**
     * A child that returns result code 2 asks to go back to the home screen: a screen that was
     * started for a result passes it on and closes; the home screen stays.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_RETURN_HOME && getCallingActivity() != null) {
            setResult(RESULT_RETURN_HOME);
            finish();
        }
    }

    /**
     * Forgets the screen frame found so far, so the next {@link #getStandardView()} looks it up
     * in the content view set after this call.
     */
    protected final void initialiseScreen() {
        standardView = null;
    }

    /**
     * The StandardView frame (header, content, home handle) of the screen's content view, or null
     * when the layout has none.
     */
    public final StandardView getStandardView() {
        if (standardView == null) {
            standardView = findStandardView(findViewById(android.R.id.content));
        }
        return standardView;
    }

    private static StandardView findStandardView(final View view) {
        if (view instanceof StandardView) {
            return (StandardView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final StandardView found = findStandardView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True between the screen's resume and pause.
     */
    public final boolean isScreenActive() {
        return screenActive;
    }

    /**
     * Records that the user did something on this screen.
     */
    public final void notifyUserActivity() {
        lastUserActivity = SystemClock.elapsedRealtime();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        notifyUserActivity();
    }

    /**
     * True when leaving the screen by the home handle should ask the user first. Screens with
     * unsaved input override this.
     */
    public boolean shouldWarnOnNavigateAway() {
        return false;
    }

    /**
     * Ends the back end session: starts the logout service.
     */
    protected final void logout() {
        prepareLogout();
        final Intent intent = new Intent(this, OAMLoginSvcImpl.class);
        intent.setAction("com.lantenex.android.britishgas.svc.OAMLogout");
        startService(intent);
    }

    /**
     * Goes back to the previous screen as the back key does by default, even where a screen
     * overrides onBackPressed.
     */
    protected final void goBack() {
        super.onBackPressed();
    }
}
