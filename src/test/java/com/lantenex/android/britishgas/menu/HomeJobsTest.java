/*
 * Logs the seeded users in through the driver and checks, for each logged-in job, the top screen,
 * its texts, the stored properties and how many times the fake backend handled each request. A
 * count of 2 for authenticate and AccountSummary shows a second login without typing, after a
 * relaunch or an upgrade. Tile checks read the module list straight from ModuleManager; two
 * helpers turn that list into strings, so they can be compared before and after restarts. Every
 * test starts from a freshly launched driver and stops it afterwards.
 */
package com.lantenex.android.britishgas.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.galbevel.push.RegistrationState;
import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.OptionsActivity;
import com.lantenex.android.britishgas.accounts.AccountSummaryEnergyAccountPicker;
import com.lantenex.android.britishgas.accounts.InsuranceRepairAccountPickerActivity;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.contactus.ContactUsActivity;
import com.lantenex.android.britishgas.emergency.EmergencyActivity;
import com.lantenex.android.britishgas.explore.app.ExploreAppActivity;
import com.lantenex.android.britishgas.help.HelpActivity;
import com.lantenex.android.britishgas.meterread.MeterReadEnergyAccountPicker;
import com.lantenex.android.britishgas.module.ModuleManager;
import com.lantenex.android.britishgas.module.ModuleTile;
import com.lantenex.android.britishgas.motd.MessageOfTheDayActivity;
import com.lantenex.android.britishgas.prepay.topup.PrepayAccountPickerActivity;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.PropertiesHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The logged-in home: its tiles and previews, the session's refresh, shortcuts, the upgrade
 * refresh, static content, the message of the day, push registration, the home handle and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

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
    public void aTileOpensItsPickerWithTheUsersAccounts() throws Exception {
        // The first tile of the icons grid opens the picker; both of the user's customer numbers
        // must be listed.
        driver.logIn("alex.green@example.com", "Password1").step("item icons 0");

        assertEquals(AccountSummaryEnergyAccountPicker.class, driver.top().getClass());
        // The double space is part of the shown text, and contains compares whole entries.
        assertTrue(driver.texts().contains("[subHeading] Customer  number: 850000000001"));
        assertTrue(driver.texts().contains("[subHeading] Customer  number: 850000000002"));
    }

    @Test
    public void aPickerShownAgainKeepsTheAddressHeaderOfAccountsThatShareIt() throws Exception {
        // The notification step and the back bring the picker to the top a second time, and the
        // shared address header must still be there.
        driver.logIn("chris.hill@example.com", "Password1").step("item icons 0").step("notification").step("back");

        assertEquals(AccountSummaryEnergyAccountPicker.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[address] 9, Hill Rise, HU1 3AA, Hull"));
    }

    @Test
    public void previewDialButtonGoesThroughTheCallPopupToTheDialler() throws Exception {
        driver.logIn("pat.moore@example.com", "Password1").step("item icons 2").step("click dial");
        assertTrue(driver.dialogTexts().contains("[numToCall] 0800 000 0001"));
        driver.step("dialog call");

        // The last intent that left the app; the action is checked too, because the popup must
        // send ACTION_CALL, not just carry the number.
        Intent call = driver.leftApp.get(driver.leftApp.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0800 000 0001"), call.getData());
    }

    @Test
    public void relaunchLogsInAgainWithTheStoredCredentials() throws Exception {
        // Back leaves the app and launch starts it again, so the stored credentials log in with no
        // typing, and each request is handled twice.
        driver.logIn("alex.green@example.com", "Password1").step("back").step("launch");

        assertEquals(MainMenuActivity.class, driver.top().getClass());
        assertEquals(2, driver.backend.handled("POST /uaa/authenticate"));
        assertEquals(2, driver.backend.handled("POST /mobile/iphone/secure/AccountSummary"));
    }

    @Test
    public void eachShortcutOpensItsScreen() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        // Indexed by topic minus one: topic 1 expects the contact screen, topic 8 the insurance
        // repair picker, so this order fixes the topic numbering the menu must keep.
        Class<?>[] screens = { ContactUsActivity.class, EmergencyActivity.class, HelpActivity.class,
                ExploreAppActivity.class, MeterReadEnergyAccountPicker.class, PrepayAccountPickerActivity.class,
                AccountSummaryEnergyAccountPicker.class, InsuranceRepairAccountPickerActivity.class };
        for (int topic = 1; topic <= screens.length; topic++) {
            // The flag marks the intent as a shortcut and the topic picks the screen; the menu is
            // reopened for each topic in turn.
            Intent shortcut = new Intent(driver.app, MainMenuActivity.class)
                    .putExtra("shortcut_identifier", true).putExtra("shortcut_topic", topic);
            driver.open(shortcut);
            // The message names the failing topic.
            assertEquals("topic " + topic, screens[topic - 1], driver.top().getClass());
        }
    }

    @Test
    public void upgradeRelaysTheTilesAndLogsInAgain() throws Exception {
        // The upgrade step relays the tiles and logs in again, so both requests count twice.
        driver.logIn("alex.green@example.com", "Password1").step("upgrade");

        assertEquals(2, driver.backend.handled("POST /uaa/authenticate"));
        assertEquals(2, driver.backend.handled("POST /mobile/iphone/secure/AccountSummary"));
        boolean smartMeterTile = false;
        for (ModuleTile tile : ModuleManager.getInstance(driver.app, false).getModules()) {
            // The name holds a line break, so it is matched by prefix; |= keeps the flag true once
            // any tile matches.
            smartMeterTile |= tile.getName().startsWith("Book\nsmart meter");
        }
        assertTrue(smartMeterTile);
    }

    @Test
    public void theMenuKeepsItsTilesOnEveryStartAndHasNoNectarTile() throws Exception {
        // The seed is edited before login, so the account summary the app fetches already carries
        // this status for that account.
        driver.backend.account("850000000004").getJSONObject("Summary").put("StatusCode", 1000);
        driver.logIn("alex.green@example.com", "Password1");
        String tiles = tileNames();
        assertEquals("Book an\nengineer 1\n", badges());               // the bookable HomeCare account
        // Opening a tile, going to options, backing out and relaunching start the menu several
        // times; the tile list and badges must come out the same each time.
        driver.step("item icons 0").step("back").step("click options").step("back").step("launch");

        assertEquals(tiles, tileNames());
        assertEquals("Book an\nengineer 1\n", badges());
        assertFalse(tiles.contains("NectarAccountSummaryActivity"));
        assertTrue(tiles.contains("CombinedMeterReadingActivity"));
    }

    /**
     * Adds only tiles whose order is above zero, as name, space, order and newline; a single tile
     * named Book an\nengineer with order 1 gives exactly the expected string.
     */
    private String badges() {
        StringBuilder badges = new StringBuilder();
        for (ModuleTile tile : ModuleManager.getInstance(driver.app, false).getModules()) {
            badges.append(tile.getOrder() > 0 ? tile.getName() + " " + tile.getOrder() + "\n" : "");
        }
        return badges.toString();
    }

    /**
     * One activity class name per line, in module order, so any added, dropped or reordered tile
     * makes the strings differ.
     */
    private String tileNames() {
        StringBuilder names = new StringBuilder();
        for (ModuleTile tile : ModuleManager.getInstance(driver.app, false).getModules()) {
            names.append(tile.getActivityFQN()).append('\n');
        }
        return names.toString();
    }

    @Test
    public void newerStaticContentIsUsedAndItsWhatsNewShowsOnce() throws Exception {
        // Logs in field by field, so the dialog the login raises is still open to check.
        driver.step("type login alex.green@example.com").step("type password Password1").step("click btnLogin");
        assertTrue(driver.dialogTexts().contains("[-] • See your balance as soon as you log in."));

        // After closing the popup and relaunching, the same line must not show again.
        driver.step("dialog closeNewButton").step("back").step("launch");
        assertFalse(driver.dialogTexts().contains("[-] • See your balance as soon as you log in."));
        // >= rather than == leaves room for further content requests from the relaunch.
        assertTrue(driver.backend.handled("POST /mobile/iphone/secure/staticContent") >= 2);   // head check, content
    }

    @Test
    public void messageOfTheDayNotificationOpensItsText() throws Exception {
        // Runs while logged out; the expected text is read from the first motd entry of the
        // backend's seed, so it follows any change to the seed.
        driver.step("notification");

        assertEquals(MessageOfTheDayActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[motd_text] " + driver.backend.seed.getJSONArray("motd").getJSONObject(0).getString("text")));
    }

    @Test
    public void loggingInRegistersForPushWithTheAccountNumbers() throws Exception {
        driver.logIn("alex.green@example.com", "Password1").step("item icons 0");   // the menu pauses

        assertTrue(PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.IS_REGISTERED_FOR_PUSH, false));
        // The push fake keeps registrations by integration id and the device's registration id;
        // the account numbers must appear in its tags.
        JSONObject held = driver.push.registration("YOUR_INTEGRATION_ID", RegistrationState.getRegistrationId(driver.app));
        assertNotNull(held);
        assertTrue(held.getJSONObject("tags").toString().contains("850000000001"));
    }

    @Test
    public void homeHandleReturnsToTheMenu() throws Exception {
        // The home handle is dragged from a screen two levels below the menu.
        driver.logIn("alex.green@example.com", "Password1").step("item icons 0").step("tap 850000000001")
                .step("drag home");

        assertEquals(MainMenuActivity.class, driver.top().getClass());
    }

    @Test
    public void logOutEndsTheSessionAndShowsTheLoginScreen() throws Exception {
        driver.logIn("alex.green@example.com", "Password1").step("click options");
        assertEquals(OptionsActivity.class, driver.top().getClass());
        // The log-out confirmation is accepted with the dialog's call button.
        driver.step("tap Log out").step("dialog call");

        assertEquals(LoginActivity.class, driver.top().getClass());
        assertFalse(PropertiesHelper.getBooleanProperty(Cursors.Properties.Values.LOGGED_IN, false));
        // Exactly one logout request, and no session is left open on the backend.
        assertEquals(1, driver.backend.handled("POST /mobile/iphone/MobileLogout"));
        assertEquals(0, driver.backend.openSessions());
    }
}
