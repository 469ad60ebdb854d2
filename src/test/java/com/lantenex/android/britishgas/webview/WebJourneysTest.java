/*
 * Robolectric tests that log in once per case and tap a home tile, then let the driver run the web
 * step. Each test reads the URL the WebView last loaded through its Robolectric shadow, along with
 * request counts and account fields from the fake back end.
 */
package com.lantenex.android.britishgas.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.Service;
import com.lantenex.android.britishgas.menu.MainMenuActivity;
import com.lantenex.android.britishgas.providers.Cursors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The web journeys from the home tiles: each page loads with the app's session and customer
 * cookies, an old OAM session is renewed first, the moving-home page's link closes the view, and
 * a page outside the trusted hosts is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")   // a tall phone: the grid shows whole
public class WebJourneysTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null).launch().logIn("alex.green@example.com", "Password1");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void movingHomeRenewsAnOldSessionAndClosesThroughTheAccountLink() throws Exception {
        // Moves the OAMAuthenticate service's last successful request 21 minutes into the past
        // through the content provider, so the next web journey finds the session old enough to
        // renew.
        ContentValues old = new ContentValues();
        old.put("last_successful_request", System.currentTimeMillis() - 21 * 60 * 1000L);
        // Service status rows are keyed by the enum ordinal, stored as text.
        driver.app.getContentResolver().update(Cursors.ServiceStatus.uri, old, "service_enum = ?",
                new String[] { Integer.toString(Service.Name.OAMAuthenticate.ordinal()) });
        // Baseline taken after login, so the assertion counts only the renewal.
        int oam = driver.backend.handled("GET /mobile/iphone/OAMAuthenticate");

        driver.step("tap Moving").step("web");
        assertEquals(oam + 1, driver.backend.handled("GET /mobile/iphone/OAMAuthenticate"));
        assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("/discover/home-move?cid=hmvappand"));

        // The page's link carries the move date; the back end stores it under HomeMove and the app
        // closes back to the main menu.
        driver.step("web moveDate=2027-02-01");
        assertEquals(MainMenuActivity.class, driver.top().getClass());
        assertEquals("2027-02-01", driver.backend.account("850000000002").getString("HomeMove"));
    }

    @Test
    public void myEnergyPageOpensForThePreSmartAccount() throws Exception {
        driver.step("tap Getting").step("web");
        // The URL carries the app's client and device details along with the chosen account's
        // number and type.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("/mobile/iphone/ser?clientVersion=1.0&channel=Android"
                + "&deviceVersion=robolectric&accountNumber=850000000001&accountType=gas"));
        assertEquals(1, driver.backend.handled("GET /mobile/iphone/ser"));
    }

    @Test
    public void rewardsPageOpens() throws Exception {
        driver.step("tap Rewards").step("web");
        assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("/my-account.html#rewards?cid=BGapp_BGRewards"));
        assertEquals(1, driver.backend.handled("GET /my-account.html"));
    }

    @Test
    public void pageOutsideTheTrustedHostsIsRefused() throws Exception {
        // Opens the web activity directly, without a tile, with a host outside the trusted list.
        driver.open(new Intent(driver.app, WebViewActivity.class).putExtra("MODULE_NAME", "MovingHome")
                .putExtra("WebUrlString", "https://pages.elsewhere.example/discover/home-move"));

        // Once the page is refused, the web activity does not stay on top and the main menu shows
        // again.
        assertEquals(MainMenuActivity.class, driver.top().getClass());
    }

    private WebView webView() {
        return (WebView) driver.view("webview");
    }
}
