/*
 * Checks the direct debit screens of account 850000000002 against the plan JSON the backend holds
 * under DirectDebit. setUp logs in and opens that account from the first icon. plan() returns the
 * backend's live object, so tests can flip MeterReadRequired between steps to choose which request
 * meets it. The adjust status the app reports is read from AnalyticsCollector's last hits.
 */
package com.lantenex.android.britishgas.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.webview.WebViewActivity;
import com.omniture.collector.AnalyticsCollector;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The direct debit plan from the account summary: a change modelled by the server and saved, the
 * reassessment message reached through the authorisation page's cookie, the calculation page, and
 * the meter-read and save-failure branches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DirectDebitJobsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch();
        driver.logIn("alex.green@example.com", "Password1");
        driver.step("item icons 0").step("tap 850000000002");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private JSONObject plan() throws Exception {
        return driver.backend.account("850000000002").getJSONObject("DirectDebit");
    }

    @Test
    public void changeIsModelledBySavedOnAndReturnedNext() throws Exception {
        driver.step("tap Direct Debit");
        assertEquals(DirectDebitStatusActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[dd_amt_view] £48"));          // (300 - 12.50) over 6 payments
        driver.step("click dd_decrease_increase_btn").step("click plusButton").step("click plusButton")
                .step("click dd_recalculate_btn");
        assertTrue(driver.texts().toString(), driver.texts().contains("[dialAmount] £12"));   // 287.50 - 6 x 50 in credit
        String adjusted = null;
        // Keeps the status from the last hit whose pageName is "direct debit: adjust" and leaves
        // other hits aside. If there is no such hit, adjusted stays null.
        for (Map<String, String> hit : AnalyticsCollector.getLastHits()) {
            adjusted = "direct debit: adjust".equals(hit.get("pageName")) ? hit.get("directDebitAdjustStatus") : adjusted;
        }
        assertEquals("direct debit - ON_TARGET", adjusted);
        driver.step("click dd_save_btn");
        assertEquals(DirectDebitConfirmationActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[newMonthlyPayments] Your new monthly payment of £50 will be taken from 01/01/2027."));
        // The saved instalment of 50 must be stored in the backend's plan.
        assertEquals(50, plan().getInt("Instalment"));

        // Going back and reopening the account fetches the plan again, and the next payment now
        // shows the saved £50.
        driver.step("back").step("item icons 0").step("tap 850000000002").step("tap Direct Debit");
        assertTrue(driver.texts().toString(), driver.texts().contains("[nextPaymentDate] Next payment of £50.00 on 01 Jan 2027"));
    }

    @Test
    public void reassessmentFromTheCookieTokenLeadsToItsPageAndTheStatus() throws Exception {
        // The web step runs before Direct Debit is tapped, so the authorisation page's cookie
        // exists when the review message is reached.
        driver.step("web").step("tap Direct Debit");
        assertEquals(DDReviewMessageActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[newInstallmentAmountText] Your new monthly payment is £40.00."));
        driver.step("click tellMeMoreButtonId");
        assertEquals(WebViewActivity.class, driver.top().getClass());
        // Tell-me-more opens a web page. The web step loads it, and back returns to the review
        // message.
        driver.step("web");
        driver.step("back").step("click dashboardButtonId");
        assertEquals(DirectDebitStatusActivity.class, driver.top().getClass());

        driver.step("click howDidWeCalculate");
        assertEquals(CalculationsActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString(), driver.texts().contains("[-] How we worked out your payment"));
        assertTrue(driver.texts().contains("[-] 01 Jun 2027"));
    }

    @Test
    public void meterReadFirstShowsThePopupAndBlocksTheSave() throws Exception {
        plan().put("MeterReadRequired", true);
        driver.step("tap Direct Debit");
        assertTrue(driver.dialogTexts().toString().contains("We need an up-to-date meter reading"));

        // The flag is cleared so the screen opens, then set again before the save. Only the save
        // request meets it, and the instalment stays at 40.
        plan().put("MeterReadRequired", false);
        driver.step("tap Direct Debit").step("click dd_decrease_increase_btn");
        plan().put("MeterReadRequired", true);
        driver.step("click dd_save_btn");
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().toString().contains("couldn't save your Direct Debit"));
        assertEquals(40, plan().getInt("Instalment"));
    }
}
