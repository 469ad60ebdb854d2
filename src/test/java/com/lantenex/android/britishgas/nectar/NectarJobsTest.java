/*
 * Drives the app's points-scheme screens under Robolectric through AppDriver, which taps by step
 * strings, reads screen and popup text, and edits the backend's seeded JSON in place. Each test
 * gets a driver that setUp launches and logs in, and that tearDown stops. The status tests change
 * the user's points record before opening the summary, so the popup that opens with it reflects
 * that record.
 */
package com.lantenex.android.britishgas.nectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lantenex.android.britishgas.AppDriver;
import com.lantenex.android.britishgas.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Nectar for the seed user, logged in from the start: the summary with the card, balances and
 * recent transactions, the points history, ways to collect; and the popups of the statuses that
 * the code maps (no card, closed, suspended).
 */
@RunWith(RobolectricTestRunner.class)
public class NectarJobsTest {

    /**
     * Created anew for each test by setUp; every step and assertion in the class goes through it.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // Launches and logs in before each test, so the summary can be opened directly by intent
        // and the home grid is ready for the collect test.
        driver = new AppDriver(null).launch().logIn("alex.green@example.com", "Password1");
    }

    @After
    public void tearDown() {
        // Runs after each test, pass or fail, because @After runs either way.
        driver.stop();
    }

    /** Opens the summary (the code takes its tile off the home grid) past the info popup. */
    private void openSummary() throws Exception {
        driver.open(new Intent(driver.app, NectarAccountSummaryActivity.class));
        // Dismisses the info popup only when its Continue label is on screen, so a status popup
        // with other text stays open for the caller to check.
        if (driver.dialogTexts().toString().contains("Continue")) {
            driver.step("dialog ok");
        }
    }

    @Test
    public void theSummaryShowsTheSeedsPointsAndItsHistory() throws Exception {
        openSummary();
        String texts = driver.texts().toString();
        // The whole screen text is the failure message; the card number and the 1,250 and 400
        // figures must all appear at once.
        assertTrue(texts, texts.contains("98263000 0000 0001") && texts.contains("1,250") && texts.contains("400"));
        assertTrue(texts.contains("[carouselDescription] Meter reading submitted"));

        // Tapping the labelled row must open the history screen, checked by the class of the top
        // activity.
        driver.step("tap Points history");
        assertEquals(NectarPointsHistoryActivity.class, driver.top().getClass());
        assertTrue(driver.texts().contains("[-] Paperless billing"));
    }

    @Test
    public void waysToCollectLeadThroughSubListsToTheirPage() throws Exception {
        // Opens the home grid's tile at index 11, then the third entry of its list and the first
        // of the sub-list, which must end on the first sub-item page.
        driver.step("item icons 11").step("item list 2").step("item list 0");

        assertEquals(NectarCollectSubItemOneActivity.class, driver.top().getClass());
        assertTrue(driver.texts().toString().contains("Earn points when you book an annual service."));
    }

    @Test
    public void withoutACardThePopupLinksToTheRewardsSite() throws Exception {
        driver.backend.user("alex.green@example.com").remove("nectar");     // nectar/summary answers 6002
        openSummary();
        // The popup's message is a Spanned whose first ClickableSpan covers only the link wording;
        // the span's start and end are read to check that wording apart from the whole message.
        TextView content = (TextView) driver.dialogs().get(0).findViewById(R.id.content);
        Spanned message = (Spanned) content.getText();
        ClickableSpan[] links = message.getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(driver.app.getString(R.string.error_nectar_no_membership), message.toString());
        assertEquals("Add your card on our rewards website",
                message.subSequence(message.getSpanStart(links[0]), message.getSpanEnd(links[0])).toString());

        // Calls the span's click handler directly, then settles so the outgoing intent is
        // recorded; the last entry of leftApp is that intent, whose data must equal the rewards
        // address string resource.
        links[0].onClick(content);
        driver.settle("tap the link");
        assertEquals(driver.app.getString(R.string.nectar_url), driver.leftApp.get(driver.leftApp.size() - 1).getDataString());
    }

    @Test
    public void closedAndSuspendedCardsShowTheirPopups() throws Exception {
        // Takes the live record from the backend, so the puts below change what the next fetch
        // answers without reseeding.
        JSONObject nectar = driver.backend.user("alex.green@example.com").getJSONObject("nectar");
        // Status -6010 with its error text must show that text under the generic error title.
        nectar.put("StatusCode", -6010).put("ErrorText", "Your card has been closed.");
        openSummary();
        String dialog = driver.dialogTexts().toString();
        assertTrue(dialog, dialog.contains("Your card has been closed.")
                && dialog.contains(driver.app.getString(R.string.popup_error_title_generic)));

        // Leaves the summary so openSummary opens it again under status -6011, which must show the
        // information title instead of the generic one.
        driver.step("back");
        nectar.put("StatusCode", -6011).put("ErrorText", "Your card is suspended.");
        openSummary();
        dialog = driver.dialogTexts().toString();
        assertTrue(dialog, dialog.contains("Your card is suspended.")
                && dialog.contains(driver.app.getString(R.string.popup_british_gas_title_information)));
    }
}
