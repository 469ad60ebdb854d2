/*
 * Robolectric tests that start each case from a fresh AppDriver, already logged in with the Book
 * tile tapped. Each test picks an account by number, then checks the top activity, the dialog
 * text, the fake back end's stored account fields and its per-endpoint request counts. tearDown
 * stops the driver so no test reuses another's app.
 */
package com.lantenex.android.britishgas.smartmeterbooking;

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

/**
 * The Book smart meter tile: the server's eligibility for the picked account opens the booking
 * page or the ineligible popup; a refused token is refreshed and the check asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartMeterBookingTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch().logIn("alex.green@example.com", "Password1").step("tap Book");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void eligibleAccountBooksOnTheTrackedPage() throws Exception {
        // The last web step submits a date, which the back end stores as the account's
        // SmartMeterAppointment.
        driver.step("tap 850000000001").step("web").step("web date=2027-01-20");

        assertEquals(WebViewActivity.class, driver.top().getClass());
        assertEquals("2027-01-20", driver.backend.account("850000000001").getString("SmartMeterAppointment"));
        boolean tracked = false;
        // Any one hit whose pageName holds the tracked path is enough; String.valueOf turns a
        // missing pageName into "null" instead of throwing.
        for (Map<String, String> hit : AnalyticsCollector.getLastHits()) {
            tracked |= String.valueOf(hit.get("pageName")).contains("/mobile/api/SmartMeterBooking?cid=BGapp_smarttilecustomers");
        }
        assertTrue(tracked);
    }

    @Test
    public void ineligibleAccountShowsThePopup() throws Exception {
        driver.step("tap 850000000002");

        assertTrue(driver.dialogTexts().toString().contains("isn't ready for a smart meter"));
    }

    @Test
    public void refusedTokenIsRefreshedBeforeTheCheckIsAskedAgain() throws Exception {
        // Read before the tap so the check counts only the refresh this tap causes, whatever the
        // login already sent.
        int refreshes = driver.backend.handled("POST /uaa/oauth/token");
        driver.backend.expireAccessTokens();
        driver.step("tap 850000000001");

        assertEquals(refreshes + 1, driver.backend.handled("POST /uaa/oauth/token"));
        // Two eligibility calls: the one refused for the expired token and the one repeated after
        // the refresh.
        assertEquals(2, driver.backend.handled("GET /v1/smart-meter-eligibilities"));
        assertEquals(WebViewActivity.class, driver.top().getClass());
    }

    @Test
    public void refusedTokenWhoseRefreshIsRefusedShowsThePopup() throws Exception {
        driver.backend.expireAccessTokens();
        // The refresh itself now fails with 401, so the app ends on the same popup as an
        // ineligible account.
        driver.backend.on("POST", "/uaa/oauth/token", call -> call.json(401, new JSONObject().put("error", "invalid_token")));
        driver.step("tap 850000000001");

        assertTrue(driver.dialogTexts().toString().contains("isn't ready for a smart meter"));
    }
}
