/*
 * Sets up an account either by writing rows through TableQueryHelper or by logging in, turns the
 * dial wheels through the driver, and checks the summaries, popups and the backend's seed after
 * submitting. The business test inserts the account row, then a site row keyed by that row's new
 * id, and selects that id before it opens the summary screen, so those steps must run in this
 * order. In the combined tests, index 0 of the account's meters holds the gas reads and index 1
 * the electricity reads. readCombined also checks that each summary row shows the previous read
 * beside the new one.
 */
package com.lantenex.android.britishgas.meterread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.bgb.BusinessAccountSummaryActivity;
import com.lantenex.android.britishgas.providers.AccountHelper;
import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.providers.TableQueryHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dial-wheel reading journeys: a business gas site's read from its account summary, and the
 * user's combined account read from the combined readings tile, each through the journey's summary
 * and SubmitCustomerMeterReadTask to the server; and the combined account picked from the Submit
 * meter reading tile, both reads in one submission, held when one fuel is out of tolerance.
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
        // The insert returns the new row's uri, whose id links the site below and is then
        // selected.
        Uri uri = TableQueryHelper.insert(Cursors.Account.uri, account);
        ContentValues site = new ContentValues();
        // account_fk ties the site to the account row just inserted.
        site.put("account_fk", Integer.valueOf(TableQueryHelper.parseIdFromUri(uri)));
        site.put("business_name", "Green Bakery Ltd");
        site.put("site_number", "10101");
        site.put("meter_id", "G4B10101");
        site.put("meter_point_reference", "7384920101");
        TableQueryHelper.insert(Cursors.BusinessAccount.uri, site);
        // The summary is opened without extras, so the selected account id is what points it at
        // this account.
        AccountHelper.setSelectedAccountId(TableQueryHelper.parseIdFromUri(uri));

        driver.open(new Intent(driver.app, BusinessAccountSummaryActivity.class)).step("tap Submit a meter reading");
        assertEquals(MeterReadingActivity.class, driver.top().getClass());
        // Nine digits are set here, where the residential tests set five.
        driver.step("dials meterDials 000012400").step("click button_right");
        assertEquals(MeterReadSummaryActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("[reading] 000012400"));

        driver.step("click ok");
        // The backend keeps business sites by account number; the read must be the last read and
        // also the first history row.
        JSONObject stored = driver.backend.seed.getJSONObject("businessSites").getJSONObject("9100000101");
        assertEquals("000012400", stored.getString("LastMeterRead"));
        assertEquals("000012400", stored.getJSONArray("MeterReadHistory").getJSONObject(0)
                .getJSONArray("TariffDetails").getJSONObject(0).getString("Read"));
    }

    /** The seed's combined account's meter of the fuel, as the replacement holds it. */
    private JSONObject combinedMeter(final int index) throws Exception {
        return driver.backend.account("850000000008").getJSONObject("Summary").getJSONArray("ContractAccount")
                .getJSONObject(index);
    }

    @Test
    public void combinedTileReadsTheUsersCombinedAccountThroughTheJourneysSummary() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        // The gas dials come first; the electricity dials follow the first button_right.
        driver.step("tap Gas and / electricity readings").step("tap Enter Gas Reading");
        assertEquals(MeterReadingActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("[account] Customer number: 850000000008"));
        // Gas then electricity, each followed by button_right.
        driver.step("dials meterDials 03150").step("click button_right").step("dials meterDials 41350").step("click button_right");
        assertTrue(driver.texts().toString(), driver.texts().contains("[reading] 03150") && driver.texts().contains("[reading] 41350"));

        driver.step("click ok");
        // The confirmation comes as a popup while the journey's summary stays on top.
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().contains("[content] Thanks, your reading is on your account."));
        assertEquals(MeterReadSummaryActivity.class, driver.top().getClass());
        assertEquals("03150", combinedMeter(0).getString("LastMeterRead"));
        assertEquals("41350", combinedMeter(1).getString("LastMeterRead"));
    }

    /** Logs in, picks the combined account from the Submit meter reading tile and reads both meters. */
    private void readCombined(final String gas, final String electricity) throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        // The combined account is picked from the same picker as the gas account, and the popup is
        // confirmed.
        driver.step("tap Submit / meter reading").step("tap 850000000008").step("dialog call");
        driver.step("dials meterDials " + gas).step("click button_right").step("dials meterDials " + electricity)
                .step("click button_right");
        // The fixed values are the previous reads, 03100 for gas and 41200 for electricity, listed
        // beside the new ones.
        assertTrue(driver.texts().toString(), driver.texts().contains("[reading] 03100") && driver.texts().contains("[reading] " + gas)
                && driver.texts().contains("[reading] 41200") && driver.texts().contains("[reading] " + electricity));
        driver.step("click ok");
    }

    @Test
    public void combinedAccountFromThePickerTakesBothReadsInOneSubmission() throws Exception {
        readCombined("03150", "41350");
        assertEquals(com.lantenex.android.britishgas.meter.MeterReadResultActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("[statusMsg2] Gas: 03150")
                && driver.texts().contains("[statusMsg1] Electricity: 41350"));
        // A single SubmitReading request carries both reads.
        assertEquals(1, driver.backend.handled("POST /mobile/iphone/SubmitReading"));
        assertEquals("03150", combinedMeter(0).getString("LastMeterRead"));
        assertEquals("41350", combinedMeter(1).getString("LastMeterRead"));
        JSONArray history = driver.backend.account("850000000008").getJSONArray("MeterReadHistory");
        // Checks the type and read of both history rows in one string, in gas-then-electricity
        // order: Gas 03150 Electricity 41350.
        assertEquals("Gas 03150 Electricity 41350", history.getJSONObject(0).getString("AccountType") + " "
                + history.getJSONObject(0).getJSONArray("TariffDetails").getJSONObject(0).getString("Read") + " "
                + history.getJSONObject(1).getString("AccountType") + " "
                + history.getJSONObject(1).getJSONArray("TariffDetails").getJSONObject(0).getString("Read"));
    }

    @Test
    public void oneFuelOutOfToleranceKeepsBothReadsOut() throws Exception {
        // Gas 03150 is above 03100, but electricity 41000 is below 41200, and the whole submission
        // is questioned.
        readCombined("03150", "41000");
        assertTrue(driver.texts().toString(), driver.texts().contains("[nextActionButton] Retry") && driver.texts()
                .contains("[statusMsg1] Your reading of 41000 is lower than your last reading of 41200. Please check it. If it's right, tap Retry and send it again."));
        assertEquals("03100", combinedMeter(0).getString("LastMeterRead"));
        assertEquals("41200", combinedMeter(1).getString("LastMeterRead"));
        // With no history array at all, neither read was stored.
        assertFalse(driver.backend.account("850000000008").has("MeterReadHistory"));
    }
}
