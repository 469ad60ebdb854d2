/*
 * Walks the login screen's forgotten-credential branches and a first login with a one-time
 * password. It checks dialog texts and what the backend recorded: sent e-mails, stored passwords
 * and request counts. askForEmail fills the retrieve-email form and is used twice in one test, the
 * second time after a refusal. The reset test takes the temporary password from the last e-mail
 * the backend sent, so its login must come after the reset request.
 */
package com.lantenex.android.britishgas.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.menu.MainMenuActivity;
import com.lantenex.android.britishgas.register.RegisterStepTwoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Forgotten e-mail, forgotten password and the one-time password reset, from the login screen
 * against the backend's replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * title is an index into the title list's items, and next is clicked only after all three text
     * fields are typed.
     */
    private void askForEmail(int title, String first, String last, String reference) throws Exception {
        driver.steps("item title " + title, "type firstName " + first, "type surname " + last,
                "type customerReferenceNumber " + reference, "click next");
    }

    @Test
    public void forgottenEmailShowsTheMaskedAddress() throws Exception {
        driver.steps("click forgottenCredentials", "click forgottenEmail");
        assertEquals(RetrieveEmailActivity.class, driver.top().getClass());
        askForEmail(1, "Alex", "Green", "850000000001");

        assertTrue(driver.dialogTexts().contains("[content] The email address you registered with is a****n@example.com."));
    }

    @Test
    public void forgottenEmailRefusesWrongDetailsAndSendsTheUnregisteredToRegistration() throws Exception {
        driver.steps("click forgottenCredentials", "click forgottenEmail");
        // Sam Green with this reference does not match the records. The second try with Brown does
        // match, leads to an e-mail field, and then to registration with the names filled in.
        askForEmail(2, "Sam", "Green", "850000000021");
        assertTrue(driver.dialogTexts().contains("[content] The details you entered don't match our records."));

        driver.steps("dialog ok", "click forgottenCredentials", "click forgottenEmail");
        askForEmail(2, "Sam", "Brown", "850000000021");
        driver.steps("type email sam.brown@example.com", "click next");
        assertEquals(RegisterStepTwoActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[firstName] Sam"));
        assertTrue(driver.texts().contains("[surname] Brown"));
    }

    @Test
    public void forgottenPasswordIsReplacedByTheEmailedTemporaryOne() throws Exception {
        driver.steps("click forgottenCredentials", "click forgottenPassword", "type email nobody@example.com",
                "click sendResetEmail");
        // The unknown address is refused first, and the dialog is closed before trying the
        // registered one.
        assertTrue(driver.dialogTexts().contains("[content] This email address isn't registered."));

        driver.steps("dialog ok", "type email chris.hill@example.com", "click sendResetEmail");
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().contains("[content] We've sent an email to "
                + "chris.hill@example.com with a temporary password. Log in with it to set a new password."));
        String email = driver.backend.emails.get(driver.backend.emails.size() - 1).getString("text");
        // Keeps only the digits between "temporary password is " and the following full stop. For
        // example, "...temporary password is 482913. ..." gives 482913.
        String temporary = email.replaceAll(".*temporary password is (\\d+)\\..*", "$1");

        // Logging in with the temporary password leads to OneTimePasswordActivity instead of the
        // menu.
        driver.step("dialog ok").logIn("chris.hill@example.com", temporary);
        assertEquals(OneTimePasswordActivity.class, driver.top().getClass());
        driver.steps("type password Newpass123", "type confirmPassword Newpass123", "click submit");
        assertEquals(MainMenuActivity.class, driver.top().getClass());
        assertEquals("Newpass123", driver.backend.user("chris.hill@example.com").getString("password"));
    }

    @Test
    public void oneTimePasswordIsReplacedAndTheUserLoggedIn() throws Exception {
        driver.logIn("jo.reed@example.com", "Welcome01");
        assertEquals(OneTimePasswordActivity.class, driver.top().getClass());

        driver.steps("type password Newpass123", "type confirmPassword Newpass124", "click submit");
        assertTrue(driver.dialogTexts().contains("[content] The passwords don't match."));
        // The mismatch is caught in the app: no OneTimePasswordReset request reached the backend.
        assertEquals(0, driver.backend.handled("POST /mobile/iphone/Registration/OneTimePasswordReset"));

        driver.steps("dialog ok", "type confirmPassword Newpass123", "click submit");
        assertEquals(MainMenuActivity.class, driver.top().getClass());
        JSONObject user = driver.backend.user("jo.reed@example.com");
        assertEquals("Newpass123", user.getString("password"));
        // optBoolean gives false when the key is missing, so this holds whether the flag was
        // cleared or removed.
        assertFalse(user.optBoolean("oneTimePassword"));
    }
}
