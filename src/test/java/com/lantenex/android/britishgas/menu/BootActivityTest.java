package com.lantenex.android.britishgas.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.androidkeystore.AndroidKeyStoreStandIn;

/**
 * The launcher routes on the stored logged-in flag: to the login screen when it is false, else to
 * the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void loggedOutOpensLogin() {
        assertEquals(LoginActivity.class.getName(), routedTo());
    }

    @Test
    public void loggedInOpensMainMenu() {
        PropertiesHelper.setBooleanProperty(Cursors.Properties.Values.LOGGED_IN, true);
        assertEquals(MainMenuActivity.class.getName(), routedTo());
    }

    /** Starts the launcher and returns the class of the screen it opened. */
    private static String routedTo() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(BootActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}
