/*
 * Drives the app from launch through login to one account's summary screen and checks the texts
 * that screen shows, against the driver's backend. Each test gets a new driver logged in as the
 * same user and stops it afterwards. The second test expires the backend's access tokens first,
 * then counts the token and account requests the backend handled.
 */
package com.lantenex.android.britishgas.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantenex.android.britishgas.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My energy → an account → its summary, with the balance that the replacement holds for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSummaryJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // launch and logIn both return the driver, so this one chain leaves every test starting
        // from a logged-in driver.
        driver = new AppDriver(null).launch().logIn("alex.green@example.com", "Password1");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void gasAccountSummaryShowsItsBalanceAndCells() throws Exception {
        driver.step("item icons 0").step("tap 850000000001");

        assertEquals(AccountSummaryActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[value] £45.67"));
        assertTrue(driver.texts().contains("[subScript] in debit"));
        assertTrue(driver.texts().contains("[heading] Payment history"));
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheBalanceStillShows() throws Exception {
        driver.backend.expireAccessTokens();

        driver.step("item icons 0").step("tap 850000000002");

        assertTrue(driver.texts().contains("[value] £12.50"));
        assertTrue(driver.texts().contains("[subScript] in credit"));
        // Exact counts pin the calls: one more refresh or one more account fetch would raise a
        // count above 2 and fail the test.
        assertEquals(2, driver.backend.handled("POST /uaa/oauth/token"));
        assertEquals(2, driver.backend.handled("GET /v1/energy-accounts/850000000002"));
    }
}
