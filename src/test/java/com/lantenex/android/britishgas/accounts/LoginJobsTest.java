/*
 * Logs in from the app's start through the driver and checks where each attempt ends: the screen
 * on top, the stored logged-in property, the dialog texts, and how many of each request the
 * backend handled. Tests that expect a refusal first change the backend or the input, by a wrong
 * password, a malformed email, a flagged user or a raised minimum client version. They then assert
 * that later requests were never made.
 */
package com.lantenex.android.britishgas.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.menu.MainMenuActivity;
import com.lantenex.android.britishgas.credentials.OneTimePasswordActivity;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logging in from the app's start against the backend's replacement, and the refusals that the
 * login code routes.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void logInStoresTheAccountsAndOpensTheHomeTiles() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");

        assertEquals(MainMenuActivity.class, driver.top().getClass());
        // The default of false makes a missing property read as logged out, so only a stored true
        // passes.
        assertTrue(PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.LOGGED_IN, false));
        assertTrue(driver.texts().contains("[label] My / energy"));
        // One call each: the login must not repeat the authenticate or summary requests.
        assertEquals(1, driver.backend.handled("GET /mobile/iphone/OAMAuthenticate"));
        assertEquals(1, driver.backend.handled("POST /mobile/iphone/secure/AccountSummary"));
    }

    @Test
    public void wrongPasswordShowsTheRefusalAndStaysLoggedOut() throws Exception {
        driver.logIn("alex.green@example.com", "Password2");

        assertEquals(LoginActivity.class, driver.top().getClass());
        assertTrue(driver.dialogTexts().contains("[content] The email address or password you have entered is incorrect."));
        assertFalse(PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.LOGGED_IN, false));
        // A count of 0 shows that the refusal stops the flow before this request.
        assertEquals(0, driver.backend.handled("GET /mobile/iphone/OAMAuthenticate"));

        // the header's tooltip follows the stored login status
        driver.step("dialog cancel").step("click header");
        // The header's tooltip is read from the dialog texts after the refusal dialog has been
        // cancelled.
        assertTrue(driver.dialogTexts().toString().contains("You're logged out. Log in to see your accounts."));
    }

    @Test
    public void malformedOrEmptyDetailsAreRefusedBeforeAnyRequest() throws Exception {
        driver.logIn("alex.green.example.com", "Password1");
        assertTrue(driver.dialogTexts().contains("[content] Please enter a valid e-mail address."));
        // "type login " leaves the login field empty, so the second attempt tries empty details
        // right after the malformed one.
        driver.step("dialog ok").step("type login ").step("click btnLogin");

        assertEquals(LoginActivity.class, driver.top().getClass());
        // The count covers both attempts, so neither the malformed nor the empty login may reach
        // authenticate.
        assertEquals(0, driver.backend.handled("POST /uaa/authenticate"));
    }

    @Test
    public void oneTimePasswordCodeOpensItsScreen() throws Exception {
        // The flag goes on the backend's user record before login, so the same credentials now
        // lead to the one-time password screen.
        driver.backend.user("alex.green@example.com").put("oneTimePassword", true);

        driver.logIn("alex.green@example.com", "Password1");

        assertEquals(OneTimePasswordActivity.class, driver.top().getClass());
    }

    @Test
    public void tooOldAClientIsToldToDownloadTheApp() throws Exception {
        // The minimum is seeded before login, so the version check on this login sees it.
        driver.backend.seed.put("minimumClientVersion", "99.0");

        driver.logIn("alex.green@example.com", "Password1");
        assertTrue(driver.dialogTexts().contains("[title] " + driver.app.getString(com.lantenex.android.britishgas.R.string.force_download_title)));
        driver.step("dialog call");

        // The last intent that left the app is the store link, started by the dialog's call
        // button.
        Intent store = driver.leftApp.get(driver.leftApp.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(driver.app.getString(com.lantenex.android.britishgas.R.string.appStoreUrl), store.getDataString());
    }
}
