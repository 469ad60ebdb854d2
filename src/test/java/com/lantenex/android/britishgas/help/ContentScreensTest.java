/*
 * Drives the logged-out app through chained steps from the home tiles to each static content
 * screen, then checks the top activity's class and the texts or dialog texts it shows. Each test
 * gets a freshly launched driver in setUp and stops it in tearDown, so no screen stack carries
 * over from one test to the next. The two dialler tests check the last intent that left the app
 * for its tel: data, after the call popup's button is pressed.
 */
package com.lantenex.android.britishgas.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.accounts.SafeAndSecureInfoActivity;
import com.lantenex.android.britishgas.accounts.ServiceOffersSubActivity;
import com.lantenex.android.britishgas.emergency.EmergencySubItemActivity;
import com.lantenex.android.britishgas.explore.app.ExploreAppSubItemActivity;
import com.lantenex.android.britishgas.hive.RemoteHeatingControlJSON;
import com.lantenex.android.britishgas.hive.VideoViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens that show the bundled static content, from the logged-out tiles: help FAQs down to
 * the answer, a help video, explore pages, heating control, service offers, and the emergency and safe and
 * secure numbers down to the dialler.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    /**
     * Replaced in setUp for every test and stopped in tearDown.
     */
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
    public void aFaqLeadsThroughItsCategoryToTheAnswer() throws Exception {
        // Each step returns the driver, so the chain runs a tile in the icons grid, then a row of
        // the category list, then a row of its question list.
        driver.step("item icons 1").step("item list 0").step("item list 1");

        assertEquals(HelpSubItemActivity.class, driver.top().getClass());
        // Entries carry a bracketed tag before the text, and contains matches only a whole entry,
        // tag included.
        assertTrue(driver.texts().contains("[-] Tap Forgotten your email or password on the login screen."));
    }

    @Test
    public void aVideoPlaysThroughThePlayer() throws Exception {
        driver.step("item icons 1").step("tap Videos").step("item android:list 0");
        // Picasso reports the thumbnail on its own threads, then the zoom runs on the clock.
        for (int i = 0; i < 50 && !(driver.top() instanceof VideoViewActivity); i++) {
            // Bounded at 50 rounds of a 100 ms sleep, a one-second idle of the main looper and
            // another tap, so at most about 5 s of real time passes before the assertion below.
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            driver.step("tap Videos");
        }
        // If the loop ran out, this fails and names whatever screen is on top instead.
        assertEquals(VideoViewActivity.class, driver.top().getClass());
        // The player gets the video id as an intent extra, whose value comes from the bundled
        // content.
        assertEquals("video0001", driver.top().getIntent().getStringExtra("YoutubeVideoIDExtra"));
    }

    @Test
    public void exploreHeatingAndServiceOffersShowTheirPages() throws Exception {
        driver.step("item icons 3").step("tap Your cards");
        assertEquals(ExploreAppSubItemActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[carouselTitle] Save a card"));

        // Two backs leave the explore page and its list before the next tile is opened.
        driver.step("back").step("back").step("item icons 5");
        assertEquals(RemoteHeatingControlJSON.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[textElse] Set the temperature room by room."));

        // One back is enough here, as heating control was opened straight from its tile.
        driver.step("back").step("item icons 7").step("tap Boiler cover");
        assertEquals(ServiceOffersSubActivity.class, driver.top().getClass());
        // The whole list is matched as one string, so the offer line is found even inside a longer
        // entry.
        assertTrue(driver.texts().toString().contains("Unlimited call-outs."));
    }

    @Test
    public void anEmergencyNumberGoesToTheDiallerAfterThePopup() throws Exception {
        // The number is tapped by its shown text; the call popup opens over the emergency screen,
        // which therefore stays on top.
        driver.step("item icons 0").step("tap One off repairs").step("tap 0800 000 0004");
        assertEquals(EmergencySubItemActivity.class, driver.top().getClass());
        assertTrue(driver.dialogTexts().contains("[numToCall] 0800 000 0004"));

        driver.step("dialog call");
        // leftApp collects the intents sent out of the app; the last one comes from the popup's
        // call button.
        assertEquals("tel:0800 000 0004", driver.leftApp.get(driver.leftApp.size() - 1).getDataString());
    }

    @Test
    public void safeAndSecureCallsItsNumberAfterThePopup() throws Exception {
        driver.step("item icons 9").step("click call");
        assertEquals(SafeAndSecureInfoActivity.class, driver.top().getClass());
        // The message argument prints every dialog text if the number is missing.
        assertTrue(driver.dialogTexts().toString(), driver.dialogTexts().contains("[numToCall] 0800 000 0008"));

        driver.step("dialog call");
        assertEquals("tel:0800 000 0008", driver.leftApp.get(driver.leftApp.size() - 1).getDataString());
    }
}
