/*
 * Checks the business-customer screens through the driver: the business tile's store offer, and
 * registering business electricity accounts through the add-account form. That form posts
 * BusinessRegisterCustomer and stores the account locally. Accounts are looked up in the local
 * store by account and site number pair. The summary screen is opened by selecting a stored
 * account id and starting the screen directly.
 */
package com.lantenex.android.britishgas.bgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.accounts.LoginActivity;
import com.lantenex.android.britishgas.meterread.MeterReadingActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Business customers: the tile's store redirect, and adding a business electricity account
 * (BusinessRegisterCustomer), which is stored, shown, read and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessJobsTest {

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
    public void businessTileOffersTheBusinessAppFromTheStore() throws Exception {
        // There is no login first: the Business tile is tapped among the login screen's tiles.
        driver.step("tap Business");
        assertEquals(BusinessAccountPickerActivity.class, driver.top().getClass());
        assertTrue(driver.dialogTexts().contains("[call] Download"));

        driver.step("dialog call");
        assertEquals(Intent.ACTION_VIEW, driver.leftApp.get(driver.leftApp.size() - 1).getAction());
        // After the store intent leaves, the login screen is on top again.
        assertEquals(LoginActivity.class, driver.top().getClass());
    }

    @Test
    public void addedAccountIsStoredShownAndRemoved() throws Exception {
        // The add-account screen is started directly from an intent rather than reached by
        // touches.
        driver.open(new Intent(driver.app, BusinessAddAccountTypeActivity.class));
        driver.steps("tap Electricity", "type accountNumber A1234567", "type siteNumber 123", "click save");
        // A site number of 3 characters is refused against the 5-character minimum, and the later
        // count of 1 shows that this save posted nothing.
        assertTrue(driver.dialogTexts().contains("[content] Your Site number is too short.  There is a minimum of 5 characters."));

        // The form continues from the refusal: 7654321 has 7 characters, and the supply number's
        // three parts and the contact details follow.
        driver.steps("dialog ok", "type siteNumber 7654321", "type meterId M123456", "click supplyNumber",
                "type part1 12", "type part2 34567890", "type part3 123", "click btnSave",
                "type businessName Brown Bakery", "type firstName Sam", "type lastName Brown",
                "type phoneNumber 01179496000", "type email sam@bakery.example.com", "click save");
        assertEquals(1, driver.backend.handled("POST /mobile/iphone/BusinessRegisterCustomer"));
        assertEquals(LoginActivity.class, driver.top().getClass());
        // The lookup uses 1234567, which is the typed account number without its leading A.
        assertTrue(AccountHelper.accountExists(driver.app, "1234567", "7654321"));

        List<Integer> ids = AccountHelper.getAllAccountIds(driver.app);
        // The only stored account is the first id, and it is selected before the summary screen
        // starts.
        AccountHelper.setSelectedAccountId(ids.get(0));
        Intent summary = new Intent(driver.app, BusinessAccountSummaryActivity.class);
        driver.open(summary);
        assertTrue(driver.texts().contains("[titleTextView] Business electricity"));
        // The 13 digits come from part1 12, part2 34567890 and part3 123 joined in order:
        // 1234567890123.
        assertTrue(driver.texts().contains("[value] 1234567890123"));
        driver.steps("tap Submit a meter reading");
        assertEquals(MeterReadingActivity.class, driver.top().getClass());

        driver.steps("back");
        // The summary is opened again after backing out of the meter reading screen, to reach its
        // remove action.
        driver.open(summary);
        driver.steps("tap Remove this account", "click ok");
        // Confirming with ok removes the stored pair, so the same lookup now fails.
        assertFalse(AccountHelper.accountExists(driver.app, "1234567", "7654321"));
    }

    @Test
    public void secondAddedAccountKeepsTheFirstOnesBusinessDetails() throws Exception {
        driver.open(new Intent(driver.app, BusinessAddAccountTypeActivity.class));
        driver.steps("tap Electricity", "type accountNumber A1234567", "type siteNumber 7654321", "type meterId M123456",
                "click supplyNumber", "type part1 12", "type part2 34567890", "type part3 123", "click btnSave",
                "type businessName Brown Bakery", "type firstName Sam", "type lastName Brown",
                "type phoneNumber 01179496000", "type email sam@bakery.example.com", "click save");
        driver.open(new Intent(driver.app, BusinessAddAccountTypeActivity.class));
        driver.steps("tap Electricity", "type accountNumber A2345678", "type siteNumber 8765432", "type meterId M234567",
                "click supplyNumber", "type part1 12", "type part2 34567891", "type part3 234", "click btnSave",
                "type businessName Brown Cafe", "type firstName Sam", "type lastName Brown",
                "type phoneNumber 01179496001", "type email sam@cafe.example.com", "click save");
        // Two posts are expected, one per account, and both number pairs must still be stored
        // afterwards.
        assertEquals(2, driver.backend.handled("POST /mobile/iphone/BusinessRegisterCustomer"));
        assertTrue(AccountHelper.accountExists(driver.app, "2345678", "8765432"));
        assertTrue("first account's business row", AccountHelper.accountExists(driver.app, "1234567", "7654321"));
    }
}
