/*
 * Logs in, opens the usage tile for an account, and checks the usage screens built from the
 * backend's ConsumptionData answer, along with what the local database then holds. The first two
 * tests count ConsumptionData requests: one fetch serves every screen of an account, and a second
 * account needs its own fetch. The third test deletes the gas contract row, calls the database
 * service directly and expects it to refuse. The tall screen qualifier gives the screens room for
 * more rows.
 */
package com.lantenex.android.britishgas.accounts.consumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.graph.GraphActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.CursorQueryHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.service.ServiceException;
import com.lantenex.android.britishgas.service.impl.ConsumptionDataServiceDBImpl;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The usage hub (Your usage tile, gas account) and its screens from the server's ConsumptionData:
 * the consumption table, the meter-read history and the graph, fetched once while fresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class UsageJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
        driver.logIn("alex.green@example.com", "Password1");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void hubOpensTheTableTheReadsAndTheGraphFromOneFetch() throws Exception {
        driver.step("item icons 3").step("tap 850000000001");
        assertEquals(UsageOptionsPickerActivity.class, driver.top().getClass());

        driver.step("tap Your usage");
        List<String> table = driver.texts();
        // The year is taken from the clock, so the expected estimated, current-year and
        // previous-year texts follow the current year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(ConsumptionDataActivity.class, driver.top().getClass());
        // Worked through: 1400 + 1250 + 1050 = 3700 kWh, which matches the reading text, and 3700
        // × 7.42p = 27454p, which shows as 274.54.
        assertTrue(table.toString(), table.containsAll(java.util.Arrays.asList("[dateHeader] Quarter", "[date] Jan-Mar",
                "[estimated] " + year, "[reading] 3700.00", "[value] 274.54")));   // 1400 + 1250 + 1050 kWh at 7.42p

        driver.step("back").step("tap Meter reading history");
        List<String> reads = driver.texts();
        assertEquals(MeterReadHistoryActivity.class, driver.top().getClass());
        assertTrue(reads.toString(), reads.containsAll(java.util.Arrays.asList("[date] 02 Aug 2026", "[estimated] Estimated", "[reading] 01015", "[value] 88.00")));

        driver.step("back").step("tap View usage graph");
        assertEquals(GraphActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("[currentYear] " + year)
                && driver.texts().contains("[previousYear] " + (year - 1)));
        // A count of 1 after three screens means the reads and graph screens issued no request of
        // their own.
        assertEquals(1, driver.backend.handled("POST /mobile/iphone/secure/ConsumptionData"));   // fresh for the timeout
    }

    @Test
    public void electricityFetchKeepsTheGasAccountsStoredUsageAndReads() throws Exception {
        // The gas account goes first and two backs return to the menu; the electricity fetch then
        // runs with the gas data already stored.
        driver.steps("item icons 3", "tap 850000000001", "tap Your usage", "back", "back");
        driver.steps("item icons 3", "tap 850000000002", "tap Your usage");
        assertEquals(ConsumptionDataActivity.class, driver.top().getClass());
        assertEquals(2, driver.backend.handled("POST /mobile/iphone/secure/ConsumptionData"));

        int gas = AccountHelper.getContractIdForSerialAndType(driver.app, "850000000001", Cursors.AccountType.GAS);
        Cursor reads = CursorQueryHelper.getContractCursor(driver.app, gas);
        Cursor quarters = CursorQueryHelper.getQuarterlyConsumption(driver.app, gas);
        try {
            // 2 reads and 8 quarters are what the gas account must still hold; a fetch that wiped
            // other accounts' rows would lower these counts.
            assertEquals("gas meter reads", 2, reads.getCount());
            assertEquals("gas quarters", 8, quarters.getCount());
        } finally {
            // Both cursors close in finally, even when an assertion fails.
            reads.close();
            quarters.close();
        }
    }

    @Test
    public void consumptionDataWithoutALocalContractAccountStoresNothing() throws Exception {
        int gas = AccountHelper.getContractIdForSerialAndType(driver.app, "850000000001", Cursors.AccountType.GAS);
        // Deleting the contract row by its _id leaves a serial that the service cannot match to a
        // local contract account.
        driver.app.getContentResolver().delete(Cursors.ContractAccount.uri, "_id=?", new String[] { String.valueOf(gas) });
        try {
            new ConsumptionDataServiceDBImpl(driver.app).fetchConsumptionData("850000000001", Cursors.AccountType.GAS, "k");
            fail("stored usage for a contract account the app doesn't hold");
        } catch (ServiceException e) {
            // The service reports the failure through this ServiceException message instead of
            // storing rows.
            assertEquals("Unable to download consumption data", e.getMessage());
        }
        assertTrue(!CursorQueryHelper.hasConsumptionData(driver.app, 0));
    }
}
