/*
 * Exercises registration from the login screen under Robolectric, each test starting from a fresh
 * launch with no one logged in. startAsSam fills step one and the name step; a test then chooses
 * how the customer is found: by customer reference, by postcode with bank digits, or by a
 * temporary code sent by e-mail. setPassword completes the password step, after which tests check
 * the screen reached, the popups shown and which users the backend holds.
 */
package com.lantenex.android.britishgas.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.accounts.AccountSummaryActivity;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.menu.MainMenuActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Registering from the login screen against the backend's replacement: the seed's customer Mrs
 * Sam Brown (customer reference 850000000021, postcode BS1 5TR, bank account ending 4321) has no
 * online account yet.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    /**
     * Launched but not logged in, so each test starts on the login screen.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Step one with the e-mail, then the name step as Mrs Sam Brown. */
    private void startAsSam(String email) throws Exception {
        // Picks entry 2 of the title list before the names; the e-mail decides whether the flow
        // goes on to the name step or, when already registered, to login.
        driver.steps("click btnRegister", "type email " + email, "click next",
                "item title 2", "type firstName Sam", "type surname Brown");
    }

    private void setPassword(String password, String again) throws Exception {
        // Types both password fields and submits; a mismatch is refused with no Step3 post, as the
        // postcode test's zero count shows.
        driver.steps("type password " + password, "type password_again " + again, "click submit");
    }

    /**
     * Registers, logs in, and Make a payment opens the new account's summary while the menu's push
     * profile update settles (on a tall phone the tile's picker shows over the menu, as in the launcher).
     */
    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    public void registersWithTheCustomerReferenceLogsInAndOpensTheSummary() throws Exception {
        startAsSam("sam.brown@example.com");
        // The customer reference path skips the postcode and bank steps and goes straight to the
        // password.
        driver.steps("click btnHaveCustomerNumber", "type enterDetailsEditText 850000000021", "click btnVerifyDetails");
        setPassword("Secret123", "Secret123");
        // Presses the call button of the popup that follows the submit, leaving the completion
        // screen on top.
        driver.step("dialog call");

        assertEquals(RegistrationCompleteActivity.class, driver.top().getClass());
        JSONObject user = driver.backend.user("sam.brown@example.com");
        // The new backend user must carry the customer's reference number and the password exactly
        // as typed.
        assertEquals("600000000002", user.getString("ucrn"));
        assertEquals("Secret123", user.getString("password"));

        driver.step("click submit");
        assertEquals(MainMenuActivity.class, driver.top().getClass());

        // Closes the popup over the menu, opens home tile 3 and then the new account by its
        // reference.
        driver.steps("dialog closeNewButton", "item icons 3", "tap 850000000021");
        assertEquals(AccountSummaryActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[value] £20.00"));
        // The summary must show £20.00, and the push profile update started from the menu must
        // have finished with SUCCESS.
        assertEquals(Service.Status.SUCCESS,
                AccountHelper.getServiceStatus(driver.app, Service.Name.PushUpdateProfileService));
    }

    @Test
    public void registeredEmailOrCustomerOpensTheLoginPrefilledAndAnUnknownCustomerIsRefused() throws Exception {
        // An e-mail that already has an account goes to login with loginType 1 and the e-mail in
        // the login field.
        driver.steps("click btnRegister", "type email alex.green@example.com", "click next");
        assertEquals(LoginActivity.class, driver.top().getClass());
        assertEquals(1, driver.top().getIntent().getIntExtra("loginType", 0));
        assertTrue(driver.texts().contains("[login] alex.green@example.com"));

        driver.steps("back");
        startAsSam("sam.new@example.com");
        // The reference of an already registered customer, under names that do not match it, is
        // refused as not found.
        driver.steps("click btnHaveCustomerNumber", "type enterDetailsEditText 850000000001", "click btnVerifyDetails");
        assertTrue(driver.dialogTexts().contains("[content] We couldn't find your details. Please check them and try again."));

        // With matching names the flow goes to login with loginType 2 and names the e-mail already
        // registered, and no user is created for the new e-mail.
        driver.steps("back", "type firstName Alex", "type surname Green", "click btnHaveCustomerNumber",
                "type enterDetailsEditText 850000000001", "click btnVerifyDetails");
        assertEquals(LoginActivity.class, driver.top().getClass());
        assertEquals(2, driver.top().getIntent().getIntExtra("loginType", 0));
        assertTrue(String.valueOf(driver.texts()).contains("different e-mail address: alex.green@example.com"));
        assertNull(driver.backend.user("sam.new@example.com"));
    }

    @Test
    public void findsTheCustomerByPostcodeWithBankDigitsOrCustomerReference() throws Exception {
        startAsSam("sam.brown@example.com");
        // A matching postcode leads to the screen that finds the customer's accounts.
        driver.steps("click btnDoNotHaveCustomerNumber", "type enterDetailsEditText BS1 5TR", "click btnVerifyDetails");
        assertEquals(RegisterStepTwoFindAccounts.class, driver.top().getClass());

        // The four bank digit boxes read 4, 3, 2, 9 and are refused; changing the last to 1
        // matches and moves on to the password step.
        driver.steps("click btnIPayByDirectDebit", "type bankAccountEditText1 4", "type bankAccountEditText2 3",
                "type bankAccountEditText3 2", "type bankAccountEditText4 9", "click btnNextCreatePassword");
        assertTrue(driver.dialogTexts().contains("[content] We couldn't find your details. Please check them and try again."));
        driver.steps("type bankAccountEditText4 1", "click btnNextCreatePassword");
        assertEquals(RegisterStepThreeActivity.class, driver.top().getClass());

        // Different passwords give a popup, and the first password field is cleared.
        setPassword("Secret123", "Secret124");
        assertTrue(driver.dialogTexts().contains("[content] The passwords don't match."));
        assertEquals("", ((android.widget.TextView) driver.view("password")).getText().toString());

        // Two backs return to the find screen, where the more-options path with the customer
        // reference also reaches the password step.
        driver.steps("back", "back", "click btnINeedMoreOptions", "type customerReferenceNumberEditText 850000000021",
                "click btnVerifyDetails");
        assertEquals(RegisterStepThreeActivity.class, driver.top().getClass());
        // No Step3 post was made, so the mismatched passwords never reached the backend.
        assertEquals(0, driver.backend.handled("POST /mobile/iphone/Registration/Step3"));
    }

    @Test
    public void temporaryCodeFromTheEmailLinkFinishesTheRegistration() throws Exception {
        startAsSam("sam.brown@example.com");
        driver.steps("click btnDoNotHaveCustomerNumber", "type enterDetailsEditText BS1 5TR", "click btnVerifyDetails",
                "click btnEmailMeTemporaryCode");
        // Reads the code the backend stored on the first seeded customer after the e-mail request.
        String code = driver.backend.seed.getJSONArray("customers").getJSONObject(0).getString("temporaryCode");

        // Opens the e-mail's link as a VIEW intent carrying the e-mail and the encoded postcode;
        // it must open the temporary code screen.
        driver.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("energyapp://registration?email=sam.brown@example.com&postcode=BS1%205TR")));
        assertEquals(RegisterSetTemporaryCode.class, driver.top().getClass());
        // Appending a 0 makes the code wrong and the popup refuses it; the exact code then passes
        // to the password step.
        driver.steps("type temporaryCode " + code + "0", "click btnVerifyDetails");
        assertTrue(driver.dialogTexts().contains("[content] The temporary code you entered is not correct."));

        driver.steps("type temporaryCode " + code, "click btnVerifyDetails");
        setPassword("Secret123", "Secret123");
        driver.steps("dialog call");
        assertEquals(RegistrationCompleteActivity.class, driver.top().getClass());
        // The user exists once the password step completes.
        assertNotNull(driver.backend.user("sam.brown@example.com"));

        driver.step("click submit");
        assertEquals(MainMenuActivity.class, driver.top().getClass());
    }

    @Test
    public void termsLinksShowTheStaticContent() throws Exception {
        startAsSam("sam.brown@example.com");
        driver.steps("click btnHaveCustomerNumber", "type enterDetailsEditText 850000000021", "click btnVerifyDetails");
        setPassword("Secret123", "Secret123");

        // Tapping the popup's content opens the terms screen; after back, its bottom part opens
        // the paperless billing text.
        driver.step("dialog content");
        assertEquals(RegisterTermsActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[-] By registering you accept our terms for using the app."));
        driver.steps("back", "dialog contentBottom");
        assertTrue(driver.texts().contains("[-] Your bills will be emailed to you instead of posted."));
    }
}
