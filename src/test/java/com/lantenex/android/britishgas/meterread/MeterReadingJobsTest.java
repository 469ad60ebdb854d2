package com.lantenex.android.britishgas.meterread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.bgb.BusinessAccountSummaryActivity;
import com.lantenex.android.britishgas.menu.MainMenuActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.TableQueryHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dial-wheel reading journeys: a business gas site's read from its account summary, and a
 * residential read from the combined readings tile, each through the journey's summary and
 * SubmitCustomerMeterReadTask to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MeterReadingJobsTest {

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
    public void businessSiteReadReachesTheServerFromTheAccountSummary() throws Exception {
        // the seed's business gas site, stored as adding the account stores it
        ContentValues account = new ContentValues();
        account.put("account_num", "9100000101");
        account.put("title", "Mr");
        account.put("first_name", "Alex");
        account.put("last_name", "Green");
        account.put("email", "alex.green@example.com");
        account.put("type", Cursors.AccountType.BUSINESS_GAS.getLabel());
        Uri uri = TableQueryHelper.insert2(Cursors.Account.uri, account);
        ContentValues site = new ContentValues();
        site.put("account_fk", Integer.valueOf(TableQueryHelper.parseIdFromUri(uri)));
        site.put("business_name", "Green Bakery Ltd");
        site.put("site_number", "10101");
        site.put("meter_id", "G4B10101");
        site.put("meter_point_reference", "7384920101");
        TableQueryHelper.insert2(Cursors.BusinessAccount.uri, site);
        AccountHelper.setSelectedAccountId(TableQueryHelper.parseIdFromUri(uri));

        driver.open(new Intent(driver.app, BusinessAccountSummaryActivity.class)).step("tap Submit a meter reading");
        assertEquals(MeterReadingActivity.class, driver.top().getClass());
        driver.step("dials meterDials 000012400").step("click button_right");
        assertEquals(MeterReadSummaryActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("[reading] 000012400"));

        driver.step("click ok");
        JSONObject stored = driver.backend.seed.getJSONObject("businessSites").getJSONObject("9100000101");
        assertEquals("000012400", stored.getString("LastMeterRead"));
        assertEquals("000012400", stored.getJSONArray("MeterReadHistory").getJSONObject(0)
                .getJSONArray("TariffDetails").getJSONObject(0).getString("Read"));
    }

    @Test
    public void combinedTileReadReachesTheServerThroughTheJourneysSummary() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        AccountHelper.setSelectedAccountId(1);                           // the gas account, as a picker leaves it
        driver.step("tap Gas and / electricity readings").step("tap Enter Gas Reading");
        assertEquals(MeterReadingActivity.class, driver.top().getClass());
        driver.step("dials meterDials 01300").step("click button_right");
        assertTrue(driver.texts().toString(), driver.texts().contains("[reading] 01234") && driver.texts().contains("[reading] 01300"));

        driver.step("click ok");
        assertEquals(MainMenuActivity.class, driver.top().getClass());
        JSONObject meter = driver.backend.account("850000000001").getJSONObject("Summary").getJSONArray("ContractAccount")
                .getJSONObject(0);
        assertEquals("01300", meter.getString("LastMeterRead"));
    }
}
