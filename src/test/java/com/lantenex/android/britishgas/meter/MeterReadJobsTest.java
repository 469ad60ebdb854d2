/*
 * Runs meter reads for the seed's gas account through the driver, then checks the summary and
 * result screens and the backend's seed, which records an accepted read as the last read and as a
 * history row. readGas builds on openGas, which logs in, picks the account and confirms the popup;
 * readGas then sets the dials and moves on to the summary. gasMeter and lastHistoryRow read the
 * backend's state after the request. Each failure case changes the seed or the meter before
 * submitting, then checks that the last read is still 01234.
 */
package com.lantenex.android.britishgas.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.help.HelpSubItemActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A residential gas read from the Submit meter reading tile to the result screen, the reading
 * help, and the outcomes the result rests on: out of tolerance and the override, store and
 * forward, a refusal shown as its code maps it, and an empty read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MeterReadJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Logs in and opens the gas account's read screen from the tile. */
    private void openGas() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        // Tapping the account raises a popup that must be confirmed before the read screen opens.
        driver.step("tap Submit / meter reading").step("tap 850000000001").step("dialog call");
        assertEquals(MeterReadActivity.class, driver.top().getClass());
    }

    /** Opens the gas account's read screen, turns the dials and goes on to the summary. */
    private void readGas(String digits) throws Exception {
        openGas();
        // dials sets the meterDials digits from the string, and button_right moves on to the
        // summary.
        driver.step("dials meterDials " + digits).step("click button_right");
    }

    private JSONObject gasMeter() throws Exception {
        // The account's first contract account, which holds LastMeterRead.
        return driver.backend.account("850000000001").getJSONObject("Summary").getJSONArray("ContractAccount").getJSONObject(0);
    }

    private JSONObject lastHistoryRow() throws Exception {
        JSONArray history = driver.backend.account("850000000001").getJSONArray("MeterReadHistory");
        // The newest row is the last one in the array.
        return history.getJSONObject(history.length() - 1);
    }

    @Test
    public void gasReadFromTheTileShowsTheServersOutcomeAndIsRecorded() throws Exception {
        readGas("01300");
        // The summary lists the last read 01234 beside the new one.
        assertTrue(driver.texts().toString(), driver.texts().contains("[reading] 01234") && driver.texts().contains("[reading] 01300"));
        driver.step("click ok");
        assertEquals(MeterReadResultActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("[statusMsg1] Gas: 01300")
                && driver.texts().contains("[nextActionButton] Make a payment") && driver.texts().contains("[amount] £45.67"));
        assertEquals("01300", gasMeter().getString("LastMeterRead"));
        assertEquals("01300", lastHistoryRow().getJSONArray("TariffDetails").getJSONObject(0).getString("Read"));
        // 66 is 1300 minus the last read of 1234.
        assertEquals("66", lastHistoryRow().getJSONArray("TariffDetails").getJSONObject(0).getString("Consumption"));

        // Closes the rating popup, then opens the history from the usage tile, where both reads
        // must be listed.
        driver.step("dialog cancelrate").step("back").step("tap Your / usage").step("tap 850000000001")
                .step("tap Meter reading history");
        assertTrue(driver.texts().toString(), driver.texts().contains("[reading] 01234") && driver.texts().contains("[reading] 01300"));
    }

    @Test
    public void readBelowTheLastIsQuestionedAndRetryOverridesTheTolerance() throws Exception {
        // 01000 is below the last read of 01234, so the server questions it and keeps the old
        // read.
        readGas("01000");
        driver.step("click ok");
        assertTrue(driver.texts().toString(), driver.texts().contains("[nextActionButton] Retry") && driver.texts()
                .contains("[statusMsg1] Your reading of 01000 is lower than your last reading of 01234. Please check it. If it's right, tap Retry and send it again."));
        assertEquals("01234", gasMeter().getString("LastMeterRead"));

        // Retry, once confirmed, goes back to the read screen with 01000 still set, and the resend
        // is accepted past the tolerance check.
        driver.step("click nextActionButton").step("dialog call");
        assertEquals(MeterReadActivity.class, driver.top().getClass());
        driver.step("click button_right").step("click ok");
        assertTrue(driver.texts().toString(), driver.texts().contains("[statusMsg1] Gas: 01000"));
        assertEquals("01000", gasMeter().getString("LastMeterRead"));
    }

    @Test
    public void heldReadIsKeptWithoutAFailureOrAResult() throws Exception {
        driver.backend.seed.getJSONObject("meterReads").put("billingUp", false);      // 1101: store and forward
        readGas("01300");
        driver.step("click ok");
        // a success without bill figures: with no Nectar status there is no points popup either
        assertEquals(MeterReadSummaryActivity.class, driver.top().getClass());
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().isEmpty());
        // The last read stays 01234, yet a history row is added with the held read type.
        assertEquals("01234", gasMeter().getString("LastMeterRead"));
        assertEquals("Customer (held)", lastHistoryRow().getString("ReadType"));
    }

    @Test
    public void refusedReadShowsTheFailurePopupOfItsCode() throws Exception {
        readGas("01300");
        gasMeter().put("AccountType", "Electricity");                                  // -1105: no gas meter now
        driver.step("click ok");
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().contains("[title] Meter reading")
                && driver.dialogTexts().contains("[content] There's no Gas meter on this account."));
        assertEquals("01234", gasMeter().getString("LastMeterRead"));
    }

    @Test
    public void emptyReadIsRefusedBeforeAnyRequest() throws Exception {
        driver.logIn("alex.green@example.com", "Password1");
        // Opens the summary straight away, with an empty list of steps for account id 1, so there
        // is nothing to send.
        Intent summary = new Intent(driver.app, MeterReadSummaryActivity.class).putExtra("account.id", 1)
                .putParcelableArrayListExtra("meter-readings", new ArrayList<MeterReadStep>());
        driver.open(summary).step("click ok");
        assertEquals("Failed to submit meter reading", ShadowToast.getTextOfLatestToast());
        // Zero SubmitReading requests show that the app refuses the empty read before any request
        // is sent.
        assertEquals(0, driver.backend.handled("POST /mobile/iphone/SubmitReading"));
    }

    @Test
    public void helpOnTheReadScreenShowsTheGasAnswer() throws Exception {
        openGas();
        // The help button opens the same answer screen the help tile leads to.
        driver.step("click meterReadHelp");
        assertEquals(HelpSubItemActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().toString().contains("Read the numbers from left to right"));
    }
}
